/*
 * Static wrappers that build notification, notification-channel and biometric-prompt objects, and
 * start foreground services. Each one forwards a single platform call with its arguments
 * unchanged.
 */
package com.velritor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;

import java.security.Signature;

public final class ApiHelper {
  private ApiHelper() {}

  public static Notification.Builder newNotificationBuilder(Context c, String channelId) {
    return new Notification.Builder(c, channelId);
  }

  public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
    return new NotificationChannel(id, name, importance);
  }

  public static ComponentName startForegroundService(MainActivity a, Intent i) {
    return a.startForegroundService(i);
  }

  public static BiometricPrompt.Builder newBiometricPromptBuilder(Context c) {
    return new BiometricPrompt.Builder(c);
  }

  /**
   * Wraps a Signature the caller has already run initSign on, so a successful prompt unlocks
   * exactly that Signature for signing.
   */
  public static BiometricPrompt.CryptoObject newCryptoObject(Signature s) {
    return new BiometricPrompt.CryptoObject(s);
  }

  /**
   * This four-argument form also takes the foreground service type, passed straight through from
   * the caller.
   */
  public static void startForeground(PedidosService s, int id, Notification n, int type) {
    s.startForeground(id, n, type);
  }
}
