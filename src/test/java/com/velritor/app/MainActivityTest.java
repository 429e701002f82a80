package com.velritor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.velritor.stubs.CentralFalsa;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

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
    assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
        shadowOf(a).getLastRequestedPermission().requestedPermissions);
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
      // O cookie do aparelho é Secure: só sai para https.
      String https = central.url().replace("http:", "https:");
      PedidosServiceTest.esperar(() ->
          String.valueOf(CookieManager.getInstance().getCookie(https)).contains(Aparelho.COOKIE + "="));
      String chave = Aparelho.chave(a);
      assertTrue(CookieManager.getInstance().getCookie(https).contains(Aparelho.COOKIE + "=" + chave));
      assertEquals(sessao, central.sessaoDaChave(chave));
    }
  }

  /** Como PedidosService.abrirOApp monta o intent de cada botão. */
  private static Intent acao(String acao) {
    return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction(acao)
        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  private static void esperarToast(String texto) throws Exception {
    PedidosServiceTest.esperar(() -> {
      shadowOf(Looper.getMainLooper()).idle();
      return texto.equals(ShadowToast.getTextOfLatestToast());
    });
  }

  /** Escolhe a impressora de rede no diálogo, com este endereço. */
  private static void escolherRede(String endereco) {
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    AlertDialog rede = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    ((EditText) shadowOf(rede).getView()).setText(endereco);
    rede.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void escolheAPareadaEImprimeOTeste() throws Exception {
    BluetoothDevice termica = ImpressoraBluetoothTest.parear("Termica");
    ActivityController<MainActivity> c =
        Robolectric.buildActivity(MainActivity.class, acao(PedidosService.ACAO_ESCOLHER_IMPRESSORA)).setup();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    assertEquals(ImpressoraBluetoothTest.ENDERECO, ImpressoraBluetooth.endereco(c.get()));
    assertFalse(ImpressoraBluetooth.deRede(c.get()));

    c.newIntent(acao(PedidosService.ACAO_IMPRIMIR_TESTE));
    esperarToast("Cupom de teste impresso.");
    assertTrue(new String(ImpressoraBluetoothTest.impressoNoBluetooth(termica), "ISO-8859-1")
        .contains("Teste de impressão\nTermica\n"));
  }

  @Test
  public void recusaEnderecoDeRedeVazio() throws Exception {
    MainActivity a = Robolectric.buildActivity(MainActivity.class, acao(PedidosService.ACAO_ESCOLHER_IMPRESSORA))
        .setup().get();
    assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT},
        shadowOf(a).getLastRequestedPermission().requestedPermissions);
    a.onRequestPermissionsResult(1, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
        new int[]{PackageManager.PERMISSION_DENIED});
    escolherRede("  ");
    esperarToast("Informe o endereço da impressora de rede.");
    assertFalse(ImpressoraBluetooth.escolhida(a));
  }

  @Test
  public void testeQueFalhaMostraAMensagem() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    int porta;
    try (java.net.ServerSocket livre = new java.net.ServerSocket(0)) {
      porta = livre.getLocalPort();
    }
    Robolectric.buildActivity(MainActivity.class).setup().newIntent(acao(PedidosService.ACAO_ESCOLHER_IMPRESSORA));
    escolherRede("127.0.0.1:" + porta);
    assertTrue(ImpressoraBluetooth.deRede(RuntimeEnvironment.getApplication()));

    Robolectric.buildActivity(MainActivity.class, acao(PedidosService.ACAO_IMPRIMIR_TESTE)).setup();
    esperarToast("Não foi possível conectar à impressora de rede 127.0.0.1:" + porta + ".");
  }
}
