/*
 * Checks a remote JSON manifest for a newer build of the app and, if the user agrees, downloads
 * the APK and hands it to the system installer. verificar runs the check on a background thread.
 * It applies a one-hour check throttle and a 24-hour reminder throttle per version, both kept in
 * SharedPreferences, and posts the offer to the UI thread through avisar. Accepting the offer
 * calls baixarEInstalar, which streams the file through baixar while hashing it and compares the
 * digest with the manifest's sha256 before calling instalar. The static flags verificando and
 * baixando keep checks and downloads from overlapping. apkPendente carries a verified file across
 * the trip to the unknown-sources settings screen until retomarInstalacao picks it up.
 */
package br.com.melrador.motorista;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Verificador de atualizações pelo próprio app.
 *
 * Fluxo:
 *  - Consulta, no máximo a cada 1h (salvo quando forçado), o JSON de versão
 *    publicado no servidor.
 *  - Se houver versão maior que a instalada: aviso, que não se repete pra
 *    mesma versão dentro de 24h.
 *  - Ao atualizar: baixa o APK com barra de progresso, confere o SHA-256
 *    contra o JSON e só então abre o instalador do Android, nunca
 *    atualizando em silêncio.
 */
final class Atualizador {

	private static final String TAG = "ItaAtualizador";
	private static final String VERSAO_URL =
		"https://atualizacoes.example/download/motorista-versao.json";
	private static final String PREFS = "ita_atualizador";
	private static final String NOME_ARQUIVO = "ita-casa-nova-motorista.apk";
	/**
	 * With 3,600,000 ms, a fetch recorded at 10:00 blocks unforced checks until 11:00; the default
	 * of 0 on a fresh install lets the first check through.
	 */
	private static final long INTERVALO_CHECAGEM_MS = 60L * 60L * 1000L; // 1h
	private static final long INTERVALO_REAVISO_MS = 24L * 60L * 60L * 1000L; // 24h

	/**
	 * Keys inside the PREFS file: the time of the last successful manifest fetch, the version last
	 * announced, and when it was announced.
	 */
	private static final String ULTIMA_CHECAGEM = "ultima_checagem";
	private static final String ULTIMA_VERSAO_VISTA = "ultima_versao_vista";
	private static final String ULTIMO_AVISO = "ultimo_aviso";

	// Evita checagens/downloads concorrentes (onCreate + onResume, por exemplo)
	private static boolean verificando = false;
	/**
	 * Set on the UI thread when a download starts and cleared only once its outcome is handled, so
	 * verificar and retomarInstalacao stay idle during a download.
	 */
	private static boolean baixando = false;
	/**
	 * Verified APK waiting for the install-unknown-apps permission; only instalar sets it, and
	 * retomarInstalacao consumes it once.
	 */
	private static File apkPendente = null;

	/**
	 * Called by baixar after every chunk, on the download thread; total is the server's
	 * Content-Length, or -1 when it is unknown.
	 */
	private interface Progresso {
		void atualizar(long baixados, long total);
	}

	private Atualizador() { }

	/** Continua instalando um APK já baixado depois que o usuário habilitar
	 *  "instalar apps desconhecidos" para o app. */
	static void retomarInstalacao(Activity activity) {
		// Nothing to resume unless a verified file is waiting and no download in progress could
		// replace it.
		if (apkPendente == null || baixando) return;
		// Still without permission: apkPendente stays set so a later resume can retry.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				&& !activity.getPackageManager().canRequestPackageInstalls()) return;

		File apk = apkPendente;
		// Cleared before installing; if instalar finds the permission missing again, it stores the
		// file back.
		apkPendente = null;
		if (apk.exists()) instalar(activity, apk);
	}

	/**
	 * Checa atualizações em background e avisa conforme necessário.
	 *
	 * @param forcar true ignora o intervalo mínimo de 1h entre checagens.
	 */
	static void verificar(final Activity activity, final boolean forcar) {
		if (verificando || baixando) return;
		if (activity.isFinishing()) return;
		// Não interrompe um rastreio ativo.
		if (RastreioService.estaAtivo()) return;

		// Unforced calls return while less than an hour has passed since the last recorded fetch.
		SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (!forcar) {
			long ultima = prefs.getLong(ULTIMA_CHECAGEM, 0L);
			if (System.currentTimeMillis() - ultima < INTERVALO_CHECAGEM_MS) return;
		}

		// Set before the thread starts, so a second call arriving meanwhile returns at the first
		// check; the finally block clears it on every path the thread takes.
		verificando = true;
		new Thread(new Runnable() {
			@Override public void run() {
				try {
					JSONObject info = baixarJson();
					int remota = info.optInt("versao", 0);
					int atual = versaoLocal(activity);
					// Recorded only after the manifest was fetched and parsed, so a network
					// failure leaves the throttle untouched and the next onResume tries again.
					marcarChecagem(activity);
					if (remota <= atual) return; // já está na mais recente

					final String nome = info.optString("nome", String.valueOf(remota));
					final String apk = info.optString("apk", "");
					final String sha = info.optString("sha256", "");
					// Requires an HTTPS download link and a 64-character hash, the length hex()
					// produces for a SHA-256 digest; otherwise nothing is shown.
					if (!apk.startsWith("https://") || sha.length() != 64) return;

					long ultimoAviso = prefs.getLong(ULTIMO_AVISO, 0L);
					// Example: version 42 announced 3 hours ago is skipped; version 43, or version
					// 42 after 25 hours, is announced again.
					if (prefs.getInt(ULTIMA_VERSAO_VISTA, 0) == remota
							&& System.currentTimeMillis() - ultimoAviso < INTERVALO_REAVISO_MS) {
						return; // já avisou dessa versão há menos de 24h
					}
					// Stored before the dialog is posted, so the 24-hour window starts even if the
					// activity is gone by then and avisar shows nothing.
					prefs.edit().putInt(ULTIMA_VERSAO_VISTA, remota)
						.putLong(ULTIMO_AVISO, System.currentTimeMillis()).apply();

					avisar(activity, nome, apk, sha);
				} catch (Exception e) {
					// Falha só registrada no log.
					Log.w(TAG, "Falha ao verificar atualizacao: " + e.getMessage());
				} finally {
					verificando = false;
				}
			}
		}, "ita-atualizador").start();
	}

	private static JSONObject baixarJson() throws Exception {
		// The timestamp makes every request a distinct URL, which together with
		// setUseCaches(false) avoids receiving a cached manifest.
		URL url = new URL(VERSAO_URL + "?v=" + System.currentTimeMillis());
		HttpURLConnection conexao = (HttpURLConnection) url.openConnection();
		conexao.setConnectTimeout(15000);
		conexao.setReadTimeout(15000);
		conexao.setUseCaches(false);
		try {
			int codigo = conexao.getResponseCode();
			if (codigo != HttpURLConnection.HTTP_OK) throw new Exception("HTTP " + codigo);
			InputStream in = conexao.getInputStream();
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			in.close();
			// The whole body is buffered and decoded as UTF-8; malformed JSON throws and ends up
			// in verificar's log line.
			return new JSONObject(out.toString("UTF-8"));
		} finally {
			conexao.disconnect();
		}
	}

	private static void marcarChecagem(Activity activity) {
		activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
			.putLong(ULTIMA_CHECAGEM, System.currentTimeMillis()).apply();
	}

	/**
	 * Returns 0 when the package lookup fails, so any positive remote version then counts as
	 * newer.
	 */
	private static int versaoLocal(Context context) {
		try {
			PackageInfo info = context.getPackageManager()
				.getPackageInfo(context.getPackageName(), 0);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				return (int) info.getLongVersionCode();
			}
			return info.versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	private static void avisar(final Activity activity, final String nome,
			final String apkUrl, final String sha) {
		activity.runOnUiThread(new Runnable() {
			@Override public void run() {
				// The check may finish after the activity has closed, and a dialog cannot be shown
				// on a finishing or destroyed activity, so the offer is dropped.
				if (activity.isFinishing() || activity.isDestroyed()) return;
				new AlertDialog.Builder(activity)
					.setTitle("Atualização disponível")
					.setMessage("Nova versão " + nome + " do app do motorista. Deseja atualizar agora?")
					.setNegativeButton("Depois", null)
					.setPositiveButton("Atualizar", (dialogo, qual) -> baixarEInstalar(activity, apkUrl, sha))
					.show();
			}
		});
	}

	private static void baixarEInstalar(final Activity activity, final String apkUrl, final String sha) {
		// Stops a second download if Atualizar is accepted again before the first one ends.
		if (baixando) return;
		baixando = true;

		final ProgressDialog progresso = new ProgressDialog(activity);
		progresso.setMessage("Baixando atualização...");
		progresso.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progresso.setProgress(0);
		// Not cancelable, so it stays up for the whole download; only the completion runnable
		// dismisses it.
		progresso.setCancelable(false);
		progresso.show();

		new Thread(new Runnable() {
			// Used only from the download thread, inside the progress callback.
			private long ultimoAviso = 0;
			@Override public void run() {
				File dir = new File(activity.getCacheDir(), "atualizacoes");
				File destino = new File(dir, NOME_ARQUIVO);
				String hashBaixado = null;
				try {
					// The mkdirs result is ignored; if the directory is missing, FileOutputStream
					// throws and the download counts as failed.
					dir.mkdirs();
					hashBaixado = baixar(apkUrl, destino, new Progresso() {
						@Override public void atualizar(long baixados, long total) {
							long agora = System.currentTimeMillis();
							// Limita as atualizações da UI (~a cada 400ms)
							if (agora - ultimoAviso < 400) return;
							ultimoAviso = agora;
							// Example: 5,000,000 of 20,000,000 bytes gives 25; when total is -1,
							// the bar stays at 0.
							final int percentual = total > 0
								? (int) (baixados * 100 / total)
								: 0;
							activity.runOnUiThread(new Runnable() {
								@Override public void run() {
									// A late update may run after the dialog is already dismissed.
									if (progresso.isShowing()) progresso.setProgress(percentual);
								}
							});
						}
					});
				} catch (Exception e) {
					Log.w(TAG, "Falha ao baixar APK: " + e.getMessage());
				}

				// Success needs a digest, a case-insensitive match with the manifest hash and a
				// non-empty file; an exception leaves hashBaixado null.
				final boolean sucesso = hashBaixado != null
					&& hashBaixado.equalsIgnoreCase(sha)
					&& destino.length() > 0;
				// A failed or mismatching file is deleted so it can never reach instalar or
				// apkPendente.
				if (!sucesso) destino.delete();

				activity.runOnUiThread(new Runnable() {
					@Override public void run() {
						try {
							// Dismiss can throw if the window is already gone; the exception is
							// ignored so baixando is still cleared.
							if (progresso.isShowing()) progresso.dismiss();
						} catch (Exception ignored) { }
						// Cleared on the UI thread after the outcome is known, which lets
						// verificar and retomarInstalacao run again.
						baixando = false;
						if (!sucesso) {
							new AlertDialog.Builder(activity)
								.setTitle("Atualização falhou")
								.setMessage("Não foi possível baixar a atualização. Tente novamente mais tarde.")
								.setPositiveButton("OK", null)
								.show();
							return;
						}
						instalar(activity, destino);
					}
				});
			}
		}, "ita-download").start();
	}

	private static void instalar(final Activity activity, File apk) {
		// From API 26 on, installing needs the per-app unknown-sources permission; without it the
		// file is parked in apkPendente, and MainActivity.onResume resumes it through
		// retomarInstalacao.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				&& !activity.getPackageManager().canRequestPackageInstalls()) {
			apkPendente = apk;
			new AlertDialog.Builder(activity)
				.setTitle("Permissão necessária")
				.setMessage("Para instalar atualizações, permita “Instalar apps desconhecidos” para o Ita Motorista. Depois toque em Atualizar novamente.")
				.setPositiveButton("Abrir configurações", (dialogo, qual) -> {
					try {
						// Opens this app's own unknown-sources toggle; if the screen cannot start,
						// the failure is ignored and the file stays pending.
						Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
							Uri.parse("package:" + activity.getPackageName()));
						activity.startActivity(i);
					} catch (Exception ignored) { }
				})
				.setNegativeButton("Cancelar", null)
				.show();
			return;
		}
		try {
			// The authority must match a FileProvider declared for this package; otherwise
			// getUriForFile throws and the failure is only logged.
			String autoridade = activity.getPackageName() + ".fileprovider";
			Uri uri = FileProvider.getUriForFile(activity, autoridade, apk);
			Intent i = new Intent(Intent.ACTION_VIEW)
				.setDataAndType(uri, "application/vnd.android.package-archive")
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(i);
		} catch (Exception e) {
			Log.w(TAG, "Falha ao abrir instalador: " + e.getMessage());
		}
	}

	/** Baixa a URL em {@code destino} e devolve o SHA-256 do conteúdo (hex). */
	private static String baixar(String urlStr, File destino, Progresso progresso) throws Exception {
		// Bytes are hashed as they are written, so the returned digest describes exactly the file
		// on disk without a second read.
		HttpURLConnection conexao = (HttpURLConnection) new URL(urlStr).openConnection();
		conexao.setConnectTimeout(20000);
		// The read timeout applies to each blocking read, not the whole transfer, so a slow but
		// steady download can take longer than 60 s.
		conexao.setReadTimeout(60000);
		conexao.setInstanceFollowRedirects(true);
		try {
			int codigo = conexao.getResponseCode();
			if (codigo != HttpURLConnection.HTTP_OK) throw new Exception("HTTP " + codigo);
			long total = conexao.getContentLengthLong();
			MessageDigest md = MessageDigest.getInstance("SHA-256");

			// try-with-resources closes the file before the digest is returned, so the length
			// check in baixarEInstalar sees every byte.
			try (InputStream in = conexao.getInputStream();
					FileOutputStream out = new FileOutputStream(destino)) {
				byte[] buf = new byte[16384];
				long baixados = 0;
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					md.update(buf, 0, n);
					baixados += n;
					progresso.atualizar(baixados, total);
				}
			}
			return hex(md.digest());
		} finally {
			conexao.disconnect();
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		// %02x keeps leading zeros and formats a negative byte as its unsigned value, e.g. 0x0a
		// gives "0a" and (byte) 0xff gives "ff"; 32 digest bytes yield 64 characters.
		for (byte b : bytes) sb.append(String.format(Locale.US, "%02x", b));
		return sb.toString();
	}
}
