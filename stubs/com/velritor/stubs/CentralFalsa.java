/*
 * Stand-in for the store's central server, which can't be had here. A small working replacement
 * on 127.0.0.1 with only the routes that the app calls (PedidosService and Aparelho), keeping
 * real state: accounts, stores, orders, complaints, print jobs, device keys, pings and results.
 * Tests and the start feed it through its Java methods and read there what it received.
 */
package com.velritor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.velritor.app.Aparelho;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class CentralFalsa implements AutoCloseable {
  private static final Pattern AGENTE =
      Pattern.compile("/api/loja/([^/]+)/agent/(ping|print-jobs)(?:/(\\d+)/result)?");

  private static final class Conta {
    boolean master;
    final List<String> lojas = new ArrayList<>();
    final List<JSONObject> pedidos = new ArrayList<>();
    JSONObject reclamacao;
  }

  private final HttpServer http;
  private final Map<String, Conta> sessoes = new ConcurrentHashMap<>();
  private final Map<String, Conta> chaves = new ConcurrentHashMap<>();
  private final Map<String, List<JSONObject>> filas = new ConcurrentHashMap<>();
  /** Pings recebidos, cada um com a "loja" da rota. */
  public final List<JSONObject> pings = Collections.synchronizedList(new ArrayList<>());
  /** Resultados recebidos, pelo id do trabalho. */
  public final Map<Long, JSONObject> resultados = new ConcurrentHashMap<>();

  public CentralFalsa() throws Exception {
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    http.createContext("/", t -> {
      try {
        atender(t);
      } catch (Exception e) {
        responder(t, 500, new JSONObject());
      }
    });
    http.start();
  }

  public String url() {
    return "http://127.0.0.1:" + http.getAddress().getPort();
  }

  /** Cria uma conta com as suas lojas e devolve o valor do cookie de sessão dela. */
  public String novaConta(boolean master, String... lojas) {
    Conta c = new Conta();
    c.master = master;
    Collections.addAll(c.lojas, lojas);
    String sessao = UUID.randomUUID().toString();
    sessoes.put(sessao, c);
    return sessao;
  }

  public synchronized void novoPedido(String sessao, long id, String cliente, double total, String loja)
      throws Exception {
    sessoes.get(sessao).pedidos.add(new JSONObject().put("id", id).put("titulo", cliente)
        .put("total", total).put("loja", loja));
  }

  public synchronized void novaReclamacao(String sessao, long marca, String titulo, String corpo)
      throws Exception {
    sessoes.get(sessao).reclamacao = new JSONObject().put("marca", marca).put("titulo", titulo).put("corpo", corpo);
  }

  public synchronized void novoTrabalho(String loja, long id, String conteudo, String impressora)
      throws Exception {
    filas.computeIfAbsent(loja, k -> new ArrayList<>())
        .add(new JSONObject().put("id", id).put("content", conteudo).put("printer", impressora));
  }

  /** A sessão da conta a que esta chave de aparelho pertence, ou null. */
  public String sessaoDaChave(String chave) {
    Conta c = chaves.get(chave);
    for (Map.Entry<String, Conta> e : sessoes.entrySet()) if (e.getValue() == c) return e.getKey();
    return null;
  }

  @Override
  public void close() {
    http.stop(0);
  }

  private static String cookie(HttpExchange t, String nome) {
    String ck = t.getRequestHeaders().getFirst("Cookie");
    if (ck == null) return null;
    for (String parte : ck.split(";")) {
      String[] nv = parte.trim().split("=", 2);
      if (nv.length == 2 && nv[0].equals(nome)) return nv[1];
    }
    return null;
  }

  /** Quem chama: pelo cookie de sessão, senão pela chave do aparelho (cabeçalho ou cookie). */
  private Conta quem(HttpExchange t) {
    String sessao = cookie(t, "velritor_session");
    if (sessao != null && sessoes.containsKey(sessao)) return sessoes.get(sessao);
    String chave = cookie(t, Aparelho.COOKIE);
    for (Map.Entry<String, List<String>> h : t.getRequestHeaders().entrySet()) {
      if (h.getKey().toLowerCase().endsWith("-aparelho")) chave = h.getValue().get(0);
    }
    return chave == null ? null : chaves.get(chave);
  }

  private synchronized void atender(HttpExchange t) throws Exception {
    String caminho = t.getRequestURI().getPath();
    boolean post = "POST".equals(t.getRequestMethod());
    String corpo = new String(t.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    if (post && caminho.equals("/api/aparelho/registrar")) {
      Conta c = sessoes.get(String.valueOf(cookie(t, "velritor_session")));
      if (c == null) { responder(t, 401, new JSONObject()); return; }
      String chave = UUID.randomUUID().toString();
      chaves.put(chave, c);
      responder(t, 200, new JSONObject().put("token", chave));
      return;
    }
    Conta c = quem(t);
    if (c == null) { responder(t, 401, new JSONObject().put("ok", false)); return; }
    if (caminho.equals("/api/app/novidades")) {
      JSONObject ultimo = null;
      for (JSONObject p : c.pedidos) if (ultimo == null || p.getLong("id") > ultimo.getLong("id")) ultimo = p;
      responder(t, 200, new JSONObject().put("ok", true).put("pedidos_esperando", c.pedidos.size())
          .put("ultimo_pedido_id", ultimo == null ? 0 : ultimo.getLong("id"))
          .put("ultimo", ultimo).put("reclamacao", c.reclamacao));
      return;
    }
    if (caminho.equals("/api/minhas-lojas")) {
      JSONArray lojas = new JSONArray();
      for (String slug : c.lojas) lojas.put(new JSONObject().put("slug", slug));
      responder(t, 200, new JSONObject().put("is_master", c.master).put("lojas", lojas));
      return;
    }
    Matcher m = AGENTE.matcher(caminho);
    if (!m.matches()) { responder(t, 404, new JSONObject()); return; }
    String loja = URLDecoder.decode(m.group(1), "UTF-8");
    if (!c.lojas.contains(loja)) { responder(t, 403, new JSONObject()); return; }
    List<JSONObject> fila = filas.computeIfAbsent(loja, k -> new ArrayList<>());
    if (m.group(2).equals("ping")) {
      pings.add(new JSONObject(corpo).put("loja", loja));
    } else if (m.group(3) != null) {
      long id = Long.parseLong(m.group(3));
      JSONObject resultado = new JSONObject(corpo);
      resultados.put(id, resultado);
      if (resultado.optBoolean("ok")) fila.removeIf(j -> j.optLong("id") == id);
    } else {
      String q = t.getRequestURI().getQuery();
      Matcher lim = Pattern.compile("(?:^|&)limit=(\\d+)").matcher(q == null ? "" : q);
      int limite = lim.find() ? Integer.parseInt(lim.group(1)) : fila.size();
      JSONArray jobs = new JSONArray();
      for (int i = 0; i < fila.size() && i < limite; i++) jobs.put(fila.get(i));
      responder(t, 200, new JSONObject().put("jobs", jobs));
      return;
    }
    responder(t, 200, new JSONObject().put("ok", true));
  }

  private static void responder(HttpExchange t, int codigo, JSONObject json) {
    try {
      byte[] b = json.toString().getBytes(StandardCharsets.UTF_8);
      t.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      t.sendResponseHeaders(codigo, b.length);
      t.getResponseBody().write(b);
    } catch (Exception ignored) {
    } finally {
      t.close();
    }
  }
}
