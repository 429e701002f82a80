package com.velritor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import com.velritor.stubs.CentralFalsa;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PedidosServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final CentralFalsa central = new CentralFalsa();

  public PedidosServiceTest() throws Exception {}

  @After
  public void fechar() {
    central.close();
  }

  static void esperar(BooleanSupplier condicao) throws InterruptedException {
    for (int i = 0; i < 200 && !condicao.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(condicao.getAsBoolean());
  }

  private void entrar(String sessao) {
    CookieManager.getInstance().setCookie(central.url(), "velritor_session=" + sessao);
  }

  private void iniciar() {
    Robolectric.buildService(PedidosService.class,
        new Intent(app, PedidosService.class).putExtra("base_url", central.url())).create().startCommand(0, 1);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Os próximos ciclos do serviço. */
  private void depoisDe(int segundos) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos));
  }

  private Notification notificacao(int id) {
    return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
  }

  private String texto(int id, String campo) {
    Notification n = notificacao(id);
    return n == null ? null : String.valueOf(n.extras.getCharSequence(campo));
  }

  private void esperarFixa(String campo, String valor) throws InterruptedException {
    esperar(() -> valor.equals(texto(1001, campo)));
  }

  @Test
  public void semLoginPedeParaEntrar() throws Exception {
    iniciar();
    esperarFixa(Notification.EXTRA_TITLE, "Entre na sua conta");
  }

  @Test
  public void sessaoDesconhecidaExpirou() throws Exception {
    entrar("outra");
    iniciar();
    esperarFixa(Notification.EXTRA_TITLE, "Sessão expirada");
  }

  @Test
  public void avisaPedidoNovoEReclamacaoNova() throws Exception {
    String sessao = central.novaConta(false, "centro");
    central.novoPedido(sessao, 5, "João", 10, "Centro");
    central.novaReclamacao(sessao, 1, "Atraso antigo", "Antes da instalação");
    entrar(sessao);
    iniciar();
    // A primeira leitura só registra.
    esperarFixa(Notification.EXTRA_TITLE, "1 pedido esperando");
    assertNull(notificacao(1002));
    assertNull(notificacao(1003));

    central.novoPedido(sessao, 6, "Ana", 42.5, "Centro");
    central.novaReclamacao(sessao, 2, "Pedido atrasado", "A Ana reclamou.");
    depoisDe(15);
    esperarFixa(Notification.EXTRA_TITLE, "2 pedidos esperando");
    esperar(() -> notificacao(1002) != null && notificacao(1003) != null);
    assertEquals("Ana", texto(1002, Notification.EXTRA_TITLE));
    assertEquals("R$ 42,50 · Centro", texto(1002, Notification.EXTRA_TEXT));
    assertEquals("A Ana reclamou.", texto(1003, Notification.EXTRA_TEXT));
  }

  @Test
  public void imprimeAFilaDaLojaNaImpressoraEscolhida() throws Exception {
    BluetoothDevice termica = ImpressoraBluetoothTest.parear("Termica");
    ImpressoraBluetooth.escolher(app, "Termica", ImpressoraBluetoothTest.ENDERECO);
    String sessao = central.novaConta(false, "centro");
    central.novoTrabalho("centro", 1, "oi", "");
    central.novoTrabalho("centro", 2, "outra", "Cozinha");
    central.novoTrabalho("centro", 3, "de novo", "Termica");
    Aparelho.marcarImpressa(app, 3);
    entrar(sessao);
    iniciar();
    esperar(() -> central.resultados.size() == 3);

    JSONObject ping = central.pings.get(0);
    assertEquals("centro", ping.getString("loja"));
    assertEquals(ImpressoraBluetoothTest.ENDERECO, ping.getJSONArray("printer_drivers").getJSONObject(0).getString("port"));
    assertTrue(central.resultados.get(1L).getBoolean("ok"));
    assertEquals("A impressora Cozinha não está pareada neste celular.", central.resultados.get(2L).getString("error"));
    assertTrue(central.resultados.get(3L).getBoolean("ok"));
    assertArrayEquals(ImpressoraBluetoothTest.CUPOM, ImpressoraBluetoothTest.impressoNoBluetooth(termica));
  }

  @Test
  public void contasSemFilaMostramOMotivo() throws Exception {
    ImpressoraBluetooth.escolher(app, "Rede", "127.0.0.1:1");
    entrar(central.novaConta(true));
    iniciar();
    esperarFixa(Notification.EXTRA_TEXT, "Conta Superadmin não imprime pedidos. Entre com a conta da loja.");

    entrar(central.novaConta(false));
    depoisDe(5);
    esperarFixa(Notification.EXTRA_TEXT, "Esta conta não tem acesso aos pedidos de nenhuma loja.");
  }

  @Test
  public void chaveRecusadaEApagada() throws Exception {
    ImpressoraBluetooth.escolher(app, "Rede", "127.0.0.1:1");
    Aparelho.guardarChave(app, "desconhecida");
    iniciar();
    esperar(() -> Aparelho.chave(app).isEmpty());
  }
}
