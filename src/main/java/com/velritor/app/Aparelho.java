package com.velritor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Identificação deste aparelho e controle das notas já impressas nele.
 */
public final class Aparelho {
  private static final String PREFS = "nippyai_aparelho";
  public static final String COOKIE = "nippy_aparelho";

  private Aparelho() {}

  /**
   * All device state (key, login flag, printed-note stamps) shares this one private preferences
   * file.
   */
  private static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** Chave deste aparelho nesta loja ("" até se registrar). É o que vai no cookie. */
  public static String chave(Context c) {
    return prefs(c).getString("chave", "");
  }

  public static void guardarChave(Context c, String chave) {
    // A null key is stored as "", so chave() never returns null.
    prefs(c).edit().putString("chave", chave == null ? "" : chave).apply();
  }

  /** Já registrou este aparelho usando uma conta de loja (agente). */
  public static boolean logado(Context c) {
    return prefs(c).getBoolean("logado", false);
  }

  public static void marcarLogado(Context c) {
    prefs(c).edit().putBoolean("logado", true).apply();
  }

  /**
   * Injeta o cookie "nippy_aparelho" no domínio para que as rotas sejam
   * atribuídas a este aparelho.
   */
  public static void gravarCookie(String baseUrl, String chave) {
    // Without a key there is no cookie to set; an empty value would attribute routes to nobody.
    if (chave == null || chave.length() == 0) return;
    try {
      CookieManager cm = CookieManager.getInstance();
      // Max-Age 63072000 s is 730 days (63072000 / 86400), about two years.
      cm.setCookie(baseUrl, COOKIE + "=" + chave + "; Path=/; Max-Age=63072000; Secure; HttpOnly");
      // Flushes so the cookie survives the process being killed right after registering.
      cm.flush();
    } catch (Exception ignored) {}
  }

  /**
   * Registra o aparelho na loja logada. Grava a chave de retorno e o cookie.
   */
  public static String registrar(Context c, String baseUrl, String cookieHeader) {
    HttpURLConnection conn = null;
    try {
      String deviceId = ImpressoraBluetooth.idDoAparelho(c);
      JSONObject body = new JSONObject()
          .put("device_id", deviceId)
          .put("platform", "android")
          .put("device_name", Build.MANUFACTURER + " " + Build.MODEL);
      URL u = new URL(baseUrl + "/api/aparelho/registrar");
      conn = (HttpURLConnection) u.openConnection();
      conn.setRequestMethod("POST");
      conn.setConnectTimeout(10000);
      conn.setReadTimeout(15000);
      conn.setDoOutput(true);
      conn.setRequestProperty("Cookie", cookieHeader);
      conn.setRequestProperty("Accept", "application/json");
      conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      OutputStream os = conn.getOutputStream();
      os.write(body.toString().getBytes("UTF-8"));
      os.close();
      // Any non-200 status counts as failure and returns "" without touching the stored key.
      if (conn.getResponseCode() != 200) { conn.disconnect(); return ""; }
      JSONObject resp = new JSONObject(lerTudo(conn.getInputStream()));
      String chave = resp.optString("token", "");
      // Only a non-empty token replaces the saved key and cookie, so a failed call keeps the
      // previous registration.
      if (chave.length() > 0) {
        guardarChave(c, chave);
        gravarCookie(baseUrl, chave);
      }
      return chave;
    } catch (Exception e) {
      if (conn != null) conn.disconnect();
      return "";
    }
  }

  /**
   * Reads the stream to the end as UTF-8 and closes it.
   */
  static String lerTudo(InputStream in) throws Exception {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int len;
    while ((len = in.read(buf)) != -1) bos.write(buf, 0, len);
    in.close();
    return bos.toString("UTF-8");
  }

  /** Retorna true se esta nota já foi impressa neste aparelho. */
  public static synchronized boolean jaSaiu(Context c, long pedidoId) {
    // A note counts as printed while its timestamp key exists; it stops counting once pruned after
    // two days.
    return prefs(c).getLong("nota_" + pedidoId, 0) > 0;
  }

  /**
   * Synchronized with jaSaiu so check-then-mark from several threads cannot print one note twice
   * in this process.
   */
  public static synchronized void marcarImpressa(Context c, long pedidoId) {
    SharedPreferences p = prefs(c);
    SharedPreferences.Editor ed = p.edit();
    ed.putLong("nota_" + pedidoId, System.currentTimeMillis());
    // Poda registros com mais de 2 dias para a lista não crescer para sempre.
    long corte = System.currentTimeMillis() - 2L * 24 * 3600 * 1000;
    // getAll() reflects the state before this edit, so the note just stamped is never pruned here.
    for (String k : p.getAll().keySet()) {
      if (k.startsWith("nota_") && p.getLong(k, 0) < corte) ed.remove(k);
    }
    ed.apply();
  }
}
