/*
 * Stand-in for the device's Android Keystore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" with a KeyStore and an EC KeyPairGenerator that takes KeyGenParameterSpec and
 * makes real JDK EC keys, kept in memory by alias. Only tests register it, through registrar().
 */
package com.velritor.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ChavesDoAparelho extends Provider {
  /**
   * Keys live only in this static map, which registrar() empties, while Android Keystore keeps
   * them across restarts.
   */
  private static final Map<String, KeyPair> CHAVES = new ConcurrentHashMap<>();

  public ChavesDoAparelho() {
    super("AndroidKeyStore", "1.0", "Keystore do aparelho (substituto)");
    put("KeyStore.AndroidKeyStore", Loja.class.getName());
    put("KeyPairGenerator.EC", Gerador.class.getName());
  }

  /** Registra o provedor, vazio, no lugar de um registrado antes. */
  public static void registrar() {
    CHAVES.clear();
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new ChavesDoAparelho());
  }

  public static final class Gerador extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override
    public void initialize(int tamanho, SecureRandom aleatorio) {
      throw new UnsupportedOperationException("use KeyGenParameterSpec");
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom aleatorio) {
      spec = (KeyGenParameterSpec) params;
    }

    @Override
    public KeyPair generateKeyPair() {
      try {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(spec.getAlgorithmParameterSpec());
        KeyPair par = g.generateKeyPair();
        // Only the alias and algorithm parameters of the spec are used; purposes and
        // user-authentication settings are ignored, unlike Android Keystore, which enforces them.
        CHAVES.put(spec.getKeystoreAlias(), par);
        return par;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }

  public static final class Loja extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] senha) {
      KeyPair par = CHAVES.get(alias);
      return par == null ? null : par.getPrivate();
    }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    /**
     * Null for every alias, while Android Keystore returns a certificate for a generated pair.
     */
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public void engineSetKeyEntry(String alias, Key k, char[] s, Certificate[] c) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineSetKeyEntry(String alias, byte[] k, Certificate[] c) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineSetCertificateEntry(String alias, Certificate c) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineDeleteEntry(String alias) { CHAVES.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(CHAVES.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return CHAVES.containsKey(alias); }
    @Override public int engineSize() { return CHAVES.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return CHAVES.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate c) { return null; }
    @Override public void engineStore(OutputStream out, char[] s) { throw new UnsupportedOperationException(); }
    @Override public void engineLoad(InputStream in, char[] s) {}
  }
}
