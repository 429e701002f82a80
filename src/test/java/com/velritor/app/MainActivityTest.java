package com.velritor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.velritor.stubs.CentralFalsa;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void abreAUrlBaseEIniciaOServico() {
    Intent it = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
        .putExtra("base_url", "http://127.0.0.1:8080//");
    MainActivity a = Robolectric.buildActivity(MainActivity.class, it).setup().get();
    WebView web = (WebView) shadowOf(a).getContentView();
    assertEquals("http://127.0.0.1:8080", shadowOf(web).getLastLoadedUrl());
    Intent servico = shadowOf(a).getNextStartedService();
    assertEquals(PedidosService.class.getName(), servico.getComponent().getClassName());
    assertEquals("http://127.0.0.1:8080", servico.getStringExtra("base_url"));
  }

  @Test
  public void registraOAparelhoDepoisDoLogin() throws Exception {
    try (CentralFalsa central = new CentralFalsa()) {
      String sessao = central.novaConta(false, "centro");
      CookieManager.getInstance().setCookie(central.url(), "velritor_session=" + sessao);
      MainActivity a = Robolectric.buildActivity(MainActivity.class,
          new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("base_url", central.url()))
          .setup().get();
      WebView web = (WebView) shadowOf(a).getContentView();
      shadowOf(web).getWebViewClient().onPageFinished(web, central.url());
      PedidosServiceTest.esperar(() -> Aparelho.chave(a).length() > 0);
      String chave = Aparelho.chave(a);
      assertEquals(sessao, central.sessaoDaChave(chave));
      // O cookie do aparelho é Secure: só sai para https.
      assertTrue(CookieManager.getInstance().getCookie(central.url().replace("http:", "https:"))
          .contains(Aparelho.COOKIE + "=" + chave));
    }
  }
}
