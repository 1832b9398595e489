/*
 * Runs a foreground location-tracking service. It reads the saved server address, token and
 * interval, subscribes to fused location updates on the main looper, and uploads accepted fixes as
 * JSON over HTTP on one background thread. Each fix first goes through avaliarRitmo, which counts
 * readings above or below the speed threshold and switches the request between a high-accuracy
 * moving mode and a slower, balanced parked mode. Fixes then pass an accuracy filter and an 8 s
 * upload throttle before being saved to preferences, broadcast within the package, shown in the
 * notification and sent. pararTudo is the one teardown path, used on configuration errors, on a
 * 401 reply and in onDestroy.
 */
package br.com.melrador.motorista;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Servico em primeiro plano que coleta a localizacao e a envia ao servidor,
 * com regras de energia:
 *
 *  - O intervalo vem da configuracao salva (limitado a 5s..60s).
 *  - Em MOVIMENTO o app le o GPS com prioridade ALTA no intervalo configurado.
 *    Quando a velocidade fica abaixo do limiar por algumas leituras, reconfigura
 *    para prioridade BALANCED e um intervalo maior (modo de economia).
 *    Volta ao ritmo de movimento assim que a velocidade passa do limiar.
 *  - Uma leitura inicial pontual (getCurrentLocation) entrega um ponto na hora
 *    sem esperar a primeira janela do GPS.
 */
public class RastreioService extends Service {

    private static final String TAG = "RastreioService";
    public static final String CANAL = "ita-motorista";
    public static final int NOTIF_ID = 1742;

    /** Abaixo disso o aparelho trata o motorista como parado (m/s). ~9 km/h. */
    private static final float VELOCIDADE_MOVIMENTO_M_S = 2.5f;
    /** Intervalo minimo (ms) entre leituras quando parado. */
    private static final long INTERVALO_PARADO_MS = 60_000L;
    /** Leituras consecutivas abaixo do limiar para considerar parado. */
    private static final int LEITURAS_PARA_TROCAR = 2;
    /** Intervalo minimo (ms) entre trocas de prioridade. */
    private static final long MIN_INTERVALO_TROCA_MS = 30_000L;
    /** Acao do broadcast de posicao. */
    public static final String ACAO_POSICAO = "br.com.melrador.motorista.POSICAO";
    /** Precisao maior que isso (m) e jogada fora depois do primeiro envio. */
    private static final float PRECISAO_MAXIMA_M = 100f;
    /** Espera minima entre uploads (ms). Throttle independente da coleta. */
    private static final long MIN_ENTRE_ENVIOS_MS = 8_000L;

    /**
     * Formats only the clock time shown in the notification; it is used from processarLocalizacao,
     * which runs on the main thread.
     */
    private final SimpleDateFormat hora = new SimpleDateFormat("HH:mm:ss", new Locale("pt", "BR"));

    /**
     * Set by iniciarColeta and cleared by pararTudo. A null value makes onStartCommand start
     * collection again and makes a pending reconfiguration give up.
     */
    private FusedLocationProviderClient fused;
    private LocationCallback callback;
    private ExecutorService executor;
    private PowerManager.WakeLock wakeLock;

    // Configuracao lida das preferencias a cada onStartCommand.
    private String url = "";
    private String token = "";
    private long intervaloMs = 15_000L;

    /**
     * Zero means no fix has been accepted yet, which lets the first fix through regardless of
     * accuracy or throttle.
     */
    private long ultimoEnvioMs = 0L;
    /**
     * Time of the last throttled notification update; notificarAgora does not change it.
     */
    private long ultimaNotificacaoMs = 0L;
    /**
     * True while an upload is queued or running; set on the main thread and cleared on the
     * executor thread, hence volatile.
     */
    private volatile boolean enviando = false;

    /**
     * Static so other components can call estaAtivo without binding; true only from a successful
     * startForeground until pararTudo.
     */
    private static volatile boolean ativo = false;

    // Adaptacao de energia.
    private volatile boolean emMovimento = true;
    /**
     * Prevents a second remove/request cycle from starting while the first still waits for
     * removeLocationUpdates to complete.
     */
    private volatile boolean reconfigurando = false;
    /**
     * Consecutive readings below the speed threshold; any reading at or above it resets this to
     * zero, and the reverse holds for leiturasMovendo.
     */
    private int leiturasParado = 0;
    private int leiturasMovendo = 0;
    /**
     * Starts at zero, so MIN_INTERVALO_TROCA_MS never delays the first mode change.
     */
    private long ultimaTrocaMs = 0L;
    /**
     * Previous fix seen by avaliarRitmo, including fixes later dropped for accuracy or throttle.
     */
    private android.location.Location ultimoFix = null;

    public static boolean estaAtivo() {
        return ativo;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A single thread, so uploads never overlap and run in submission order.
        executor = Executors.newSingleThreadExecutor();
        // On Android O and later the channel must exist before the first notification is posted.
        criarCanal();
        try {
            // Goes to foreground inside onCreate so the service is not stopped for calling
            // startForeground too late.
            iniciarForeground("Preparando o rastreamento...");
            ativo = true;
        } catch (Exception e) {
            // Sem o foreground service a coleta nao pode contar com o
            // processo vivo, entao falhamos cedo e desmontamos o que ja
            // tinhamos montado.
            Log.e(TAG, "nao foi possivel iniciar o foreground service", e);
            pararTudo();
            stopSelf();
            return;
        }
        // Reached only when the foreground start worked; the lock is then held until pararTudo.
        adquirirWakeLock();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start request, so changed settings take effect without recreating the
        // service.
        SharedPreferences sp = RastreioPrefs.get(this);
        String u = sp.getString(RastreioPrefs.URL, "");
        String t = sp.getString(RastreioPrefs.TOKEN, "");
        long iv = sp.getLong(RastreioPrefs.INTERVALO, 15_000L);

        // With a blank url or token the saved state is switched off and the service ends;
        // START_NOT_STICKY keeps the system from restarting it into the same empty configuration.
        if (u == null || u.trim().isEmpty() || t == null || t.trim().isEmpty()) {
            // Sem configuracao valida nao deixamos um foreground service
            // rodando em silencio.
            RastreioPrefs.parar(this);
            pararTudo();
            stopSelf();
            return START_NOT_STICKY;
        }

        url = u.trim();
        token = t.trim();
        // Trava o intervalo num limite sensato (5s..60s).
        intervaloMs = Math.max(5_000L, Math.min(iv, 60_000L));

        // Collection is set up only once. Later start commands only refresh the interval used by
        // the next montarRequest call. The interval was clamped above: a saved 2000 becomes 5000,
        // 120000 becomes 60000 and 15000 stays 15000.
        if (fused == null) {
            iniciarColeta();
        } else {
            atualizarNotificacao("Rastreando sua rota");
        }
        // START_STICKY asks the system to recreate the service after it is killed; the settings
        // are then read again from preferences.
        return START_STICKY;
    }

    private void iniciarColeta() {
        try {
            fused = LocationServices.getFusedLocationProviderClient(this);
        } catch (Exception e) {
            // Google Play Services ausente/desatualizado: nao ha como
            // coletar. Para o servico para nao ficar vivo a toa.
            Log.e(TAG, "Google Play Services indisponivel", e);
            notificarAgora("Nao foi possivel iniciar o GPS");
            pararTudo();
            stopSelf();
            return;
        }
        // Updates arrive on the main looper, so processarLocalizacao and the speed counters run on
        // one thread; a batch is processed one fix at a time, in order.
        callback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                if (result == null) return;
                for (android.location.Location loc : result.getLocations()) {
                    processarLocalizacao(loc);
                }
            }
        };

        // Always starts in moving mode with fresh counters, to match montarRequest(true) below.
        emMovimento = true;
        leiturasParado = 0;
        leiturasMovendo = 0;
        LocationRequest req = montarRequest(true);
        try {
            fused.requestLocationUpdates(req, callback, Looper.getMainLooper());
        } catch (Exception e) {
            // Por exemplo SecurityException sem permissao de localizacao;
            // evita derrubar o app.
            Log.e(TAG, "nao foi possivel iniciar a coleta", e);
            notificarAgora("Nao foi possivel iniciar o GPS");
            pararTudo();
            stopSelf();
            return;
        }
        atualizarNotificacao("Rastreando sua rota");
        try {
            // One-shot high-accuracy read that goes through processarLocalizacao like any other
            // fix. If it arrives first, it becomes the first upload and skips the accuracy filter;
            // if pararTudo cleared fused before it arrived, it is ignored.
            fused.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                .addOnSuccessListener(loc -> { if (loc != null && fused != null) processarLocalizacao(loc); });
        } catch (Exception e) {
            Log.w(TAG, "falha na leitura inicial", e);
        }
    }

    /**
     * Monta o pedido de localizacao. Em movimento o ritmo acompanha o intervalo
     * configurado; parado vai para prioridade BALANCED, intervalo de no minimo
     * 60s e deslocamento minimo de 30 m entre leituras.
     */
    private LocationRequest montarRequest(boolean mov) {
        // Example with intervaloMs 15000: moving gives an interval of 15000 and a minimum of 7500;
        // parked gives an interval of 60000, a minimum of 30000 and a 30 m minimum distance. With
        // 5000 while moving, the minimum stays 5000, because half would be 2500.
        long intervalo = mov ? intervaloMs : Math.max(INTERVALO_PARADO_MS, intervaloMs);
        long minimo = mov ? Math.max(5_000L, intervalo / 2) : intervalo / 2;
        int prioridade = mov ? Priority.PRIORITY_HIGH_ACCURACY : Priority.PRIORITY_BALANCED_POWER_ACCURACY;
        float distanciaMin = mov ? 0f : 30f;
        return new LocationRequest.Builder(prioridade, intervalo)
            .setMinUpdateIntervalMillis(minimo)
            .setMinUpdateDistanceMeters(distanciaMin)
            .setWaitForAccurateLocation(false)
            .build();
    }

    /** Remove a escuta e recria com a requisicao do novo modo. */
    private void reconfigurarColeta(boolean movendo) {
        // The new request is built inside the completion listener, so it uses intervaloMs and
        // fused as they are at that moment, not as they were when the change was decided.
        if (reconfigurando) return;
        FusedLocationProviderClient cliente = fused;
        LocationCallback cb = callback;
        if (cliente == null || cb == null) return;
        reconfigurando = true;
        try {
            cliente.removeLocationUpdates(cb).addOnCompleteListener(task -> {
                try {
                    // pararTudo may have run while the removal was pending; if so, nothing is
                    // registered again.
                    if (fused == null || callback == null) return;
                    fused.requestLocationUpdates(montarRequest(movendo), callback, Looper.getMainLooper());
                } catch (Exception e) {
                    Log.w(TAG, "falha ao trocar o ritmo do GPS", e);
                } finally {
                    // Cleared in finally so a failed request does not block later mode changes.
                    reconfigurando = false;
                }
            });
        } catch (Exception e) {
            // Reached only if removeLocationUpdates itself throws before the listener is attached.
            reconfigurando = false;
            Log.w(TAG, "falha ao reconfigurar o GPS", e);
        }
    }

    /** Decide entre o ritmo de movimento e o de economia (com histerese). */
    private void avaliarRitmo(android.location.Location loc) {
        // -1 marks an unknown speed. If it cannot be inferred below, it stays negative and counts
        // as a stopped reading.
        float velocidade = loc.hasSpeed() ? loc.getSpeed() : -1f;
        // Sem velocidade informada, infere pela distancia e pelo tempo
        // desde o ultimo fix. Intervalos curtos demais (jitter) ou saltos
        // absurdos (salto de GPS) sao ignorados.
        if (velocidade < 0 && ultimoFix != null) {
            // The gap is measured between the two fixes' own times, so fixes delivered late or in a
            // batch keep their real spacing. Example: 40 m over 10000 ms gives
            // 40 * 1000 / 10000 = 4 m/s, which is above 2.5, so the reading counts as moving.
            long dt = loc.getTime() - ultimoFix.getTime();
            float metros = loc.distanceTo(ultimoFix);
            if (dt > 500 && metros < 3000) {
                velocidade = (metros * 1000f) / dt;
            }
        }
        boolean movendoAgora = velocidade >= VELOCIDADE_MOVIMENTO_M_S;
        if (movendoAgora) {
            leiturasMovendo++;
            leiturasParado = 0;
        } else {
            leiturasParado++;
            leiturasMovendo = 0;
        }
        // Stored before the throttle check below, so every reading updates the reference even when
        // no mode change is allowed.
        ultimoFix = loc;

        long agoraMs = System.currentTimeMillis();
        // At most one mode change every 30 s; readings inside that window still update the
        // counters.
        if (agoraMs - ultimaTrocaMs < MIN_INTERVALO_TROCA_MS) return;

        // Histerese: sair do movimento exige LEITURAS_PARA_TROCAR leituras
        // paradas seguidas; para voltar basta uma leitura andando.
        if (!emMovimento && (movendoAgora || leiturasMovendo >= 2)) {
            // Getting here takes only one reading at or above the threshold, because movendoAgora
            // alone satisfies the condition.
            emMovimento = true;
            leiturasParado = 0;
            ultimaTrocaMs = agoraMs;
            reconfigurarColeta(true);
            atualizarNotificacao("Rastreando sua rota");
        } else if (emMovimento && !movendoAgora && leiturasParado >= LEITURAS_PARA_TROCAR) {
            emMovimento = false;
            leiturasMovendo = 0;
            ultimaTrocaMs = agoraMs;
            reconfigurarColeta(false);
            atualizarNotificacao("Rastreando \u00b7 veiculo parado");
        }
    }

    private void processarLocalizacao(android.location.Location loc) {
        // Mock locations never reach the speed logic, the preferences or the server.
        if (loc == null || loc.isMock()) return;
        long agora = System.currentTimeMillis();
        // Runs before the filters below, so fixes that are not uploaded still drive the mode
        // decision.
        avaliarRitmo(loc);
        // A missing accuracy counts as 9999 m, so such a fix is dropped once anything has been
        // sent.
        float precisao = loc.hasAccuracy() ? loc.getAccuracy() : 9999f;
        if (precisao > PRECISAO_MAXIMA_M && ultimoEnvioMs > 0) return;
        // Example: a fix arriving 6000 ms after the last accepted one is dropped; one arriving at
        // 8000 ms or later passes.
        if (ultimoEnvioMs > 0 && agora - ultimoEnvioMs < MIN_ENTRE_ENVIOS_MS) return;
        // Updated even when enviar skips the upload because another is in flight, so the throttle
        // counts accepted fixes, not finished sends.
        ultimoEnvioMs = agora;
        // Guarda a ultima posicao aceita nas preferencias.
        RastreioPrefs.salvarPosicao(this, loc.getLatitude(), loc.getLongitude(), precisao, agora);
        emitirPosicao(loc, precisao, agora);
        atualizarNotificacao("Rastreando sua rota \u00b7 " + hora.format(new Date(agora)));
        enviar(loc);
    }

    /**
     * Avisa, por broadcast restrito ao proprio pacote, que ha uma posicao nova.
     */
    private void emitirPosicao(android.location.Location loc, float precisao, long em) {
        Intent i = new Intent(ACAO_POSICAO);
        // Setting the package keeps the broadcast inside this app.
        i.setPackage(getPackageName());
        i.putExtra("lat", loc.getLatitude());
        i.putExtra("lng", loc.getLongitude());
        // Widened to double, so the extra is stored with a double type.
        i.putExtra("precisao", (double) precisao);
        i.putExtra("em", em);
        sendBroadcast(i);
    }

    private void enviar(android.location.Location loc) {
        // Only one upload runs at a time. A fix accepted during a send is still saved and
        // broadcast, but it is not uploaded or queued for later.
        if (enviando) return;
        enviando = true;
        // Locale.US keeps the decimal point a dot whatever the device locale. A missing accuracy
        // is sent as 0, unlike the 9999 used for filtering.
        final String corpo = String.format(Locale.US,
            "{\"lat\":%.7f,\"lng\":%.7f,\"precisao\":%.1f}",
            loc.getLatitude(), loc.getLongitude(),
            loc.hasAccuracy() ? loc.getAccuracy() : 0f);
        // Trailing slashes are removed from the base so the fixed path is appended without a
        // double slash.
        final String urlFinal = url.replaceAll("/+$", "") + "/api/motorista/posicao";
        final String tokenFinal = token;
        try {
            // If the executor has already shut down, the RejectedExecutionException branch resets
            // the flag so it cannot stay stuck.
            executor.execute(() -> {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(urlFinal).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    conn.setRequestProperty("X-Motorista-Token", tokenFinal);
                    byte[] bytes = corpo.getBytes(StandardCharsets.UTF_8);
                    // The body length is known, so it goes out with a fixed Content-Length instead
                    // of chunked streaming.
                    conn.setFixedLengthStreamingMode(bytes.length);
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(bytes);
                    }
                    int codigo = conn.getResponseCode();
                    // Token recusado: nao faz sentido seguir coletando;
                    // encerra o rastreio na thread principal.
                    if (codigo == 401) {
                        Log.w(TAG, "token invalido; encerrando o rastreio");
                        // Teardown touches the location client, the wake lock and the service
                        // lifecycle, so it is posted to the main thread instead of running on the
                        // executor.
                        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                            RastreioPrefs.parar(this);
                            notificarAgora("Sessao expirada; rastreio parado");
                            pararTudo();
                            stopSelf();
                        });
                    } else if (codigo < 200 || codigo >= 300) {
                        // Servidor recusou. Apenas registra, sem nova
                        // tentativa: a proxima leitura envia um ponto novo.
                        Log.w(TAG, "posicao recusada pelo servidor: HTTP " + codigo);
                    }
                } catch (Exception e) {
                    // Sem rede / timeout. Tambem nao re-tenta.
                    Log.w(TAG, "falha ao enviar posicao: " + e.getMessage());
                } finally {
                    if (conn != null) conn.disconnect();
                    // Always reset, including after errors and non-2xx replies, so the next
                    // accepted fix can be sent.
                    enviando = false;
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException e) {
            // Executor ja encerrado.
            enviando = false;
        }
    }

    // --- notificacao / canal / wakelock ---

    private void criarCanal() {
        // Channels exist only from Android O; on older versions the builder ignores the channel
        // id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Low importance and no sound keep the permanent notification silent.
        NotificationChannel canal = new NotificationChannel(
            CANAL, "Rastreamento da rota", NotificationManager.IMPORTANCE_LOW);
        canal.setDescription("Mostra que o app esta enviando a localizacao durante a entrega.");
        canal.setShowBadge(false);
        canal.setSound(null, null);
        nm.createNotificationChannel(canal);
    }

    private void iniciarForeground(String texto) {
        int tipo = 0;
        // The location type is declared only from Android Q; below that the type argument is 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tipo = ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
        }
        ServiceCompat.startForeground(this, NOTIF_ID, notificacao(texto), tipo);
    }

    private Notification notificacao(String texto) {
        Intent abrir = new Intent(this, MainActivity.class);
        // Tapping the notification reuses a running MainActivity instead of stacking a new copy.
        abrir.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        flags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getActivity(this, 0, abrir, flags);
        // FOREGROUND_SERVICE_IMMEDIATE shows the notification at once instead of letting the
        // system defer it, and alert-once keeps the frequent text changes quiet.
        return new NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(R.drawable.ic_stat_ita_motorista)
            .setContentTitle("Ita Motorista")
            .setContentText(texto)
            .setContentIntent(pi)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build();
    }

    private void atualizarNotificacao(String texto) {
        // Nao martela o NotificationManager; throttle de uma atualizacao a
        // cada 5s para nao gerar ruido visual quando a coleta e agressiva.
        long agora = System.currentTimeMillis();
        // Example: calls 3 s after an update are dropped; the first call 5 s or more later is
        // shown.
        if (agora - ultimaNotificacaoMs < 5_000) return;
        ultimaNotificacaoMs = agora;
        notificarAgora(texto);
    }

    /**
     * Skips the throttle, so error and stop messages always replace the current text.
     */
    private void notificarAgora(String texto) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(NOTIF_ID, notificacao(texto));
    }

    private void adquirirWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm == null) return;
        // PARTIAL_WAKE_LOCK apenas: a CPU precisa estar acordada para o GPS
        // entregar a leitura, mas a tela continua livre para apagar.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ItaMotorista::Rastreio");
        // Not reference counted, so one release frees it no matter how many acquires happened.
        wakeLock.setReferenceCounted(false);
        // Acquired without a timeout; only pararTudo releases it.
        wakeLock.acquire();
    }

    /**
     * Can run more than once, for example from an error path and then from onDestroy; each step
     * checks for null first, so repeated calls do nothing extra.
     */
    private void pararTudo() {
        ativo = false;
        if (fused != null && callback != null) {
            try { fused.removeLocationUpdates(callback); } catch (Exception ignored) {}
        }
        // Cleared even if the removal threw, so onStartCommand would build a fresh collection and
        // pending reconfiguration listeners stop.
        fused = null;
        callback = null;
        if (wakeLock != null) {
            try {
                if (wakeLock.isHeld()) wakeLock.release();
            } catch (Exception ignored) {}
            wakeLock = null;
        }
    }

    @Override
    public void onDestroy() {
        pararTudo();
        if (executor != null) {
            // shutdownNow interrupts an upload in progress and drops any queued one.
            executor.shutdownNow();
            executor = null;
        }
        // Leaves foreground state and removes the ongoing notification together.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    /**
     * Started-only service: binding returns no interface.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }
}
