package com.velritor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.webkit.WebView;

import com.velritor.stubs.ChavesDoAparelho;
import com.velritor.stubs.SensorDigital;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

/** A digital pela ponte que a página da loja chama (window.AppDigital). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SensorDigital.class)
public class DigitalTest {
  private static final String DESAFIO = "ZGVzYWZpbw==";
  private MainActivity app;
  private WebView web;
  private MainActivity.PonteDigital ponte;

  @Before
  public void abrir() {
    ChavesDoAparelho.registrar();
    app = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = (WebView) shadowOf(app).getContentView();
    ponte = (MainActivity.PonteDigital) shadowOf(web).getJavascriptInterface("AppDigital");
  }

  /** A última resposta entregue à página. */
  private JSONObject resposta() throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    String js = shadowOf(web).getLastEvaluatedJavascript();
    return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
  }

  private static boolean confere(String chavePublica, String assinatura, String desafio) throws Exception {
    Signature s = Signature.getInstance("SHA256withECDSA");
    s.initVerify(KeyFactory.getInstance("EC").generatePublic(
        new X509EncodedKeySpec(Base64.getDecoder().decode(chavePublica))));
    s.update(desafio.getBytes(StandardCharsets.UTF_8));
    return s.verify(Base64.getDecoder().decode(assinatura));
  }

  @Test
  public void ligaEEntraComAChaveGuardada() throws Exception {
    ponte.ligar("ana", DESAFIO, false);
    SensorDigital.tocar();
    JSONObject ligada = resposta();
    String chave = ligada.getString("chave_publica");
    assertTrue(confere(chave, ligada.getString("assinatura"), DESAFIO));

    ponte.assinar("ana", "b3V0cm8=", false, "Entre");
    SensorDigital.tocar();
    JSONObject entrada = resposta();
    assertEquals("assinar", entrada.getString("acao"));
    assertTrue(confere(chave, entrada.getString("assinatura"), "b3V0cm8="));
  }

  @Test
  public void religarECancelarNaoDeixaChaveSemRegistro() throws Exception {
    ponte.ligar("ana", DESAFIO, false);
    SensorDigital.tocar();
    resposta();
    ponte.marcarExigir("ana", true);
    assertTrue(ponte.exigeAoAbrir());

    ponte.ligar("ana", DESAFIO, false);
    SensorDigital.erro(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED);
    assertEquals("cancelado", resposta().getString("erro"));
    assertFalse(ponte.exigeAoAbrir());
    ponte.assinar("ana", DESAFIO, false, null);
    assertEquals("sem-chave", resposta().getString("erro"));
  }

  @Test
  public void semBiometriaNaoHaDigital() {
    ShadowBiometricManager sensor = Shadow.extract(app.getSystemService(BiometricManager.class));
    sensor.setCanAuthenticate(true);
    assertTrue(ponte.disponivel(false));
    sensor.setCanAuthenticate(false);
    assertFalse(ponte.disponivel(false));
  }
}
