/*
 * Tests the app's updater against a local HTTPS server that serves a version manifest (version,
 * name, APK address and SHA-256) and the APK bytes. Each test launches MainActivity through Ponte,
 * waits for the updater's "ita-" threads, and then runs the main looper's pending work. It then
 * checks the dialog shown, the "ita_atualizador" preferences, the file downloaded into the cache
 * and the intents started. The server's response code, the manifest text and the request count are
 * fields shared with the server's handler thread, so a test can change the server's answer between
 * launches.
 */
package br.com.melrador.motorista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Ponte.GravarScripts.class)
public class AtualizadorTest {

	/**
	 * The bytes /app.apk serves; their SHA-256 goes into the default manifest, so a download of
	 * exactly these bytes passes the hash check.
	 */
	private static final byte[] APK = "um APK de teste".getBytes(StandardCharsets.UTF_8);
	/**
	 * Built once per class and used on both sides: by the server through its HttpsConfigurator,
	 * and by every HttpsURLConnection in the JVM through the default socket factory.
	 */
	private static SSLContext tls;

	private final Application app = RuntimeEnvironment.getApplication();
	/** The update server, at the updater's host name (src/test/hosts) on port 443. */
	private HttpsServer servidor;
	/**
	 * Counts manifest requests, including those answered with an error code.
	 */
	private final AtomicInteger consultas = new AtomicInteger();
	/**
	 * Volatile because the test thread writes these while the server's handler thread reads them.
	 */
	private volatile String manifesto;
	private volatile int codigo = 200;

	/** A certificate for atualizacoes.example, made by keytool and trusted by the app's connections. */
	@BeforeClass
	public static void certificado() throws Exception {
		// createTempFile only reserves a unique name; the file is deleted so keytool creates the
		// keystore at that path itself rather than opening an empty file.
		File ks = File.createTempFile("atualizacoes", ".p12");
		ks.delete();
		ks.deleteOnExit();
		// The SAN entry must match the host name, or HttpsURLConnection's host name check rejects
		// the certificate even though it is trusted; inheritIO shows keytool's output in the test
		// log.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
			"-alias", "s", "-keyalg", "RSA", "-dname", "CN=atualizacoes.example", "-ext", "SAN=dns:atualizacoes.example",
			"-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "senha123")
			.inheritIO().start();
		// A non-zero exit means no keystore was written, so loading it below would fail.
		assertEquals(0, p.waitFor());
		KeyStore chaves = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(ks)) {
			chaves.load(in, "senha123".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(chaves, "senha123".toCharArray());
		// The trust managers are built from the same keystore, so the self-signed certificate acts
		// as its own trust anchor.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(chaves);
		tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		// This setting is static, so it applies to every connection created afterwards in this
		// JVM, including the app's.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
	}

	@Before
	public void iniciar() throws Exception {
		// A new server per test on port 443, so the app's https address, which has no port,
		// reaches it.
		servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		servidor.setHttpsConfigurator(new HttpsConfigurator(tls));
		servidor.createContext("/download/motorista-versao.json", troca -> {
			// Counted before the status is chosen, so a 500 reply still adds one.
			consultas.incrementAndGet();
			byte[] corpo = manifesto.getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpExchange there is no body; a 200 reply sends exactly the
			// manifest's bytes.
			troca.sendResponseHeaders(codigo, codigo == 200 ? corpo.length : -1);
			if (codigo == 200) troca.getResponseBody().write(corpo);
			troca.close();
		});
		// The APK is served with 200 whatever the manifest's code is.
		servidor.createContext("/app.apk", troca -> {
			troca.sendResponseHeaders(200, APK.length);
			troca.getResponseBody().write(APK);
			troca.close();
		});
		servidor.start();
		// The default offer is version 2 with an uppercase hash, while later offers use lowercase;
		// downloads succeed with both.
		oferecer(2, sha(APK).toUpperCase(Locale.ROOT));
		// Installs are allowed by default; one test turns this off to reach the settings flow.
		shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
		// FileProvider caches its roots for the process; here each test has a new data folder.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	@After
	public void parar() {
		// A zero delay closes the server at once, freeing port 443 for the next test.
		servidor.stop(0);
	}

	/**
	 * Lowercase hex of the SHA-256 digest, two digits per byte; for example, byte 0x0a becomes
	 * "0a".
	 */
	private static String sha(byte[] dados) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(dados)) sb.append(String.format("%02x", b));
		return sb.toString();
	}

	/**
	 * The name is "1." plus the version, so version 2 gives "1.2", which is the text the dialog
	 * test looks for.
	 */
	private void oferecer(int versao, String sha) {
		manifesto = "{\"versao\":" + versao + ",\"nome\":\"1." + versao + "\","
			+ "\"apk\":\"https://atualizacoes.example/app.apk\",\"sha256\":\"" + sha + "\"}";
	}

	/** Waits for the updater's threads to end, then runs what they handed to the main thread. */
	private static void esperar() throws InterruptedException {
		// Joins each live thread whose name starts with "ita-", up to 20 s each; a thread that has
		// already ended returns at once.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("ita-")) t.join(20000);
		}
		// Runs what those threads posted to the main thread, such as dialogs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Resets dialog tracking first, so titulo() returns null when this launch shows no dialog.
	 */
	private static Ponte abrir() throws InterruptedException {
		ShadowAlertDialog.reset();
		Ponte ponte = new Ponte();
		esperar();
		return ponte;
	}

	/**
	 * Pausing and resuming the same activity makes the check run on resume, without a new launch.
	 */
	private static void retomar(Ponte ponte) throws InterruptedException {
		ShadowAlertDialog.reset();
		ponte.controller.pause().resume();
		esperar();
	}

	private static String titulo() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : shadowOf(d).getTitle().toString();
	}

	/**
	 * Idling after the click runs the work the click posted, such as starting the download.
	 */
	private static void clicar(int botao) throws InterruptedException {
		ShadowAlertDialog.getLatestAlertDialog().getButton(botao).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Mode 0 is Context.MODE_PRIVATE.
	 */
	private SharedPreferences prefs() {
		return app.getSharedPreferences("ita_atualizador", 0);
	}

	/**
	 * The path where the updater is expected to save the APK.
	 */
	private File baixado() {
		return new File(new File(app.getCacheDir(), "atualizacoes"), "ita-casa-nova-motorista.apk");
	}

	/**
	 * Trace: the first launch offers 1.2. The second launch still queries the server, but stays
	 * silent because version 2 was offered today. Version 3 is offered at once, being newer. It is
	 * offered again once the last notice is 25 hours old. Version 1 is never offered because it is
	 * not newer than the installed app.
	 */
	@Test
	public void aNewerVersionIsOfferedOncePerDay() throws Exception {
		abrir();
		assertEquals("Atualização disponível", titulo());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("1.2"));

		abrir();
		assertEquals(2, consultas.get());
		assertNull(titulo());
		oferecer(3, sha(APK));
		abrir();
		assertEquals("Atualização disponível", titulo());
		// 25 * 3600_000 ms is 25 hours, past a one-day window.
		prefs().edit().putLong("ultimo_aviso", System.currentTimeMillis() - 25 * 3600_000L).apply();
		abrir();
		assertEquals("Atualização disponível", titulo());

		oferecer(1, sha(APK));
		abrir();
		assertNull(titulo());
	}

	/**
	 * Trace: a 500 reply is counted but does not record ultima_checagem, so the next resume
	 * queries again. A successful check then blocks further queries on resume until
	 * ultima_checagem is over an hour old. While RastreioService exists, a launch does not query
	 * at all.
	 */
	@Test
	public void resumesCheckAtMostHourlyAndNeverWhileTracking() throws Exception {
		codigo = 500;
		Ponte ponte = abrir();
		assertEquals(1, consultas.get());
		assertFalse(prefs().contains("ultima_checagem"));
		codigo = 200;
		retomar(ponte);
		assertEquals(2, consultas.get());
		assertEquals("Atualização disponível", titulo());
		retomar(ponte);
		assertEquals(2, consultas.get());
		// 3601_000 ms is one hour and one second ago.
		prefs().edit().putLong("ultima_checagem", System.currentTimeMillis() - 3601_000L).apply();
		retomar(ponte);
		assertEquals(3, consultas.get());

		RastreioPrefs.salvarConfig(app, "http://127.0.0.1:9", "tk", 15000);
		// The service is only created, not started; that is enough for the launch below to skip
		// the check.
		ServiceController<RastreioService> servico = Robolectric.buildService(RastreioService.class).create();
		abrir();
		assertEquals(3, consultas.get());
		servico.destroy();
	}

	/**
	 * Trace: the positive button starts the download behind a ProgressDialog. When the threads
	 * end, the dialog is closed and the file has the APK's length. The installer is then opened
	 * through a FileProvider URI with read permission granted.
	 */
	@Test
	public void atualizarDownloadsVerifiesAndOpensTheInstaller() throws Exception {
		abrir();
		clicar(DialogInterface.BUTTON_POSITIVE);
		Dialog progresso = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(progresso instanceof ProgressDialog);
		esperar();
		assertFalse(progresso.isShowing());
		// Only the length is compared here; the content is verified by the updater's hash check.
		assertTrue(Files.readAllBytes(baixado().toPath()).length == APK.length);
		Intent instalador = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, instalador.getAction());
		assertEquals("application/vnd.android.package-archive", instalador.getType());
		assertEquals(FileProvider.getUriForFile(app, "br.com.melrador.motorista.fileprovider", baixado()), instalador.getData());
		assertTrue((instalador.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	/**
	 * The manifest hash is of other bytes, so the downloaded APK fails verification: a failure
	 * dialog is shown, the file is removed and no installer is started.
	 */
	@Test
	public void aMismatchedHashDeletesTheFileAndFails() throws Exception {
		oferecer(2, sha("outro".getBytes(StandardCharsets.UTF_8)));
		abrir();
		clicar(DialogInterface.BUTTON_POSITIVE);
		esperar();
		assertEquals("Atualização falhou", titulo());
		assertFalse(baixado().exists());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/**
	 * Without install permission, after the download the positive button opens this package's
	 * unknown-sources settings. A resume while permission is still missing starts nothing; once
	 * permission is granted, the next resume opens the installer with the same downloaded file.
	 */
	@Test
	public void withoutThePermissionTheInstallResumesAfterTheSettings() throws Exception {
		shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
		Ponte ponte = abrir();
		clicar(DialogInterface.BUTTON_POSITIVE);
		esperar();
		assertEquals("Permissão necessária", titulo());
		clicar(DialogInterface.BUTTON_POSITIVE);
		Intent ajustes = shadowOf(app).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajustes.getAction());
		assertEquals("package:br.com.melrador.motorista", ajustes.getDataString());

		retomar(ponte);
		assertNull(shadowOf(app).getNextStartedActivity());
		shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
		retomar(ponte);
		Intent instalador = shadowOf(app).getNextStartedActivity();
		assertNotNull(instalador);
		assertEquals(FileProvider.getUriForFile(app, "br.com.melrador.motorista.fileprovider", baixado()), instalador.getData());
	}
}
