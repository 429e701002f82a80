package com.velritor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.velritor.stubs.CentralFalsa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * O início do app no Robolectric, o seu Android aqui (README): sobe a central falsa com uma conta
 * logada, abre o MainActivity com base_url nela, liga o PedidosService que ele pede e mostra o
 * que o app exibe.
 */
@RunWith(RobolectricTestRunner.class)
public class Iniciar {
  @Test
  public void iniciar() throws Exception {
    try (CentralFalsa central = new CentralFalsa()) {
      String sessao = central.novaConta(false, "centro");
      central.novoPedido(sessao, 1, "Maria", 42.5, "Centro");
      CookieManager.getInstance().setCookie(central.url(), "velritor_session=" + sessao);
      MainActivity a = Robolectric.buildActivity(MainActivity.class,
          new Intent(Intent.ACTION_MAIN).putExtra("base_url", central.url())).setup().get();
      WebView web = (WebView) shadowOf(a).getContentView();
      shadowOf(web).getWebViewClient().onPageFinished(web, central.url());
      Robolectric.buildService(PedidosService.class, shadowOf(a).getNextStartedService()).create().startCommand(0, 1);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(3000);
      Notification fixa = shadowOf(a.getSystemService(NotificationManager.class)).getNotification(1001);
      System.out.println("WebView: " + shadowOf(web).getLastLoadedUrl());
      System.out.println("Notificação: " + fixa.extras.getCharSequence(Notification.EXTRA_TITLE)
          + " — " + fixa.extras.getCharSequence(Notification.EXTRA_TEXT));
      System.out.println("Chave do aparelho: " + Aparelho.chave(a));
    }
  }
}
