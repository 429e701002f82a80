/*
 * Reads the bundled asset agent-config.json into a JSONObject.
 */
package com.velritor.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class AgentConfig {
  public static JSONObject load(Context context) {
    try (InputStream is = context.getAssets().open("agent-config.json")) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int len;
      while ((len = is.read(buffer)) != -1) bos.write(buffer, 0, len);
      return new JSONObject(bos.toString("UTF-8"));
    } catch (Exception e) {
      // A missing or unreadable asset, or text that is not valid JSON, yields an empty object
      // rather than an exception.
      return new JSONObject();
    }
  }
}
