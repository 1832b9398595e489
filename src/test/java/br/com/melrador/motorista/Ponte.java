/*
 * Test helper: starts MainActivity as Android's launcher does and calls RastreioNativo the way
 * Capacitor's JavaScript does, by posting a JSON message into the bridge's androidBridge handler.
 * Replies come back as the scripts the WebView evaluates; GravarScripts keeps every one of them.
 */
package br.com.melrador.motorista;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

final class Ponte {

	/** ShadowWebView keeps only the last script; this keeps them all, in order. */
	@Implements(WebView.class)
	public static class GravarScripts extends ShadowWebView {
		static final List<String> scripts = new ArrayList<>();

		@Implementation
		@Override
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			scripts.add(script);
			super.evaluateJavascript(script, callback);
		}
	}

	final ActivityController<MainActivity> controller;
	final MainActivity activity;
	final Bridge bridge;
	private int proximoId = 1;

	Ponte() {
		// A device always has a WebView; the bridge reads its version.
		PackageInfo webview = new PackageInfo();
		webview.packageName = "com.google.android.webview";
		webview.versionName = "124.0.6367.82";
		ShadowWebView.setCurrentWebViewPackage(webview);
		GravarScripts.scripts.clear();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		bridge = activity.getBridge();
	}

	/** Posts a call of RastreioNativo.metodo(opcoes), waits for it and returns its callback id. */
	String enviar(String metodo, String opcoes) {
		String id = String.valueOf(proximoId++);
		MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView())
			.getJavascriptInterface("androidBridge");
		handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"RastreioNativo\","
			+ "\"methodName\":\"" + metodo + "\",\"options\":" + opcoes + "}");
		esperar();
		return id;
	}

	/** The reply to a call: Capacitor's message, with success and data or error. */
	JSONObject chamar(String metodo, String opcoes) {
		return ultima(enviar(metodo, opcoes));
	}

	/** Lets the plugins' thread finish, then runs what it handed to the main thread. */
	void esperar() {
		CountDownLatch feito = new CountDownLatch(1);
		bridge.execute(feito::countDown);
		try {
			assertTrue(feito.await(10, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Every message sent back to the JavaScript callback id, oldest first. */
	List<JSONObject> respostas(String id) {
		List<JSONObject> lista = new ArrayList<>();
		String prefixo = "window.Capacitor.fromNative(";
		for (String s : GravarScripts.scripts) {
			if (!s.startsWith(prefixo)) continue;
			try {
				JSONObject msg = new JSONObject(s.substring(prefixo.length(), s.lastIndexOf(')')));
				if (id.equals(msg.optString("callbackId"))) lista.add(msg);
			} catch (Exception e) {
				throw new AssertionError(s, e);
			}
		}
		return lista;
	}

	JSONObject ultima(String id) {
		List<JSONObject> lista = respostas(id);
		return lista.isEmpty() ? null : lista.get(lista.size() - 1);
	}
}
