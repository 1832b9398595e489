/*
 * Capacitor entry activity: registers RastreioPlugin before super.onCreate builds the bridge, runs
 * a forced update check on create, and on every resume retries any pending APK install before an
 * unforced, throttled check.
 */
package br.com.melrador.motorista;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

// Registra o plugin do rastreio de fundo nativo antes do bridge subir.
public class MainActivity extends BridgeActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		registerPlugin(RastreioPlugin.class);
		super.onCreate(savedInstanceState);
		// Primeira checagem (app acabou de abrir: ignora o throttle de 1h).
		Atualizador.verificar(this, true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Ao retornar das configurações (permissão "instalar desconhecidos"),
		// retoma uma instalação de APK que estava pendente.
		Atualizador.retomarInstalacao(this);
		// Checagens seguintes: app já estava aberto, respeita o throttle de 1h.
		Atualizador.verificar(this, false);
	}
}
