/*
 * Runs RastreioService as Android would against a local HTTP server that records each request.
 * Tracking is started through the plugin via Ponte. The service is then built from the intent
 * Android was asked to start, and simulated fixes are fed through the shadow LocationManager. The
 * tests check the posts sent, the saved position, the listener events, the notification, the wake
 * lock, the location requests, and how tracking stops. Some checks depend on real time passing,
 * hence the sleeps.
 */
package br.com.melrador.motorista;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Ponte.GravarScripts.class)
public class RastreioServiceTest {

	/**
	 * Fields are rebuilt for each test; recebidos is filled by the server's thread and polled here
	 * with a timeout.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final LocationManager lm = app.getSystemService(LocationManager.class);
	/** The position server: each request as "METHOD path|token|body". */
	private final BlockingQueue<String> recebidos = new LinkedBlockingQueue<>();
	/**
	 * Status returned for every request; volatile because the server's thread reads it.
	 */
	private volatile int codigo = 200;
	private HttpServer servidor;
	private Ponte ponte;
	private ServiceController<RastreioService> servico;

	@Before
	public void iniciar() throws Exception {
		// Port 0 takes any free port; rastrear reads the actual port for the URL.
		servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		servidor.createContext("/", troca -> {
			recebidos.add(troca.getRequestMethod() + " " + troca.getRequestURI().getPath() + "|"
				+ troca.getRequestHeaders().getFirst("X-Motorista-Token") + "|"
				+ new String(troca.getRequestBody().readAllBytes(), UTF_8));
			// A length of -1 sends the status with no body.
			troca.sendResponseHeaders(codigo, -1);
			troca.close();
		});
		servidor.start();
		// Granted before Ponte is built, so iniciar does not request permissions.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ponte = new Ponte();
	}

	@After
	public void parar() {
		if (servico != null) servico.destroy();
		servidor.stop(0);
	}

	/** iniciar through the bridge, then the service Android was asked to start, run as Android runs it. */
	private RastreioService rastrear() {
		// The base URL ends in "//", yet the server sees /api/motorista/posicao, so the service
		// joins base and path without a doubled slash.
		String url = "http://127.0.0.1:" + servidor.getAddress().getPort() + "//";
		assertTrue(ponte.chamar("iniciar", "{\"url\":\"" + url + "\",\"token\":\"tk\",\"intervaloMs\":1000}").optBoolean("success"));
		Intent intent = shadowOf(app).getNextStartedService();
		// Flags 0 and start id 1, as for a first start.
		servico = Robolectric.buildService(RastreioService.class, intent).create().startCommand(0, 1);
		return servico.get();
	}

	/** A fix from the platform, after the minimum interval its request allows. */
	private void fix(String provedor, double lat, float precisao, float velocidade) {
		// Advances the looper's clock 31 s before each fix, so the platform's minimum update
		// interval does not hold it back; the fix's times come from the wall clock and
		// SystemClock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		Location l = new Location(provedor);
		l.setLatitude(lat);
		l.setLongitude(-46.6);
		l.setAccuracy(precisao);
		// A negative value leaves the speed unset.
		if (velocidade >= 0) l.setSpeed(velocidade);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
		// Runs the delivery of the simulated fix on the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void aguardar(BooleanSupplier condicao) throws InterruptedException {
		// Checks up to 200 times, 25 ms apart, about 5 s of real time, running the main looper
		// each round so posted work can end.
		for (int i = 0; i < 200 && !condicao.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condicao.getAsBoolean());
	}

	private String texto() {
		// Returns the current text of the service's notification; it fails if no notification with
		// that id was posted.
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(RastreioService.NOTIF_ID);
		return n.extras.getString(Notification.EXTRA_TEXT);
	}

	/** The updates requested from a provider (a pending first reading is listed after them). */
	private LocationRequest pedido(String provedor) {
		// The first request for the provider, or null when none is registered.
		List<LocationRequest> pedidos = shadowOf(lm).getLocationRequests(provedor);
		return pedidos.isEmpty() ? null : pedidos.get(0);
	}

	@Test
	public void fixesAreSavedBroadcastAndPostedUntilParar() throws Exception {
		// The listener is added before tracking starts, so every fix's event reaches it.
		String ouvinte = ponte.enviar("addListener", "{\"eventName\":\"posicao\"}");
		RastreioService s = rastrear();
		assertTrue(RastreioService.estaAtivo());
		assertTrue(ponte.chamar("estado", "{}").getJSONObject("data").getBoolean("ativo"));
		Notification n = shadowOf(s).getLastForegroundNotification();
		assertEquals(RastreioService.NOTIF_ID, shadowOf(s).getLastForegroundNotificationId());
		assertEquals(RastreioService.CANAL, n.getChannelId());
		assertEquals(R.drawable.ic_stat_ita_motorista, n.getSmallIcon().getResId());
		PowerManager.WakeLock trava = ShadowPowerManager.getLatestWakeLock();
		assertTrue(trava.isHeld());
		// While moving, the service asks GPS for updates every 5000 ms at high accuracy.
		LocationRequest moving = pedido(LocationManager.GPS_PROVIDER);
		assertEquals(5000, moving.getIntervalMillis());
		assertEquals(LocationRequest.QUALITY_HIGH_ACCURACY, moving.getQuality());

		fix(LocationManager.GPS_PROVIDER, -23.5, 10f, 10f);
		// The body has latitude and longitude with seven decimals, precision with one decimal, and
		// the token in the X-Motorista-Token header.
		assertEquals("POST /api/motorista/posicao|tk|{\"lat\":-23.5000000,\"lng\":-46.6000000,\"precisao\":10.0}",
			recebidos.poll(10, TimeUnit.SECONDS));
		// Real time, not looper time: without it, the next fix counts as too early and is dropped,
		// as the next test shows.
		Thread.sleep(8000);
		fix(LocationManager.GPS_PROVIDER, -23.6, 20f, 10f);
		assertEquals("POST /api/motorista/posicao|tk|{\"lat\":-23.6000000,\"lng\":-46.6000000,\"precisao\":20.0}",
			recebidos.poll(10, TimeUnit.SECONDS));
		// The saved latitude is stored as a string with seven decimals.
		assertEquals("-23.6000000", RastreioPrefs.get(app).getString(RastreioPrefs.LAT, null));
		assertTrue(texto(), texto().startsWith("Rastreando sua rota \u00b7 "));
		List<JSONObject> eventos = ponte.respostas(ouvinte);
		assertEquals(2, eventos.size());
		assertEquals(-23.6, eventos.get(1).getJSONObject("data").getDouble("lat"), 0);

		// parar only asks Android to stop the service; destroy() runs its teardown, and clearing
		// servico keeps @After from destroying it again.
		ponte.chamar("parar", "{}");
		assertNotNull(shadowOf(app).getNextStoppedService());
		servico.destroy();
		servico = null;
		assertFalse(RastreioService.estaAtivo());
		assertFalse(trava.isHeld());
		assertTrue(shadowOf(s).isForegroundStopped());
		assertTrue(shadowOf(s).getNotificationShouldRemoved());
		// Teardown also removes the GPS updates request.
		assertNull(pedido(LocationManager.GPS_PROVIDER));
	}

	/**
	 * Trace: with every post answered 500, tracking still goes on. The first fix is posted even at
	 * 500 m. The next one, arriving without a real-time wait, is dropped. After the wait, a mock
	 * fix and one at 150 m are dropped, but one at 20 m right after them is posted.
	 */
	@Test
	public void inaccurateMockAndEarlyFixesAreDroppedAndARefusalIsOnlyLogged() throws Exception {
		codigo = 500;
		rastrear();
		fix(LocationManager.GPS_PROVIDER, -23.5, 500f, 10f);
		assertTrue(recebidos.poll(10, TimeUnit.SECONDS).contains("\"precisao\":500.0"));
		fix(LocationManager.GPS_PROVIDER, -23.6, 10f, 10f);
		Thread.sleep(8000);
		Location mock = new Location(LocationManager.GPS_PROVIDER);
		mock.setAccuracy(5f);
		mock.setMock(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		// The mock fix is delivered without fix(), so it has no coordinates of its own.
		shadowOf(lm).simulateLocation(mock);
		fix(LocationManager.GPS_PROVIDER, -23.7, 150f, 10f);
		fix(LocationManager.GPS_PROVIDER, -23.8, 20f, 10f);
		assertTrue(recebidos.poll(10, TimeUnit.SECONDS).contains("\"lat\":-23.8000000"));
		// Nothing else reached the server, so the early, mock and 150 m fixes were all dropped.
		assertTrue(recebidos.isEmpty());
		assertEquals("-23.8000000", RastreioPrefs.get(app).getString(RastreioPrefs.LAT, null));
	}

	/**
	 * Trace: one reading at speed 0 does not change the pace; a second slow reading switches to
	 * network updates at 60 s, at least 30 s apart, 30 m minimum, balanced power, and removes GPS.
	 */
	@Test
	public void slowReadingsSwitchToTheParkedPaceAndOneFastReadingBack() throws Exception {
		rastrear();
		fix(LocationManager.GPS_PROVIDER, -23.5, 10f, 0f);
		assertNull(pedido(LocationManager.NETWORK_PROVIDER));
		fix(LocationManager.GPS_PROVIDER, -23.5, 10f, 1f);
		LocationRequest parado = pedido(LocationManager.NETWORK_PROVIDER);
		assertEquals(60000, parado.getIntervalMillis());
		assertEquals(30000, parado.getMinUpdateIntervalMillis());
		assertEquals(30f, parado.getMinUpdateDistanceMeters(), 0);
		assertEquals(LocationRequest.QUALITY_BALANCED_POWER_ACCURACY, parado.getQuality());
		assertNull(pedido(LocationManager.GPS_PROVIDER));

		// at most one switch per 30 s
		fix(LocationManager.NETWORK_PROVIDER, -23.6, 10f, 10f);
		// fix() advanced the looper 31 s, yet the switch back is refused, so the limit counts real
		// time, which the 30 s sleep below supplies.
		assertNull(pedido(LocationManager.GPS_PROVIDER));
		Thread.sleep(30000);
		fix(LocationManager.NETWORK_PROVIDER, -23.7, 10f, 10f);
		assertEquals(LocationRequest.QUALITY_HIGH_ACCURACY, pedido(LocationManager.GPS_PROVIDER).getQuality());
		assertNull(pedido(LocationManager.NETWORK_PROVIDER));
	}

	@Test
	public void aRefusedTokenEndsTracking() throws Exception {
		codigo = 401;
		RastreioService s = rastrear();
		fix(LocationManager.GPS_PROVIDER, -23.5, 10f, 10f);
		assertNotNull(recebidos.poll(10, TimeUnit.SECONDS));
		// Polled because the 401 reply is handled after the post, off the test thread.
		aguardar(() -> shadowOf(s).isStoppedBySelf());
		assertFalse(RastreioService.estaAtivo());
		assertFalse(RastreioPrefs.get(app).contains(RastreioPrefs.TOKEN));
		// After a 401, the service stops itself, removes the token and leaves this text in the
		// notification.
		assertEquals("Sessao expirada; rastreio parado", texto());
	}

	@Test
	public void theFirstReadingArrivingAfterTheStopIsIgnored() throws Exception {
		// Tracking is stopped and the service destroyed before any fix arrives.
		rastrear();
		ponte.chamar("parar", "{}");
		servico.destroy();
		servico = null;
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setAccuracy(5f);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
		// A reading delivered after the stop is neither saved nor posted; the poll gives it one
		// second to arrive.
		assertFalse(RastreioPrefs.get(app).contains(RastreioPrefs.LAT));
		assertNull(recebidos.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void withoutSettingsTheServiceStopsItself() {
		// A token of one space counts as missing.
		RastreioPrefs.salvarConfig(app, "http://x", " ", 15000);
		ServiceController<RastreioService> c = Robolectric.buildService(RastreioService.class).create();
		// onStartCommand is called directly so its return value can be checked: START_NOT_STICKY,
		// with the service stopping itself and removing the saved token.
		assertEquals(Service.START_NOT_STICKY, c.get().onStartCommand(new Intent(), 0, 1));
		assertTrue(shadowOf(c.get()).isStoppedBySelf());
		assertFalse(RastreioService.estaAtivo());
		assertFalse(RastreioPrefs.get(app).contains(RastreioPrefs.TOKEN));
		c.destroy();
	}
}
