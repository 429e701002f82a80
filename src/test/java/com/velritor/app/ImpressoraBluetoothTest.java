package com.velritor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class ImpressoraBluetoothTest {
  static final String ENDERECO = "00:11:22:33:44:55";
  static final byte[] CUPOM = {0x1B, 0x40, 'o', 'i', 0x1B, 0x64, 4, 0x1D, 0x56, 1};

  /** Pareia uma impressora Bluetooth no Robolectric, com a permissão dada. */
  static BluetoothDevice parear(String nome) {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
    shadowOf(bt).setEnabled(true);
    BluetoothDevice d = ShadowBluetoothDevice.newInstance(ENDERECO);
    shadowOf(d).setName(nome);
    shadowOf(bt).setBondedDevices(Collections.singleton(d));
    return d;
  }

  /** O que chegou ao socket serial da impressora pareada. */
  static byte[] impressoNoBluetooth(BluetoothDevice d) throws Exception {
    InputStream in = shadowOf(d.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
    return in.readNBytes(in.available());
  }

  @Test
  public void imprimeNaPareadaENaDeRede() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    BluetoothDevice d = parear("Termica");
    ImpressoraBluetooth.imprimirEm(app, "oi", ENDERECO, "Termica");
    assertArrayEquals(CUPOM, impressoNoBluetooth(d));

    try (ServerSocket servidor = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
      ImpressoraBluetooth.imprimirEm(app, "oi", "127.0.0.1:" + servidor.getLocalPort(), "Rede");
      try (Socket s = servidor.accept()) {
        assertArrayEquals(CUPOM, s.getInputStream().readAllBytes());
      }
    }
  }

  @Test
  public void avisaQuandoNaoAlcancaAImpressora() throws Exception {
    int porta;
    try (ServerSocket livre = new ServerSocket(0)) {
      porta = livre.getLocalPort();
    }
    try {
      ImpressoraBluetooth.imprimirEm(RuntimeEnvironment.getApplication(), "oi", "127.0.0.1:" + porta, "Rede");
      fail();
    } catch (Exception e) {
      assertEquals("Não foi possível conectar à impressora de rede 127.0.0.1:" + porta + ".", e.getMessage());
    }
  }
}
