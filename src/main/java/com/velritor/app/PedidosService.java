/*
 * Runs a foreground service that polls the server on two independent timers posted to the main
 * looper. One timer checks for new orders and delay complaints and raises alerts. The other
 * fetches each store's print queue, sends the receipts to the chosen printer and reports every
 * result back. Each tick hands its network work to a new thread, and an atomic flag keeps rounds
 * from overlapping. Requests carry the WebView's session cookie for the base URL, plus a
 * device-key header when one is stored. Both timers write their status into one pinned
 * notification, which is redrawn only when its text changes.
 */
package com.velritor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mantém o NippyAI aberto para a loja nesta origem.
 *
 * Tem dois trabalhos, em linhas de tempo separadas:
 *   - a cada 15 s, consulta /api/app/novidades e avisa pedido novo;
 *   - a cada 5 s, busca a fila de impressão e manda o cupom para a
 *     impressora térmica escolhida.
 * Roda como foreground service (notificação fixa).
 *
 * Usa o cookie de sessão que a WebView guardou (mesma origem). Sem login,
 * fica só mostrando a notificação pedindo para entrar.
 */
public class PedidosService extends Service {

    public static final String CANAL_ATIVO = "velritor_ativo";
    /**
     * Android keeps a channel's sound, vibration and importance per id once the channel is
     * created, so later edits to those settings in criarCanais do not reach devices that already
     * have this id.
     */
    public static final String CANAL_PEDIDO = "nippyai_pedido_v2";
    /**
     * The pinned notification always reuses its id, so each notify replaces it in place. Orders
     * and complaints have separate ids, so a complaint alert never replaces an order alert.
     */
    private static final int ID_FIXA = 1001;
    private static final int ID_PEDIDO = 1002;
    private static final int ID_RECLAMACAO = 1003;
    /**
     * Both periods count from when the runnable runs, not from when its background thread
     * finishes.
     */
    private static final long INTERVALO_MS = 15_000;
    private static final long INTERVALO_IMPRESSAO_MS = 5_000;
    /**
     * Preference keys for the last order id seen (int) and the last complaint mark (long). A
     * missing value is read as -1, which means no baseline yet.
     */
    private static final String PREFS = "velritor_pedidos";
    private static final String CHAVE_ULTIMO = "ultimo_pedido_id";
    private static final String CHAVE_RECLAMACAO = "ultima_reclamacao";
    
    // Canal antigo, apagado ao criar os canais; ninguém mais o usa.
    private static final String CANAL_PEDIDO_ANTIGO = "velritor_pedido";

    /**
     * The handler only schedules. The runnables start their own threads, so network and printer
     * work stays off the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each flag is set by compareAndSet before a thread starts and cleared in its finally block.
     * At most one order query and one print round are in flight, and a tick that finds its flag
     * set is skipped.
     */
    private final AtomicBoolean imprimindo = new AtomicBoolean(false);
    private final AtomicBoolean consultando = new AtomicBoolean(false);
    private boolean rodando = false;
    private String baseUrl = "";

    // Cache das lojas que este aparelho pode imprimir, descobertas com a
    // sessão atual.
    private java.util.List<String> lojas = new java.util.ArrayList<>();
    /**
     * Time of the last store discovery; the list is refreshed after 300000 ms (5 minutes).
     * cookieDasLojas holds the cookie the list was found with.
     */
    private long lojasEm = 0;
    private String cookieDasLojas = "";
    /**
     * ultimoErro holds the last failure on the default printer. It goes out as last_error in the
     * next ping and is cleared only after that ping succeeds.
     */
    private int impressasNaSessao = 0;
    private String ultimoErro = "";

    /**
     * These start equal to the idle texts that consultar produces, so the first idle reply does
     * not trigger a redraw.
     */
    private String tituloPedidos = "Recebendo pedidos";
    private String corpoPedidos = "O NippyAI avisa quando chegar pedido novo.";
    /**
     * Empty means there is no print status yet, and the pinned notification then shows the order
     * text.
     */
    private String estadoImpressao = "";

    @Override
    public void onCreate() {
        super.onCreate();
        // The channels must exist before startForeground, because on Android 8+ a foreground
        // notification posted to a missing channel is rejected.
        criarCanais();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getStringExtra("base_url") != null) {
            baseUrl = intent.getStringExtra("base_url").replaceAll("/+$", "");
        }
        if (baseUrl.length() == 0) {
            baseUrl = AgentConfig.load(this).optString("central_url", "https://central.example")
                    .replaceAll("/+$", "");
        }
        try {
            // On Android 10+ the three-argument form declares the service types computed by
            // tipoDoServico.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(ID_FIXA, notificacaoFixa(), tipoDoServico());
            } else {
                startForeground(ID_FIXA, notificacaoFixa());
            }
        } catch (Exception e) {
            // Se o tipo pedido for negado, tenta de novo só com dataSync.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(ID_FIXA, notificacaoFixa(),
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                } else {
                    startForeground(ID_FIXA, notificacaoFixa());
                }
            } catch (Exception ignored) {
                // Sem notificação fixa: o serviço segue sem derrubar o app.
            }
        }
        // onStartCommand can run many times. The flag makes sure the two loops are posted only
        // once per service instance.
        if (!rodando) {
            rodando = true;
            handler.post(ciclo);
            handler.post(cicloImpressao);
        }
        // START_STICKY: se o Android matar o serviço, ele volta sozinho.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private int tipoDoServico() {
        // The base type is specialUse on Android 14+ and dataSync below it. The Bluetooth type is
        // ORed in, so the service then declares both.
        int tipo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
        // Bluetooth só entra quando existe impressora Bluetooth escolhida E a
        // permissão foi dada.
        return ImpressoraBluetooth.escolhida(this) && !ImpressoraBluetooth.deRede(this)
                && ImpressoraBluetooth.temPermissao(this)
                ? tipo | ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE : tipo;
    }

    @Override
    public void onTimeout(int startId) {
        // Both overloads run when the system reports that the foreground-service time limit was
        // reached. Stopping leads to onDestroy, which cancels the loops.
        stopSelf();
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Clearing the flag first stops a runnable that is already running from posting itself
        // again. removeCallbacks drops the pending posts, but threads already started still
        // finish.
        rodando = false;
        handler.removeCallbacks(ciclo);
        handler.removeCallbacks(cicloImpressao);
        super.onDestroy();
    }

    private final Runnable ciclo = new Runnable() {
        @Override
        public void run() {
            // The skip applies only to the work. The runnable still reposts itself every 15 s
            // while rodando is set.
            if (consultando.compareAndSet(false, true)) {
                new Thread(() -> {
                    try { consultar(); } catch (Exception ignored) {
                        // sem rede ou sessão expirada: tenta de novo no próximo ciclo
                    } finally {
                        consultando.set(false);
                    }
                }).start();
            }
            if (rodando) handler.postDelayed(this, INTERVALO_MS);
        }
    };

    private final Runnable cicloImpressao = new Runnable() {
        @Override
        public void run() {
            // Print work runs only while a printer is chosen. Any exception becomes the status
            // line, and "sem conexão" is used when the exception has no message.
            if (ImpressoraBluetooth.escolhida(PedidosService.this)
                    && imprimindo.compareAndSet(false, true)) {
                new Thread(() -> {
                    try {
                        filaDeImpressao();
                    } catch (Exception e) {
                        mudarEstadoImpressao("Fila de impressão: "
                                + (e.getMessage() == null ? "sem conexão" : e.getMessage()));
                    } finally {
                        imprimindo.set(false);
                    }
                }).start();
            }
            if (rodando) handler.postDelayed(this, INTERVALO_IMPRESSAO_MS);
        }
    };

    // ----- cookie de sessão -----

    private String cookie() {
        // Returns an empty string, never null, for no base URL, a CookieManager failure or no
        // cookie. Callers can use contains and equals directly.
        if (baseUrl == null || baseUrl.length() == 0) return "";
        String cookieSalvo;
        try {
            cookieSalvo = CookieManager.getInstance().getCookie(baseUrl);
        } catch (Exception e) {
            return "";
        }
        return cookieSalvo == null ? "" : cookieSalvo;
    }

    private boolean temLogin(String cookieSalvo) {
        // A stored device key alone counts as logged in, because abrir sends it as a header even
        // when there is no session cookie.
        return cookieSalvo.contains("velritor_session=") || Aparelho.chave(this).length() > 0;
    }

    private void consultar() throws Exception {
        if (baseUrl == null || baseUrl.length() == 0) return;
        String ck = cookie();
        if (!temLogin(ck)) {
            atualizarFixa("Entre na sua conta", "Abra o NippyAI e faça login para receber avisos.");
            return;
        }
        Aparelho.marcarLogado(this);

        HttpURLConnection conn = abrir("GET", baseUrl + "/api/app/novidades", ck);
        int code = conn.getResponseCode();
        // A 401 only changes the pinned text. Any other non-2xx reply is dropped quietly and
        // retried on the next cycle.
        if (code == 401) {
            conn.disconnect();
            atualizarFixa("Sessão expirada", "Abra o NippyAI e entre de novo para voltar a receber avisos.");
            return;
        }
        if (code < 200 || code >= 300) { conn.disconnect(); return; }

        JSONObject json = new JSONObject(Aparelho.lerTudo(conn.getInputStream()));
        if (!json.optBoolean("ok", false)) return;

        // Missing fields read as 0, which shows the idle text and never exceeds a stored order id.
        int esperando = json.optInt("pedidos_esperando", 0);
        int ultimoId = json.optInt("ultimo_pedido_id", 0);

        // Notificação fixa reflete a fila atual.
        atualizarFixa(esperando > 0
                        ? (esperando == 1 ? "1 pedido esperando" : esperando + " pedidos esperando")
                        : "Recebendo pedidos",
                esperando > 0 ? "Toque para abrir a fila." : "O NippyAI avisa quando chegar pedido novo.");

        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);

        // Reclamação de atraso: notificação própria, separada da de pedido.
        JSONObject reclamacao = json.optJSONObject("reclamacao");
        long marcaReclamacao = reclamacao != null ? reclamacao.optLong("marca", 0) : 0;
        long ultimaReclamacao = prefs.getLong(CHAVE_RECLAMACAO, -1);
        // The first reading only stores the current mark (0 when no complaint is present). After
        // that, an alert fires only when the mark grows: stored 10 and server 12 alert once and
        // store 12, and a later 12 stays silent.
        if (ultimaReclamacao < 0) {
            prefs.edit().putLong(CHAVE_RECLAMACAO, marcaReclamacao).apply();
        } else if (reclamacao != null && marcaReclamacao > ultimaReclamacao) {
            avisar(ID_RECLAMACAO, reclamacao.optString("titulo", "Pedido atrasado"),
                    reclamacao.optString("corpo", "Um cliente reclamou da demora."), true);
            prefs.edit().putLong(CHAVE_RECLAMACAO, marcaReclamacao).apply();
        }

        int ultimoConhecido = prefs.getInt(CHAVE_ULTIMO, -1);
        // -1 means no id is stored; the first successful read only records the server's id, so
        // orders from before the first read never ring.
        if (ultimoConhecido < 0) {
            // Primeira leitura: só registra, não avisa do passado.
            prefs.edit().putInt(CHAVE_ULTIMO, ultimoId).apply();
            return;
        }
        // Stored 40 and server 43 give one alert, for the latest order only, and 43 is stored.
        // Each new alert replaces the previous one because they share an id.
        if (ultimoId > ultimoConhecido) {
            // Chegou pedido novo.
            JSONObject ultimo = json.optJSONObject("ultimo");
            String titulo = "Pedido novo";
            String corpo = "Toque para abrir a fila.";
            if (ultimo != null) {
                String cliente = ultimo.optString("titulo", "");
                double total = ultimo.optDouble("total", 0);
                String loja = ultimo.optString("loja", "");
                titulo = cliente.length() > 0 ? cliente : "Pedido novo";
                // For example, total 59.9 with store "Centro" gives "R$ 59,90 · Centro". The
                // replace handles locales that format with a dot. A total of 0 gives "Pedido
                // novo".
                corpo = (total > 0 ? "R$ " + String.format(java.util.Locale.getDefault(), "%.2f", total).replace('.', ',') : "Pedido novo")
                        + (loja.length() > 0 ? " · " + loja : "");
            }
            avisar(ID_PEDIDO, titulo, corpo, true);
            prefs.edit().putInt(CHAVE_ULTIMO, ultimoId).apply();
        }
    }

    // ----- impressão direta -----

    /**
     * Descobre as lojas da conta e imprime a fila de cada uma.
     */
    private void filaDeImpressao() throws Exception {
        String ck = cookie();
        if (!temLogin(ck)) {
            mudarEstadoImpressao("Entre na sua conta para imprimir os pedidos.");
            return;
        }
        // O cookie é a identidade: se mudou (outra conta), redescobre as lojas.
        if (!ck.equals(cookieDasLojas)) {
            cookieDasLojas = ck;
            lojas = new java.util.ArrayList<>();
        }
        // An empty list is rediscovered on every round, and a full one every 5 minutes. When
        // discovery returns false, the round ends.
        if (lojas.isEmpty() || System.currentTimeMillis() - lojasEm > 300_000) {
            if (!descobrirLojas(ck)) return;
        }
        // An exception from one store's queue leaves this loop, so the stores after it wait until
        // the next round.
        for (String slug : new java.util.ArrayList<>(lojas)) {
            filaDaLoja(slug, ck);
        }
    }

    /**
     * Envia o ping do aparelho e imprime os trabalhos pendentes da loja.
     */
    private void filaDaLoja(String slug, String ck) throws Exception {
        // The slug is URL-encoded, so a slug with spaces or slashes stays one path segment.
        String base = baseUrl + "/api/loja/" + java.net.URLEncoder.encode(slug, "UTF-8") + "/agent";
        String aparelho = ImpressoraBluetooth.idDoAparelho(this);
        String impressora = ImpressoraBluetooth.nome(this);
        String impressoraPadrao = ImpressoraBluetooth.endereco(this);
        // Every paired device is reported, and is_default marks the one whose address matches the
        // chosen printer.
        JSONArray drivers = new JSONArray();
        for (ImpressoraBluetooth.Pareada pareada : ImpressoraBluetooth.pareadas(this)) {
            drivers.put(new JSONObject()
                    .put("name", pareada.nome)
                    .put("driver", "Bluetooth")
                    .put("port", pareada.endereco)
                    .put("is_default", pareada.endereco.equals(impressoraPadrao)));
        }
        JSONObject ping = new JSONObject()
                .put("device_id", aparelho)
                .put("device_name", Build.MANUFACTURER + " " + Build.MODEL)
                .put("platform", "android")
                .put("version", versaoDoApp())
                .put("printer_name", impressora)
                .put("selected_printer_name", impressora)
                .put("selected_printer_driver", ImpressoraBluetooth.deRede(this) ? "Rede" : "Bluetooth")
                .put("selected_printer_port", impressoraPadrao)
                .put("printer_status", ImpressoraBluetooth.deRede(this)
                        ? "impressora de rede"
                        : ImpressoraBluetooth.bluetoothLigado() ? "Bluetooth ligado" : "Bluetooth desligado")
                .put("last_error", ultimoErro)
                .put("printer_drivers", drivers);
        // The ping has to succeed before the jobs are fetched. If it throws, ultimoErro is kept
        // and sent again in the next round's ping.
        requisicao("POST", base + "/ping", ck, ping.toString());
        ultimoErro = "";

        // Up to 5 jobs are fetched per round, filtered by this device's id.
        JSONObject fila = new JSONObject(requisicao("GET",
                base + "/print-jobs?limit=5&device_id=" + java.net.URLEncoder.encode(aparelho, "UTF-8"), ck, null));
        JSONArray trabalhos = fila.optJSONArray("jobs");
        if (trabalhos == null || trabalhos.length() == 0) {
            // For example, "Impressora: X — aguardando pedidos (3 impressas)" once three receipts
            // have printed in this service instance.
            mudarEstadoImpressao("Impressora: " + impressora + " — aguardando pedidos"
                    + (impressasNaSessao > 0 ? " (" + impressasNaSessao + " impressas)" : ""));
            return;
        }
        // Um pedido pode falhar por não estar pareado; isso não deve impedir o
        // restante da fila. A mesma falha de endereço não é repetida.
        java.util.Map<String, String> falhasPorEndereco = new java.util.HashMap<>();
        for (int i = 0; i < trabalhos.length(); i++) {
            JSONObject trabalho = trabalhos.getJSONObject(i);
            long id = trabalho.optLong("id", 0);
            String texto = trabalho.optString("content", "");
            // A job with no id or no content is skipped without any result being posted.
            if (id == 0 || texto.length() == 0) continue;
            JSONObject resultado = new JSONObject();
            if (Aparelho.jaSaiu(this, id)) {
                // Resultado anterior perdido: a marca local impede cupom duplicado.
                resultado.put("ok", true);
            } else {
                // A blank printer name, or one equal to the selected printer ignoring case, prints
                // on the default address. Any other name is looked up among the paired devices.
                String impressoraDoTrabalho = trabalho.optString("printer", "").trim();
                String enderecoTrabalho = impressoraPadrao;
                String nomeTrabalho = impressora;
                if (impressoraDoTrabalho.length() > 0
                        && !impressoraDoTrabalho.equalsIgnoreCase(impressora)) {
                    ImpressoraBluetooth.Pareada alvo =
                            ImpressoraBluetooth.pareadaPeloNome(this, impressoraDoTrabalho);
                    // An unknown printer gets its result posted here. continue then skips the
                    // shared result post at the end of the loop.
                    if (alvo == null) {
                        String erro = "A impressora " + impressoraDoTrabalho + " não está pareada neste celular.";
                        resultado.put("ok", false).put("error", erro);
                        try {
                            requisicao("POST", base + "/print-jobs/" + id + "/result", ck,
                                    resultado.toString());
                        } catch (Exception ignored) {}
                        continue;
                    }
                    enderecoTrabalho = alvo.endereco;
                    nomeTrabalho = alvo.nome;
                }
                // The map lives only for this call. If jobs A, B and C target the same offline
                // printer, only A is attempted and B and C are sent A's error. The next round
                // tries again.
                String falhaAnterior = falhasPorEndereco.get(enderecoTrabalho);
                if (falhaAnterior != null) {
                    resultado.put("ok", false).put("error", falhaAnterior);
                    try {
                        requisicao("POST", base + "/print-jobs/" + id + "/result", ck,
                                resultado.toString());
                    } catch (Exception ignored) {}
                    continue;
                }
                try {
                    mudarEstadoImpressao("Imprimindo pedido...");
                    ImpressoraBluetooth.imprimirEm(this, texto, enderecoTrabalho, nomeTrabalho);
                    // The local mark is written before the result is sent. If that post fails and
                    // the server returns the job again, jaSaiu acknowledges it without a second
                    // print.
                    Aparelho.marcarImpressa(this, id);
                    impressasNaSessao++;
                    resultado.put("ok", true);
                    mudarEstadoImpressao("Pedido impresso (" + impressasNaSessao + " nesta sessão)");
                } catch (Exception e) {
                    String erro = e.getMessage() == null ? "falha ao imprimir" : e.getMessage();
                    falhasPorEndereco.put(enderecoTrabalho, erro);
                    // Only failures on the default printer go into last_error. Failures on other
                    // printers are reported only per job.
                    if (enderecoTrabalho.equals(impressoraPadrao)) ultimoErro = erro;
                    resultado.put("ok", false).put("error", erro);
                    mudarEstadoImpressao("Falha ao imprimir: " + erro);
                }
            }
            try {
                // A failed post leaves the job pending on the server, so it comes back in a later
                // round.
                requisicao("POST", base + "/print-jobs/" + id + "/result", ck, resultado.toString());
            } catch (Exception ignored) {
                // falha ao enviar o resultado é ignorada
            }
        }
    }

    /**
     * Pergunta ao servidor as lojas que esta conta acessa; sem nenhuma,
     * não há fila para imprimir.
     */
    private boolean descobrirLojas(String ck) throws Exception {
        JSONObject resposta;
        try {
            resposta = new JSONObject(requisicao("GET", baseUrl + "/api/minhas-lojas", ck, null));
        } catch (Exception e) {
            // The key is cleared only when it was the sole credential (no session cookie).
            // temLogin then fails on the next round. The match relies on the 401 message from
            // requisicao, and String.valueOf turns a null message into "null".
            if (String.valueOf(e.getMessage()).contains("sessão expirada")
                    && Aparelho.chave(this).length() > 0
                    && !ck.contains("velritor_session=")) {
                Aparelho.guardarChave(this, "");
            }
            throw e;
        }
        // Returning false leaves lojas as it was, so an empty list is asked for again on the next
        // round.
        if (resposta.optBoolean("is_master", false)) {
            // A conta Superadmin não imprime pedidos.
            mudarEstadoImpressao("Conta Superadmin não imprime pedidos. Entre com a conta da loja.");
            return false;
        }
        JSONArray lojasJson = resposta.optJSONArray("lojas");
        lojas = new java.util.ArrayList<>();
        if (lojasJson != null) {
            for (int i = 0; i < lojasJson.length(); i++) {
                // Entries without a slug are dropped.
                String slug = lojasJson.getJSONObject(i).optString("slug", "");
                if (slug.length() > 0) lojas.add(slug);
            }
        }
        lojasEm = System.currentTimeMillis();
        if (lojas.isEmpty()) {
            mudarEstadoImpressao("Esta conta não tem acesso aos pedidos de nenhuma loja.");
            return false;
        }
        return true;
    }

    private String versaoDoApp() {
        try {
            // Gives the versionName sent in the ping, or an empty string if the package lookup
            // fails.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    // ----- infra -----

    private HttpURLConnection abrir(String metodo, String url, String ck) throws Exception {
        // Returns a connection that has not been sent yet; the caller starts the request with
        // getResponseCode or getOutputStream. Timeouts are 10 s to connect and 15 s to read.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(metodo);
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(15_000);
        if (ck != null && ck.length() > 0) conn.setRequestProperty("Cookie", ck);
        String chave = Aparelho.chave(this);
        if (chave.length() > 0) conn.setRequestProperty("X-NippyAI-Aparelho", chave);
        conn.setRequestProperty("Accept", "application/json");
        return conn;
    }

    /** GET/POST ao servidor; devolve o corpo da resposta. */
    private String requisicao(String metodo, String url, String ck, String corpo) throws Exception {
        HttpURLConnection conn = abrir(metodo, url, ck);
        // Only POST calls pass a body. GET callers pass null, so no output stream is opened for
        // them.
        if (corpo != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            java.io.OutputStream out = conn.getOutputStream();
            out.write(corpo.getBytes("UTF-8"));
            out.close();
        }
        int code = conn.getResponseCode();
        // For codes 400 and up, the error stream can be null and is then read as an empty string.
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        String texto = in == null ? "" : Aparelho.lerTudo(in);
        // descobrirLojas looks for "sessão expirada" in this text, so the wording must keep that
        // phrase.
        if (code == 401) throw new Exception("sessão expirada, entre de novo");
        if (code >= 400) throw new Exception("servidor respondeu " + code);
        return texto;
    }

    /** Som próprio do pedido, empacotado em res/raw. */
    private Uri somDoPedido() {
        // Builds an android.resource URI from the package name and the raw resource id.
        return Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.pedido_novo);
    }

    private void criarCanais() {
        // Below Android 8 there are no channels, and avisar sets sound and vibration on each
        // notification instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel ativo = new NotificationChannel(CANAL_ATIVO, "NippyAI ativo",
                NotificationManager.IMPORTANCE_LOW);
        ativo.setDescription("Mostra que o app está recebendo pedidos.");
        ativo.setShowBadge(false);
        nm.createNotificationChannel(ativo);

        NotificationChannel pedido = new NotificationChannel(CANAL_PEDIDO, "Pedido novo",
                NotificationManager.IMPORTANCE_HIGH);
        pedido.setDescription("Avisa quando entra um pedido novo, com o som do NippyAI.");
        pedido.enableVibration(true);
        pedido.setVibrationPattern(new long[]{0, 400, 200, 400, 200, 600});
        pedido.setSound(somDoPedido(), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        // Do-not-disturb is not bypassed, so order alerts follow the user's DND rules.
        pedido.setBypassDnd(false);
        nm.createNotificationChannel(pedido);
        try {
            // Canal antigo: ninguém mais o usa.
            nm.deleteNotificationChannel(CANAL_PEDIDO_ANTIGO);
        } catch (Exception ignored) {
        }
    }

    /** Abre o app (opcionalmente direto num menu de impressão). */
    private PendingIntent abrirOApp(String acao, int requestCode) {
        // The flags reuse a MainActivity already on top instead of stacking a new one. NEW_TASK
        // lets a service start an activity. Each button uses its own request code and action.
        Intent it = new Intent(this, MainActivity.class);
        if (acao != null) it.setAction(acao);
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(this, requestCode, it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification notificacaoFixa() {
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CANAL_ATIVO)
                : new Notification.Builder(this);
        boolean temImpressora = ImpressoraBluetooth.escolhida(this);
        // The body shows the print status when a printer is chosen and a status exists; otherwise
        // it shows the order text. The title always comes from the order side.
        String resumo = temImpressora && estadoImpressao.length() > 0
                ? estadoImpressao : corpoPedidos;
        b.setContentTitle(tituloPedidos)
                .setContentText(resumo)
                .setSmallIcon(R.drawable.ic_notificacao)
                .setContentIntent(abrirOApp(null, 0))
                .setOngoing(true);
        b.setStyle(new Notification.BigTextStyle().bigText(resumo));
        // Ação para escolher ou trocar a impressora; com impressora, também o teste.
        b.addAction(new Notification.Action.Builder(null,
                temImpressora ? "Trocar impressora" : "Escolher impressora",
                abrirOApp(ACAO_ESCOLHER_IMPRESSORA, 1)).build());
        // The test button appears only when a printer is chosen.
        if (temImpressora) {
            b.addAction(new Notification.Action.Builder(null, "Imprimir teste",
                    abrirOApp(ACAO_IMPRIMIR_TESTE, 2)).build());
        }
        return b.build();
    }

    // Ações que os botões da notificação entregam ao MainActivity.
    public static final String ACAO_ESCOLHER_IMPRESSORA = "com.velritor.app.ESCOLHER_IMPRESSORA";
    public static final String ACAO_IMPRIMIR_TESTE = "com.velritor.app.IMPRIMIR_TESTE";

    private void atualizarFixa(String titulo, String corpo) {
        // Notificação refeita só quando muda, para não pipocar a cada ciclo.
        if (titulo.equals(tituloPedidos) && corpo.equals(corpoPedidos)) return;
        tituloPedidos = titulo;
        corpoPedidos = corpo;
        redesenharFixa();
    }

    private void mudarEstadoImpressao(String estado) {
        // Like atualizarFixa, a repeated status does not redraw the notification.
        if (estado.equals(estadoImpressao)) return;
        estadoImpressao = estado;
        redesenharFixa();
    }

    private void redesenharFixa() {
        // The whole notification is rebuilt from the current fields, so an update from one loop
        // keeps the other loop's text.
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(ID_FIXA, notificacaoFixa());
    }

    /** Notificação de pedido (som + vibração pelo canal), some ao tocar. */
    private void avisar(int id, String titulo, String corpo, boolean insistente) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        Notification.Builder b;
        // On Android 8+ the sound and vibration come from the order channel. Older versions set
        // them on the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = new Notification.Builder(this, CANAL_PEDIDO);
        } else {
            @SuppressWarnings("deprecation")
            Notification.Builder antigo = new Notification.Builder(this)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setSound(somDoPedido())
                    .setVibrate(new long[]{0, 400, 200, 400});
            b = antigo;
        }
        b.setContentTitle(titulo)
                .setContentText(corpo)
                .setSmallIcon(R.drawable.ic_notificacao)
                .setContentIntent(abrirOApp(null, 0))
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_MESSAGE);
        Notification n = b.build();
        // FLAG_INSISTENT repeats the sound until the notification is opened or dismissed. Every
        // caller in this class passes true.
        if (insistente) n.flags |= Notification.FLAG_INSISTENT;
        nm.notify(id, n);
    }
}
