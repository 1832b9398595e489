/*
 * Wraps one private SharedPreferences file with fixed keys. salvarConfig stores the upload url,
 * token and interval, salvarPosicao stores the last fix, and RastreioPlugin reads them back
 * through get and lerDouble.
 */
package br.com.melrador.motorista;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Persistencia do rastreio de fundo (arquivo "ita_rastreio"): configuracao
 * do envio e ultima posicao conhecida.
 *
 * O token de autenticacao fica aqui ate {@link #parar(Context)} ser chamado.
 */
final class RastreioPrefs {

	private RastreioPrefs() { }

	private static final String ARQUIVO = "ita_rastreio";
	static final String URL = "url";
	static final String TOKEN = "token";
	static final String INTERVALO = "intervalo";
	static final String LAT = "lat";
	static final String LNG = "lng";
	static final String PRECISAO = "precisao";
	static final String EM = "em";

	static SharedPreferences get(Context context) {
		return context.getSharedPreferences(ARQUIVO, Context.MODE_PRIVATE);
	}

	static void salvarConfig(Context context, String url, String token, long intervaloMs) {
		get(context).edit()
			.putString(URL, url)
			.putString(TOKEN, token)
			.putLong(INTERVALO, intervaloMs)
			.apply();
	}

	/**
	 * Only TOKEN is removed, so url and interval remain until the next salvarConfig overwrites
	 * them.
	 */
	static void parar(Context context) {
		get(context).edit().remove(TOKEN).apply();
	}

	// Ultima posicao salva como strings formatadas em Locale.US.
	static void salvarPosicao(Context context, double lat, double lng, float precisao, long em) {
		get(context).edit()
			.putString(LAT, String.format(Locale.US, "%.7f", lat))
			.putString(LNG, String.format(Locale.US, "%.7f", lng))
			.putString(PRECISAO, String.format(Locale.US, "%.1f", precisao))
			.putLong(EM, em)
			.apply();
	}

	/**
	 * Example: "12.3456789" parses back to 12.3456789; a missing key parses
	 * String.valueOf(padrao), and a non-numeric or non-string value falls back to padrao through
	 * the catch.
	 */
	static double lerDouble(SharedPreferences p, String chave, double padrao) {
		try {
			return Double.parseDouble(p.getString(chave, String.valueOf(padrao)));
		} catch (Exception e) {
			return padrao;
		}
	}
}
