/*
 * Connects the native location tracker to the web layer. A receiver registered in load catches
 * position broadcasts and forwards them as "posicao" events. The last stored position is replayed
 * from RastreioPrefs on resume and returned by estado and ultimaPosicao. iniciar makes sure some
 * location permission is granted, saves url, token and interval through RastreioPrefs, then starts
 * RastreioService in the foreground; parar removes the token and stops the service.
 */
package br.com.melrador.motorista;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Plugin Capacitor que expoe o rastreio de fundo nativo para o JS do app.
 *
 * - iniciar({url, token, intervaloMs}): dispara o Foreground Service. Pede
 *   permissao de localizacao se preciso.
 * - parar(): para o rastreio e limpa o token salvo.
 * - estado(): {ativo, backgroundConcedida, precisaoFina, gpsLigado, ultimaPosicao}.
 * - ultimaPosicao(): so leitura das prefs.
 * - Evento "posicao": emitido a cada broadcast do servico e repassado ao reabrir o app.
 */
@CapacitorPlugin(
	name = "RastreioNativo",
	permissions = {
		@Permission(alias = "localizacao", strings = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
		}),
		@Permission(alias = "localizacaoAproximada", strings = {
			Manifest.permission.ACCESS_COARSE_LOCATION
		})
	}
)
public class RastreioPlugin extends Plugin {

	// Recebe o broadcast do servico e repassa para o JS via evento "posicao".
	private BroadcastReceiver receptor;

	@Override
	public void load() {
		receptor = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Missing extras read as 0, so a malformed broadcast still produces an event with
				// zero coordinates.
				JSObject pos = new JSObject();
				pos.put("lat", intent.getDoubleExtra("lat", 0));
				pos.put("lng", intent.getDoubleExtra("lng", 0));
				pos.put("precisao", intent.getDoubleExtra("precisao", 0));
				pos.put("em", intent.getLongExtra("em", 0));
				notifyListeners("posicao", pos);
			}
		};
		// Not exported, so only broadcasts sent from inside this app reach the receiver.
		ContextCompat.registerReceiver(getContext(), receptor,
			new IntentFilter(RastreioService.ACAO_POSICAO),
			ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	// Ao voltar pro foreground, reentrega a ultima posicao guardada para o JS.
	@Override
	protected void handleOnResume() {
		JSObject ultima = ultimaPosicaoJs();
		if (ultima != null) notifyListeners("posicao", ultima);
	}

	@Override
	protected void handleOnDestroy() {
		if (receptor != null) {
			try {
				// Unregistering a receiver that is no longer registered throws; the exception is
				// ignored so destroy continues.
				getContext().unregisterReceiver(receptor);
			} catch (Exception ignored) { }
			receptor = null;
		}
		super.handleOnDestroy();
	}

	@PluginMethod
	public void iniciar(PluginCall call) {
		// Either alias is enough: a user who allowed only approximate location can still start
		// tracking through localizacaoAproximada.
		boolean fina = getPermissionState("localizacao") == PermissionState.GRANTED;
		boolean aproximada = getPermissionState("localizacaoAproximada") == PermissionState.GRANTED;
		if (!fina && !aproximada) {
			// The PluginCall is kept and resumed in localizacaoCallback after the user answers.
			requestPermissionForAlias("localizacao", call, "localizacaoCallback");
			return;
		}
		iniciarServico(call);
	}

	@PermissionCallback
	private void localizacaoCallback(PluginCall call) {
		boolean fina = getPermissionState("localizacao") == PermissionState.GRANTED;
		boolean aproximada = getPermissionState("localizacaoAproximada") == PermissionState.GRANTED;
		// Rejected only when neither alias is granted after the dialog, e.g. when the user denied
		// both.
		if (!fina && !aproximada) {
			call.reject("permissao_localizacao_negada");
			return;
		}
		iniciarServico(call);
	}

	private void iniciarServico(PluginCall call) {
		String url = call.getString("url", "");
		String token = call.getString("token", "");
		// Blank strings count as missing, so "  " is rejected the same as an absent value.
		if (url == null || url.trim().isEmpty() || token == null || token.trim().isEmpty()) {
			call.reject("url_e_token_obrigatorios");
			return;
		}
		long intervaloMs = 15000L;
		// Only a JSON number is taken; a string such as "30000" or a missing key keeps the 15000
		// ms default, and a numeric value is used as given.
		Object iv = call.getData().opt("intervaloMs");
		if (iv instanceof Number) intervaloMs = ((Number) iv).longValue();

		// Credenciais salvas antes de iniciar o servico.
		RastreioPrefs.salvarConfig(getContext(), url.trim(), token.trim(), intervaloMs);

		Intent intent = new Intent(getContext(), RastreioService.class);
		try {
			// startForegroundService can throw, and the call is then rejected with the exception
			// message; the config saved above stays in place.
			ContextCompat.startForegroundService(getContext(), intent);
		} catch (Exception e) {
			call.reject("falha_ao_iniciar_servico: " + e.getMessage());
			return;
		}

		JSObject ret = new JSObject();
		ret.put("ativo", true);
		ret.put("intervaloMs", intervaloMs);
		// The reply includes background permission, fine precision and provider state, so the
		// caller can see which conditions are missing.
		ret.put("backgroundConcedida", temPermissaoBackground());
		ret.put("precisaoFina", temPermissaoFina());
		ret.put("gpsLigado", gpsLigado());
		call.resolve(ret);
	}

	@PluginMethod
	public void parar(PluginCall call) {
		// Only the token is removed before the service stops; url, interval and last position stay
		// in the prefs.
		RastreioPrefs.parar(getContext());
		getContext().stopService(new Intent(getContext(), RastreioService.class));
		JSObject ret = new JSObject();
		ret.put("ativo", false);
		call.resolve(ret);
	}

	@PluginMethod
	public void estado(PluginCall call) {
		JSObject ret = new JSObject();
		ret.put("ativo", RastreioService.estaAtivo());
		ret.put("backgroundConcedida", temPermissaoBackground());
		ret.put("precisaoFina", temPermissaoFina());
		ret.put("gpsLigado", gpsLigado());
		JSObject ultima = ultimaPosicaoJs();
		// The ultimaPosicao field is left out entirely when no position has been saved.
		if (ultima != null) ret.put("ultimaPosicao", ultima);
		call.resolve(ret);
	}

	@PluginMethod
	public void ultimaPosicao(PluginCall call) {
		JSObject ultima = ultimaPosicaoJs();
		// An empty object, not a rejection, signals that no position exists yet.
		call.resolve(ultima != null ? ultima : new JSObject());
	}

	// Abre a tela de configuracoes do app.
	@PluginMethod
	public void abrirConfiguracoes(PluginCall call) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.parse("package:" + getContext().getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(intent);
		call.resolve();
	}

	private JSObject ultimaPosicaoJs() {
		SharedPreferences p = RastreioPrefs.get(getContext());
		// LAT serves as the presence marker because salvarPosicao writes all four position keys
		// together.
		if (!p.contains(RastreioPrefs.LAT)) return null;
		JSObject op = new JSObject();
		op.put("lat", RastreioPrefs.lerDouble(p, RastreioPrefs.LAT, 0d));
		op.put("lng", RastreioPrefs.lerDouble(p, RastreioPrefs.LNG, 0d));
		op.put("precisao", RastreioPrefs.lerDouble(p, RastreioPrefs.PRECISAO, 0d));
		op.put("em", p.getLong(RastreioPrefs.EM, 0));
		return op;
	}

	private boolean temPermissaoFina() {
		return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
			== PackageManager.PERMISSION_GRANTED;
	}

	private boolean temPermissaoBackground() {
		// Before API 29 there is no separate background location permission, so true is reported.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true;
		return ContextCompat.checkSelfPermission(getContext(),
			Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	private boolean gpsLigado() {
		LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) return false;
		try {
			// Reported as on when either GPS or network location is enabled, so "gpsLigado" can be
			// true while GPS itself is off.
			return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
			// A provider check that throws is treated as off.
			return false;
		}
	}
}
