package com.garvozo.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Launch.Parser.class, Launch.Page.class})
public class LauncherTest {
  final Launch host = new Launch();

  static JSONObject render(String script) throws Exception {
    return new JSONObject(script.substring("render(".length(), script.length() - 1));
  }

  JSONObject last() throws Exception { return render(host.page.getLastEvaluatedJavascript()); }

  static String closedOrigin() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) { return "http://localhost:" + socket.getLocalPort() + "/"; }
  }

  @Test public void startRendersLocalNewsAndOfflineState() throws Exception {
    host.start(closedOrigin());
    assertEquals("file:///android_asset/index.html", host.page.getLastLoadedUrl());
    JSONObject data = last();
    assertEquals("Не удалось проверить обновления", data.getString("status"));
    assertEquals("ПРОВЕРИТЬ СВЯЗЬ", data.getString("button"));
    assertEquals("0.9", data.getString("version"));
    assertEquals(host.activity.localNews.toString(), data.getJSONArray("news").toString());
    assertTrue(host.activity.localNews.length() > 0);
  }

  @Test public void providerServesGameApk() throws Exception {
    MainActivity activity = host.start(closedOrigin());
    byte[] apk = {1, 2, 3, 4};
    Files.write(new File(activity.getFilesDir(), "game.apk").toPath(), apk);
    try (InputStream in = activity.getContentResolver()
        .openInputStream(Uri.parse("content://com.garvozo.launcher.apk/game.apk"))) {
      assertArrayEquals(apk, in.readAllBytes());
    }
  }
}
