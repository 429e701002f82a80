/*
 * Stand-in for the fingerprint sensor: a Robolectric shadow of BiometricPrompt. It keeps the
 * prompt's own CryptoObject and callback; tocar() (a finger on the sensor) hands that CryptoObject
 * back as a success, and erro(codigo) (a cancel or any other error) gives that code. Only tests
 * use it, with @Config(shadows = SensorDigital.class).
 */
package com.velritor.stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(BiometricPrompt.class)
public class SensorDigital {
  private static BiometricPrompt.CryptoObject cripto;
  private static Executor executor;
  private static BiometricPrompt.AuthenticationCallback callback;

  @Implementation
  protected void authenticate(BiometricPrompt.CryptoObject c, CancellationSignal cancelar, Executor e,
                              BiometricPrompt.AuthenticationCallback cb) {
    // Shows no dialog and accepts a null CryptoObject, which the real BiometricPrompt rejects.
    cripto = c;
    executor = e;
    callback = cb;
  }

  public static void tocar() {
    BiometricPrompt.AuthenticationResult r = new BiometricPrompt.AuthenticationResult(cripto,
        BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
    executor.execute(() -> callback.onAuthenticationSucceeded(r));
  }

  public static void erro(int codigo) {
    executor.execute(() -> callback.onAuthenticationError(codigo, "erro " + codigo));
  }

  @Resetter
  public static void reset() {
    cripto = null;
    executor = null;
    callback = null;
  }
}
