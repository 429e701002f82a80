/*
 * Creates, uses and removes EC signing keys in the Android Keystore that require strong
 * biometrics, optionally with the device PIN on Android 11+. It also records which accounts
 * require the fingerprint when the app opens. ligar replaces any key under the alias with a new
 * P-256 pair, then goes through pedir to sign the challenge. assinar goes through pedir alone.
 * pedir loads the private key, shows the system BiometricPrompt, and signs once authentication
 * unlocks the Signature. Outcomes of these flows reach the caller only through Resposta.
 */
package com.velritor.app;

import android.app.Activity;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Map;

/** Chaves biométricas no Android Keystore + prompt do sistema. */
public final class Digital {
  private static final String KEYSTORE = "AndroidKeyStore";
  private static final String PREFS = "nippyai_digital";

  /**
   * The erro codes sent from this class are sem-digital, sem-chave, chave-invalida, cancelado and
   * erro.
   */
  public interface Resposta {
    /** Chave pública (ao ligar) e assinatura, ambas em Base64. */
    void ok(String chavePublicaB64, String assinaturaB64, boolean pinAtivo);
    void erro(String codigo);
  }

  private Digital() {}

  /** PIN/senha do aparelho como alternativa, quando o usuário opta por isso (Android 11+). */
  private static boolean aceitaPin(boolean usarPin) {
    // Below Android 11 this is false whatever usarPin says, so callers there use biometrics only.
    return usarPin && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
  }

  /** Aparelho com digital disponível e cadastrada? Android 10+ (Biometric API). */
  public static boolean disponivel(Context c, boolean usarPin) {
    // BiometricManager exists only from Android 10, so older systems report no fingerprint.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false;
    try {
      BiometricManager bm = c.getSystemService(BiometricManager.class);
      if (bm == null) return false;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // For example, usarPin true on API 30 checks BIOMETRIC_STRONG | DEVICE_CREDENTIAL, the
        // same set later placed on the key and the prompt.
        int fortes = BiometricManager.Authenticators.BIOMETRIC_STRONG
            | (aceitaPin(usarPin) ? BiometricManager.Authenticators.DEVICE_CREDENTIAL : 0);
        return bm.canAuthenticate(fortes) == BiometricManager.BIOMETRIC_SUCCESS;
      }
      return bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    } catch (Exception e) {
      return false;
    }
  }

  /** Liga a digital: gera a chave, pede a biometria e retorna a pública. */
  public static void ligar(Activity act, String apelido, String desafioB64,
                           boolean usarPin, final Resposta r) {
    try {
      KeyStore ks = KeyStore.getInstance(KEYSTORE);
      ks.load(null);
      // Deleting any existing entry means ligar always yields a fresh pair, and the old public key
      // stops matching.
      if (ks.containsAlias(apelido)) ks.deleteEntry(apelido);

      // P-256 with SHA-256 matches the SHA256withECDSA signature that pedir creates.
      KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(apelido, KeyProperties.PURPOSE_SIGN)
          .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
          .setDigests(KeyProperties.DIGEST_SHA256)
          .setUserAuthenticationRequired(true)
          // se cadastrarem digital nova no aparelho, a chave deixa de valer.
          .setInvalidatedByBiometricEnrollment(true);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        int tipos = KeyProperties.AUTH_BIOMETRIC_STRONG
            | (aceitaPin(usarPin) ? KeyProperties.AUTH_DEVICE_CREDENTIAL : 0);
        // A timeout of 0 means every signing operation needs its own authentication, which is why
        // pedir hands the Signature to the prompt as a CryptoObject.
        b.setUserAuthenticationParameters(0, tipos);
      }
      KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE);
      kpg.initialize(b.build());
      KeyPair par = kpg.generateKeyPair();
      // The encoded public key is captured before the prompt so the callback below can return it
      // alongside the signature.
      final String pubB64 = Base64.encodeToString(par.getPublic().getEncoded(), Base64.NO_WRAP);

      pedir(act, apelido, desafioB64, usarPin, "Ligar a digital", "Confirme com a sua digital", new Resposta() {
        // pedir reports an empty public key, so the one just generated is substituted.
        @Override public void ok(String ignorada, String assB64, boolean pin) { r.ok(pubB64, assB64, pin); }
        @Override public void erro(String e) {
          // Any error, a cancel included, deletes the new key: the server never got it, so no
          // half-enabled key remains.
          apagar(apelido); // ligação interrompida: não deixa chave sobrando
          r.erro(e);
        }
      });
    } catch (Exception e) {
      // A failure before the prompt is shown also removes the partly created key.
      apagar(apelido);
      r.erro("erro");
    }
  }

  /** Autentica com a digital e assina o desafio. */
  public static void assinar(Activity act, String apelido, String desafioB64, boolean usarPin,
                             String mensagem, Resposta r) {
    // Relies on a key made earlier by ligar. A missing key ends in sem-chave.
    pedir(act, apelido, desafioB64, usarPin, "Entrar na NippyAI",
        (mensagem == null || mensagem.isEmpty()) ? "Use a sua digital" : mensagem, r);
  }

  private static void pedir(final Activity act, String apelido, final String desafioB64, boolean usarPin,
                            String titulo, String sub, final Resposta r) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { r.erro("sem-digital"); return; }
    final Signature assin;
    try {
      KeyStore ks = KeyStore.getInstance(KEYSTORE);
      ks.load(null);
      // getKey returns null when the alias is absent.
      PrivateKey priv = (PrivateKey) ks.getKey(apelido, null);
      if (priv == null) { r.erro("sem-chave"); return; }
      assin = Signature.getInstance("SHA256withECDSA");
      assin.initSign(priv);
    } catch (KeyPermanentlyInvalidatedException e) {
      apagar(apelido);
      r.erro("chave-invalida");
      return;
    } catch (Exception e) {
      r.erro("erro");
      return;
    }

    // Computed once, so the prompt's authenticators and the pin flag reported to ok always agree.
    final boolean pin = aceitaPin(usarPin);
    BiometricPrompt.Builder b = ApiHelper.newBiometricPromptBuilder(act)
        .setTitle(titulo).setSubtitle(sub);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      b.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG
          | (pin ? BiometricManager.Authenticators.DEVICE_CREDENTIAL : 0));
    }
    // The platform rejects a negative button when device credential is allowed, so one is added
    // only when PIN is off.
    if (!pin) {
      b.setNegativeButton("Cancelar", act.getMainExecutor(),
          (d, w) -> r.erro("cancelado"));
    }
    try {
      BiometricPrompt prompt = b.build();
      prompt.authenticate(ApiHelper.newCryptoObject(assin), new CancellationSignal(), act.getMainExecutor(),
          new BiometricPrompt.AuthenticationCallback() {
            @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult res) {
              try {
                Signature s = res.getCryptoObject().getSignature();
                // The UTF-8 bytes of the Base64 text itself are signed, not the decoded bytes. For
                // example, a challenge string "QUJD" is signed as those four characters.
                s.update(desafioB64.getBytes("UTF-8"));
                final String assB64 = Base64.encodeToString(s.sign(), Base64.NO_WRAP);
                r.ok("", assB64, pin);
              } catch (Exception e) {
                r.erro("erro");
              }
            }
            @Override public void onAuthenticationError(int cod, CharSequence msg) {
              // Both user cancel and system cancel map to "cancelado".
              boolean cancel = cod == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                  || cod == BiometricPrompt.BIOMETRIC_ERROR_CANCELED;
              // Other codes, such as a lockout, become the generic erro.
              r.erro(cancel ? "cancelado" : "erro");
            }
          });
    } catch (Exception e) {
      r.erro("erro");
    }
  }

  private static void apagar(String apelido) {
    try {
      KeyStore ks = KeyStore.getInstance(KEYSTORE);
      ks.load(null);
      // Failures are ignored because this only runs as cleanup before a caller reports its own
      // error.
      if (ks.containsAlias(apelido)) ks.deleteEntry(apelido);
    } catch (Exception ignored) {}
  }

  // ── Proteção ao abrir: o app só é aberto mediante a digital ──────────────────
  /** Marca/desmarca se a conta exige a digital ao abrir o app neste aparelho. */
  public static void marcarExigir(Context c, String apelido, boolean exigir) {
    // Stored as exigir_<apelido>. The key is left alone, so algumExigeAoAbrir also checks that the
    // key still exists.
    c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putBoolean("exigir_" + apelido, exigir).apply();
  }

  /** Há alguma conta com a digital ativa neste aparelho (e ainda existe a chave)? */
  public static boolean algumExigeAoAbrir(Context c) {
    try {
      KeyStore ks = KeyStore.getInstance(KEYSTORE);
      ks.load(null);
      for (Map.Entry<String, ?> e : c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getAll().entrySet()) {
        // A flag counts only if it is true and its alias key is still present. For example,
        // exigir_x true with the x key deleted after invalidation no longer locks the app. Any
        // keystore failure yields false.
        if (e.getKey().startsWith("exigir_") && Boolean.TRUE.equals(e.getValue())
            && ks.containsAlias(e.getKey().substring("exigir_".length()))) return true;
      }
    } catch (Exception ignored) {}
    return false;
  }
}
