/*
 * Starts the app the way Android does, with Robolectric as the host: the launcher's intent opens
 * MainActivity, which builds the Capacitor bridge. Prints what came up; asserts nothing. Run with
 * `mvn -B test -Dtest=ExecutarApp` (README); the test run leaves it out.
 */
package br.com.melrador.motorista;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.PluginHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Ponte.GravarScripts.class)
public class ExecutarApp {

	@Test
	public void executar() {
		Ponte ponte = new Ponte();
		System.out.println("Atividade: " + ponte.activity.getClass().getName()
			+ " (" + ponte.activity.getTitle() + ")");
		System.out.println("Bridge: " + ponte.bridge.getClass().getName() + ", app em " + ponte.bridge.getAppUrl());
		// Capacitor's own plugins and the one MainActivity registers
		for (String id : new String[] { "WebView", "CapacitorCookies", "CapacitorHttp", "RastreioNativo" }) {
			PluginHandle plugin = ponte.bridge.getPlugin(id);
			System.out.println("Plugin " + id + ": " + (plugin == null ? "ausente" : plugin.getInstance().getClass().getName()));
		}
		System.out.println("WebView carrega: " + shadowOf(ponte.bridge.getWebView()).getLastLoadedUrl());
	}
}
