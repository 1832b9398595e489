/*
 * Launches MainActivity through Ponte and checks that its Capacitor bridge holds RastreioNativo as
 * a RastreioPlugin instance, and that the activity resolved from its launch intent uses
 * AppTheme.NoActionBar.
 */
package br.com.melrador.motorista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Ponte.GravarScripts.class)
public class MainActivityTest {

	@Test
	public void appStartsWithTheBridgeHoldingRastreioNativo() {
		Ponte ponte = new Ponte();
		assertNotNull(ponte.bridge.getPlugin("RastreioNativo"));
		assertEquals(RastreioPlugin.class,
			ponte.bridge.getPlugin("RastreioNativo").getInstance().getClass());
		// Resolving the activity's own intent reads the theme from its manifest entry.
		assertEquals(R.style.AppTheme_NoActionBar,
			ponte.activity.getPackageManager().resolveActivity(ponte.activity.getIntent(), 0)
				.activityInfo.getThemeResource());
	}
}
