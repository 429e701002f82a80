package com.velritor.app;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Impressora térmica escolhida neste aparelho (Bluetooth pareada ou de rede) e o envio do cupom
 * em ESC/POS.
 */
public final class ImpressoraBluetooth {
  private static final String PREFS = "velritor_impressora";
  /** Perfil serial (SPP) das impressoras Bluetooth. */
  private static final UUID SERIAL = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  private static final int PORTA_PADRAO = 9100;

  private ImpressoraBluetooth() {}

  public static final class Pareada {
    public final String nome;
    public final String endereco;

    Pareada(String nome, String endereco) {
      this.nome = nome;
      this.endereco = endereco;
    }
  }

  private static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** Aparelhos Bluetooth pareados; vazio sem Bluetooth ou sem permissão. */
  public static List<Pareada> pareadas(Context c) {
    List<Pareada> lista = new ArrayList<>();
    BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
    if (bt == null || !temPermissao(c)) return lista;
    for (BluetoothDevice d : bt.getBondedDevices()) {
      String nome = d.getName();
      lista.add(new Pareada(nome == null ? d.getAddress() : nome, d.getAddress()));
    }
    return lista;
  }

  public static Pareada pareadaPeloNome(Context c, String nome) {
    for (Pareada p : pareadas(c)) {
      if (p.nome.equalsIgnoreCase(nome)) return p;
    }
    return null;
  }

  /** Guarda a impressora escolhida: endereço Bluetooth, ou host[:porta] de uma impressora de rede. */
  public static void escolher(Context c, String nome, String endereco) {
    prefs(c).edit().putString("nome", nome).putString("endereco", endereco).apply();
  }

  public static boolean escolhida(Context c) {
    return endereco(c).length() > 0;
  }

  public static String nome(Context c) {
    return prefs(c).getString("nome", "");
  }

  public static String endereco(Context c) {
    return prefs(c).getString("endereco", "");
  }

  public static boolean deRede(Context c) {
    return escolhida(c) && !BluetoothAdapter.checkBluetoothAddress(endereco(c));
  }

  public static boolean temPermissao(Context c) {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
        || c.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
  }

  public static boolean bluetoothLigado() {
    BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
    return bt != null && bt.isEnabled();
  }

  /** Identificador estável deste aparelho, criado na primeira vez. */
  public static synchronized String idDoAparelho(Context c) {
    String id = prefs(c).getString("id", "");
    if (id.length() == 0) {
      id = UUID.randomUUID().toString();
      prefs(c).edit().putString("id", id).commit();
    }
    return id;
  }

  /** Envia o texto em ESC/POS: inicia, imprime, avança o papel e corta. */
  public static void imprimirEm(Context c, String texto, String endereco, String nome) throws Exception {
    if (endereco == null || endereco.length() == 0) throw new Exception("Nenhuma impressora escolhida.");
    ByteArrayOutputStream cupom = new ByteArrayOutputStream();
    cupom.write(new byte[]{0x1B, 0x40}); // ESC @: inicia
    cupom.write(texto.getBytes("ISO-8859-1"));
    cupom.write(new byte[]{0x1B, 0x64, 4, 0x1D, 0x56, 1}); // ESC d 4: avança; GS V 1: corta
    if (BluetoothAdapter.checkBluetoothAddress(endereco)) {
      imprimirBluetooth(c, cupom.toByteArray(), endereco, nome);
    } else {
      imprimirRede(cupom.toByteArray(), endereco);
    }
  }

  private static void imprimirBluetooth(Context c, byte[] cupom, String endereco, String nome) throws Exception {
    BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
    if (bt == null) throw new Exception("Este celular não tem Bluetooth.");
    if (!temPermissao(c)) throw new Exception("Sem permissão para usar o Bluetooth.");
    if (!bt.isEnabled()) throw new Exception("O Bluetooth está desligado.");
    BluetoothSocket s = null;
    try {
      s = bt.getRemoteDevice(endereco).createRfcommSocketToServiceRecord(SERIAL);
      s.connect();
      OutputStream out = s.getOutputStream();
      out.write(cupom);
      out.flush();
    } catch (Exception e) {
      throw new Exception("Não foi possível imprimir na impressora " + nome + " (" + endereco + "): "
          + e.getMessage());
    } finally {
      if (s != null) try { s.close(); } catch (Exception ignored) {}
    }
  }

  private static void imprimirRede(byte[] cupom, String endereco) throws Exception {
    String host = endereco;
    int porta = PORTA_PADRAO;
    int doisPontos = endereco.lastIndexOf(':');
    try {
      if (doisPontos > 0) {
        host = endereco.substring(0, doisPontos);
        porta = Integer.parseInt(endereco.substring(doisPontos + 1));
      }
    } catch (NumberFormatException e) {
      throw new Exception("Endereço da impressora de rede inválido: " + endereco);
    }
    try (Socket s = new Socket()) {
      s.connect(new InetSocketAddress(host, porta), 5000);
      OutputStream out = s.getOutputStream();
      out.write(cupom);
      out.flush();
    } catch (Exception e) {
      throw new Exception("Não foi possível conectar à impressora de rede " + host + ":" + porta + ".");
    }
  }
}
