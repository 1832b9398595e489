/*
 * Calls the RastreioNativo plugin through Ponte as the web layer does, and checks its replies as
 * Capacitor messages with success and data or error. It also checks the RastreioPrefs values
 * written, the RastreioService intents started or stopped, and the "posicao" events. Permissions
 * are granted on the shadow application before the bridge is built, or answered later through
 * responder. Location providers are switched on the shadow LocationManager.
 */
package br.com.melrador.motorista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Ponte.GravarScripts.class)
public class RastreioPluginTest {

	/**
	 * The URL and token have spaces around them, so the test can check they are trimmed before
	 * saving.
	 */
	private static final String OPCOES = "{\"url\":\" http://127.0.0.1:9/ \",\"token\":\" abc \",\"intervaloMs\":20000}";

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Grants at application level; called before building Ponte, so the plugin sees the
	 * permissions without asking.
	 */
	private void conceder(String... permissoes) {
		shadowOf(app).grantPermissions(permissoes);
	}

	private SharedPreferences prefs() {
		return RastreioPrefs.get(app);
	}

	/**
	 * Trace: with fine location granted and only the network provider off, the reply is active
	 * with the given interval, no background permission, fine precision and GPS on. It saves the
	 * trimmed settings and starts RastreioService.
	 */
	@Test
	public void iniciarSavesTheSettingsAndStartsTheService() throws Exception {
		conceder(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Ponte ponte = new Ponte();
		// Only the network provider is off, so GPS alone still counts as on.
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		JSONObject r = ponte.chamar("iniciar", OPCOES);
		assertTrue(r.toString(), r.getBoolean("success"));
		JSONObject d = r.getJSONObject("data");
		assertTrue(d.getBoolean("ativo"));
		assertEquals(20000, d.getLong("intervaloMs"));
		assertFalse(d.getBoolean("backgroundConcedida"));
		assertTrue(d.getBoolean("precisaoFina"));
		assertTrue(d.getBoolean("gpsLigado"));
		assertEquals("http://127.0.0.1:9/", prefs().getString(RastreioPrefs.URL, null));
		assertEquals("abc", prefs().getString(RastreioPrefs.TOKEN, null));
		assertEquals(20000, prefs().getLong(RastreioPrefs.INTERVALO, 0));
		Intent servico = shadowOf(app).getNextStartedService();
		assertEquals(RastreioService.class.getName(), servico.getComponent().getClassName());

		// a string interval keeps the default; GPS and network both off read as off
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// An interval given as a string is ignored in favour of the 15000 ms default, and with
		// both providers off gpsLigado is false; short values such as "u" and "t" still pass
		// validation.
		d = ponte.chamar("iniciar", "{\"url\":\"u\",\"token\":\"t\",\"intervaloMs\":\"30000\"}").getJSONObject("data");
		assertEquals(15000, d.getLong("intervaloMs"));
		assertFalse(d.getBoolean("gpsLigado"));
	}

	/**
	 * A blank URL (spaces only) and a missing token are each rejected with the same message,
	 * before anything is saved or started.
	 */
	@Test
	public void iniciarRejectsABlankUrlOrToken() throws Exception {
		conceder(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Ponte ponte = new Ponte();
		for (String opcoes : new String[] { "{\"url\":\"  \",\"token\":\"abc\"}", "{\"url\":\"http://x\"}" }) {
			JSONObject r = ponte.chamar("iniciar", opcoes);
			assertFalse(r.getBoolean("success"));
			assertEquals("url_e_token_obrigatorios", r.getJSONObject("error").getString("message"));
		}
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(prefs().contains(RastreioPrefs.TOKEN));
	}

	/** Answers the permission request the plugin made, as Android's dialog would. */
	private static void responder(Ponte ponte, boolean... concedidas) {
		Intent pedido = shadowOf(ponte.activity).getNextStartedActivity();
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", pedido.getAction());
		String[] nomes = pedido.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
		assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
			Arrays.asList(nomes));
		int[] resultados = new int[nomes.length];
		for (int i = 0; i < nomes.length; i++) {
			resultados[i] = concedidas[i] ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
			// Granted permissions are also set on the application, so later permission checks
			// agree with the reply.
			if (concedidas[i]) shadowOf(ponte.activity.getApplication()).grantPermissions(nomes[i]);
		}
		shadowOf(ponte.activity).receiveResult(pedido, Activity.RESULT_OK, new Intent()
			.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", nomes)
			.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", resultados));
		ponte.esperar();
	}

	/**
	 * Trace: with no permissions, the call gets no reply until the request is answered. Denying
	 * both permissions fails it with permissao_localizacao_negada and starts nothing. Granting
	 * coarse only succeeds without fine precision and starts the service.
	 */
	@Test
	public void iniciarAsksForLocationThenRejectsADenialAndStartsWithCoarseOnly() throws Exception {
		Ponte ponte = new Ponte();
		String id = ponte.enviar("iniciar", OPCOES);
		assertNull(ponte.ultima(id));
		responder(ponte, false, false);
		JSONObject r = ponte.ultima(id);
		assertFalse(r.getBoolean("success"));
		assertEquals("permissao_localizacao_negada", r.getJSONObject("error").getString("message"));
		assertNull(shadowOf(app).getNextStartedService());

		id = ponte.enviar("iniciar", OPCOES);
		responder(ponte, false, true);
		r = ponte.ultima(id);
		assertTrue(r.toString(), r.getBoolean("success"));
		assertFalse(r.getJSONObject("data").getBoolean("precisaoFina"));
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	/**
	 * parar removes only the token, keeps the URL and interval, and asks Android to stop
	 * RastreioService.
	 */
	@Test
	public void pararRemovesTheTokenAndStopsTheService() throws Exception {
		RastreioPrefs.salvarConfig(app, "http://x", "abc", 20000);
		Ponte ponte = new Ponte();
		JSONObject r = ponte.chamar("parar", "{}");
		assertFalse(r.getJSONObject("data").getBoolean("ativo"));
		assertFalse(prefs().contains(RastreioPrefs.TOKEN));
		assertEquals("http://x", prefs().getString(RastreioPrefs.URL, null));
		assertEquals(20000, prefs().getLong(RastreioPrefs.INTERVALO, 0));
		assertEquals(RastreioService.class.getName(),
			shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	/**
	 * Trace: with only background location granted, estado reports it as granted but without fine
	 * precision. With no saved fix, estado has no ultimaPosicao key and ultimaPosicao returns
	 * empty data. After salvarPosicao, both return the same object.
	 */
	@Test
	public void estadoAndUltimaPosicaoReportTheSavedFix() throws Exception {
		conceder(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		Ponte ponte = new Ponte();
		JSONObject d = ponte.chamar("estado", "{}").getJSONObject("data");
		assertFalse(d.getBoolean("ativo"));
		assertTrue(d.getBoolean("backgroundConcedida"));
		assertFalse(d.getBoolean("precisaoFina"));
		assertTrue(d.getBoolean("gpsLigado"));
		assertFalse(d.has("ultimaPosicao"));
		assertEquals(0, ponte.chamar("ultimaPosicao", "{}").getJSONObject("data").length());

		RastreioPrefs.salvarPosicao(app, -23.5505199, -46.6333094, 12.5f, 1700000000000L);
		// Compared as a whole string, so key order and number format are part of what is checked.
		String esperado = "{\"lat\":-23.5505199,\"lng\":-46.6333094,\"precisao\":12.5,\"em\":1700000000000}";
		assertEquals(esperado, ponte.chamar("estado", "{}").getJSONObject("data").getJSONObject("ultimaPosicao").toString());
		assertEquals(esperado, ponte.chamar("ultimaPosicao", "{}").getJSONObject("data").toString());
	}

	/**
	 * Opens Android's app details screen for this package.
	 */
	@Test
	public void abrirConfiguracoesOpensThisAppsDetails() throws Exception {
		Ponte ponte = new Ponte();
		assertTrue(ponte.chamar("abrirConfiguracoes", "{}").getBoolean("success"));
		Intent aberta = shadowOf(app).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, aberta.getAction());
		assertEquals("package:br.com.melrador.motorista", aberta.getDataString());
	}

	/**
	 * Trace: after addListener, a position broadcast arrives as one event on that callback id.
	 * After a new fix is saved, pausing and resuming sends that saved fix as a second event on the
	 * same id.
	 */
	@Test
	public void posicaoEventsFollowTheBroadcastsAndTheLastFixOnResume() throws Exception {
		Ponte ponte = new Ponte();
		String id = ponte.enviar("addListener", "{\"eventName\":\"posicao\"}");
		// setPackage limits the broadcast to this app.
		app.sendBroadcast(new Intent(RastreioService.ACAO_POSICAO).setPackage(app.getPackageName())
			.putExtra("lat", -23.5).putExtra("lng", -46.6).putExtra("precisao", 8.0).putExtra("em", 42L));
		ponte.esperar();
		List<JSONObject> eventos = ponte.respostas(id);
		assertEquals(1, eventos.size());
		// JSONObject prints the extra 8.0 as 8.
		assertEquals("{\"lat\":-23.5,\"lng\":-46.6,\"precisao\":8,\"em\":42}", eventos.get(0).getJSONObject("data").toString());

		RastreioPrefs.salvarPosicao(app, -22.9, -43.2, 5f, 43L);
		ponte.controller.pause().resume();
		ponte.esperar();
		eventos = ponte.respostas(id);
		assertEquals(2, eventos.size());
		assertEquals("{\"lat\":-22.9,\"lng\":-43.2,\"precisao\":5,\"em\":43}", eventos.get(1).getJSONObject("data").toString());
	}
}
