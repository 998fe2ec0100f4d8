package com.garvozo.launcher;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

/** The launcher's jobs through MainActivity, against a release server inside the test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Launch.Parser.class, Launch.Page.class})
public class LauncherTest {
  static KeyPair keys;
  final Launch host = new Launch();
  final Map<String, byte[]> served = new ConcurrentHashMap<>();
  final List<String> requests = Collections.synchronizedList(new ArrayList<>());
  final CountDownLatch release = new CountDownLatch(1);
  volatile String held;
  HttpServer server;
  List<ParallelDownload.Block> blocks;
  JSONObject payload;
  byte[] apk;

  @Before public void serve() throws Exception {
    if (keys == null) {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      keys = generator.generateKeyPair();
    }
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath().substring(1);
      requests.add(path);
      if (path.equals(held)) {
        held = null;
        try { release.await(); } catch (InterruptedException ignored) {}
      }
      byte[] body = served.get(path);
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }

  @After public void stop() {
    release.countDown();
    server.stop(0);
  }

  /** A real APK made by aapt with the given package and versionCode. */
  static byte[] apk(String name, int versionCode) throws Exception {
    Path dir = Files.createTempDirectory("game");
    Files.writeString(dir.resolve("AndroidManifest.xml"),
      "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + name + "\"/>");
    Process aapt = new ProcessBuilder("aapt", "package", "-M", dir + "/AndroidManifest.xml", "-I",
      "/usr/share/android-framework-res/framework-res.apk", "--version-code", "" + versionCode,
      "-F", dir + "/game.apk").inheritIO().start();
    assertEquals(0, aapt.waitFor());
    return Files.readAllBytes(dir.resolve("game.apk"));
  }

  /** Serves apk in 256-byte blocks as release version, with a channel signed by the test key. */
  void publish(String version, byte[] apk) throws Exception {
    this.apk = apk;
    blocks = ParallelDownloadTest.blocks(apk, 256, served);
    JSONArray chunks = new JSONArray();
    for (ParallelDownload.Block block : blocks) chunks.put(new JSONObject().put("sha256", block.sha256)
      .put("gzip_sha256", block.gzipSha256).put("size", block.size).put("packed", block.packed));
    payload = new JSONObject().put("release", "r" + version).put("version", version).put("schema", 1)
      .put("news", new JSONArray().put(new JSONObject().put("title", "Выпуск " + version).put("text", "Новое")))
      .put("android", new JSONObject().put("package", MainActivity.GAME).put("files", new JSONArray()
        .put(new JSONObject().put("sha256", MainActivity.hash(apk)).put("size", apk.length).put("chunks", chunks))));
    served.put("channel.json", envelope(payload).getBytes(UTF_8));
  }

  static String envelope(JSONObject payload) throws Exception {
    byte[] bytes = payload.toString().getBytes(UTF_8);
    java.security.Signature signer = java.security.Signature.getInstance("SHA256withRSA");
    signer.initSign(keys.getPrivate());
    signer.update(bytes);
    return new JSONObject().put("payload", Base64.getEncoder().encodeToString(bytes))
      .put("signature", Base64.getEncoder().encodeToString(signer.sign())).toString();
  }

  MainActivity start(boolean online) throws Exception {
    String origin = "http://localhost:" + server.getAddress().getPort() + "/";
    if (!online) try (ServerSocket closed = new ServerSocket(0)) { origin = "http://localhost:" + closed.getLocalPort() + "/"; }
    return host.start(new JSONObject().put("origin", origin)
      .put("der", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded())));
  }

  JSONObject last() throws Exception {
    String script = host.page.getLastEvaluatedJavascript();
    return new JSONObject(script.substring("render(".length(), script.length() - 1));
  }

  void assertRender(String status, String button, String version) throws Exception {
    JSONObject data = last();
    assertEquals(status, data.getString("status"));
    assertEquals(button, data.getString("button"));
    assertEquals(version, data.getString("version"));
  }

  File file(String name) { return new File(RuntimeEnvironment.getApplication().getFilesDir(), name); }

  /** The release's APK entry in a payload. */
  static JSONObject apkEntry(JSONObject payload) throws Exception {
    return payload.getJSONObject("android").getJSONArray("files").getJSONObject(0);
  }

  /** The channel with another version in its payload, under the original signature. */
  String tampered() throws Exception {
    return new JSONObject(envelope(payload)).put("payload", Base64.getEncoder().encodeToString(
      new JSONObject(payload.toString()).put("version", "6.6").toString().getBytes(UTF_8))).toString();
  }

  int fetched(int block) { return Collections.frequency(requests, ParallelDownloadTest.path(blocks.get(block))); }

  @Test public void startRendersLocalNewsAndOfflineState() throws Exception {
    start(false);
    assertEquals("file:///android_asset/index.html", host.page.getLastLoadedUrl());
    assertRender("Не удалось проверить обновления", "ПРОВЕРИТЬ СВЯЗЬ", "0.9");
    assertEquals(host.activity.localNews.toString(), last().getJSONArray("news").toString());
    assertEquals(2, host.activity.localNews.length());
  }

  @Test public void providerServesGameApk() throws Exception {
    MainActivity activity = start(false);
    byte[] bytes = {1, 2, 3, 4};
    Files.write(file("game.apk").toPath(), bytes);
    try (InputStream in = activity.getContentResolver()
        .openInputStream(Uri.parse("content://com.garvozo.launcher.apk/game.apk"))) {
      assertArrayEquals(bytes, in.readAllBytes());
    }
  }

  @Test public void checkRendersReleaseAndCachesChannel() throws Exception {
    publish("1.0", apk(MainActivity.GAME, 2));
    start(true);
    assertRender("Доступна свежая сборка 1.0", "СКАЧАТЬ ИГРУ  →", "1.0");
    assertEquals(payload.getJSONArray("news").toString(), last().getJSONArray("news").toString());
    assertArrayEquals(served.get("channel.json"), Files.readAllBytes(file("channel.json").toPath()));
  }

  @Test public void offlineIgnoresTamperedCacheAndUsesVerifiedOne() throws Exception {
    publish("1.0", apk(MainActivity.GAME, 2));
    File cache = file("channel.json");
    Files.writeString(cache.toPath(), tampered());
    start(false);
    assertRender("Не удалось проверить обновления", "ПРОВЕРИТЬ СВЯЗЬ", "0.9");
    Files.write(cache.toPath(), served.get("channel.json"));
    host.press("refresh");
    assertRender("Не удалось проверить обновления", "ПРОВЕРИТЬ СВЯЗЬ", "1.0");
  }

  @Test public void downloadsInstallsConfirmsAndPlays() throws Exception {
    publish("1.0", apk(MainActivity.GAME, 2));
    start(true);
    shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(false);
    host.press("primary");
    assertArrayEquals(apk, Files.readAllBytes(file("game.apk").toPath()));
    assertFalse(file("game.part.apk").exists());
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, host.started.get(0).getAction());
    assertEquals(Intent.ACTION_VIEW, host.started.get(1).getAction());
    assertEquals("content://com.garvozo.launcher.apk/game.apk", host.started.get(1).getData().toString());
    assertRender("Игра обновлена. Можно в бой.", "ИГРАТЬ  →", "1.0");
    host.press("primary");
    assertEquals(MainActivity.GAME, host.started.get(2).getPackage());
    assertEquals(3, host.started.size());
  }

  @Test public void pauseThenResumeFetchesOnlyMissingBlocks() throws Exception {
    publish("1.0", apk(MainActivity.GAME, 2));
    held = ParallelDownloadTest.path(blocks.get(blocks.size() - 1));
    start(true);
    MainActivity.Bridge bridge = (MainActivity.Bridge) host.page.getJavascriptInterface("GarvoZo");
    bridge.primary();
    for (long deadline = System.nanoTime() + 20_000_000_000L; System.nanoTime() < deadline
        && (file("game.part.apk").length() < 256L * (blocks.size() - 1) || held != null); ) Thread.sleep(5);
    bridge.primary();
    host.settle();
    assertEquals("Загрузка приостановлена", last().getString("status"));
    host.press("primary");
    assertArrayEquals(apk, Files.readAllBytes(file("game.apk").toPath()));
    for (int i = 0; i < blocks.size(); i++) assertEquals(i == blocks.size() - 1 ? 2 : 1, fetched(i));
  }

  @Test public void reusesMatchingBlocksOfThePreviousApk() throws Exception {
    publish("1.0", apk(MainActivity.GAME, 2));
    byte[] older = apk.clone();
    older[300] ^= 1;
    Files.write(file("game.apk").toPath(), older);
    start(true);
    host.press("primary");
    assertArrayEquals(apk, Files.readAllBytes(file("game.apk").toPath()));
    for (int i = 0; i < blocks.size(); i++) assertEquals(i == 1 ? 1 : 0, fetched(i));
  }

  String refusal(JSONObject changed) {
    try { host.activity.verify(envelope(changed)); return null; } catch (Exception error) { return error.getMessage(); }
  }

  @Test public void verifyRefusesBadChannels() throws Exception {
    publish("1.0", apk(MainActivity.GAME, 2));
    served.put("channel.json", tampered().getBytes(UTF_8));
    start(true);
    assertEquals("Обновление не завершено", last().getString("status"));
    assertEquals("Подпись обновления не совпала", last().getString("detail"));
    assertEquals("Неизвестный выпуск", refusal(new JSONObject(payload.toString()).put("schema", 2)));
    JSONObject other = new JSONObject(payload.toString());
    other.getJSONObject("android").put("package", "com.other");
    assertEquals("Неизвестный выпуск", refusal(other));
    JSONObject big = new JSONObject(payload.toString());
    apkEntry(big).getJSONArray("chunks").getJSONObject(0).put("size", 4 * 1024 * 1024 + 1);
    assertEquals("Некорректный блок", refusal(big));
    JSONObject sum = new JSONObject(payload.toString());
    apkEntry(sum).put("size", apk.length + 1);
    assertEquals("Некорректный размер", refusal(sum));
  }

  void assertRefused(String message) throws Exception {
    host.press("refresh");
    host.press("primary");
    assertEquals("Обновление не завершено", last().getString("status"));
    assertEquals(message, last().getString("detail"));
    assertFalse(file("game.apk").exists());
  }

  void installGame(int versionCode, Signature... signatures) {
    PackageInfo info = new PackageInfo();
    info.packageName = MainActivity.GAME;
    info.versionCode = versionCode;
    info.signatures = signatures.length == 0 ? null : signatures;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = MainActivity.GAME;
    shadowOf(host.activity.getPackageManager()).installPackage(info);
  }

  @Test public void downloadRefusesWhatFailsItsChecks() throws Exception {
    publish("1.0", apk(MainActivity.GAME, 2));
    start(true);
    ShadowStatFs.registerStats(host.activity.getFilesDir(), 100, 100, 100);
    assertRefused("Недостаточно свободного места для APK");
    ShadowStatFs.registerStats(host.activity.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
    apkEntry(payload).put("sha256", MainActivity.hash(new byte[1]));
    served.put("channel.json", envelope(payload).getBytes(UTF_8));
    assertRefused("APK не прошёл проверку");
    publish("1.0", apk("com.other", 2));
    assertRefused("Некорректный пакет игры");
    publish("1.0", apk(MainActivity.GAME, 2));
    installGame(3);
    assertRefused("Этот выпуск старее установленной игры");
    installGame(2, new Signature("0102"));
    assertRefused("Подпись APK отличается от установленной игры");
  }
}
