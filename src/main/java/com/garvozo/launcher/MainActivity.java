/*
 * Runs a launcher screen in a WebView that checks a signed release channel, downloads the game APK
 * in blocks, checks it and hands it to the system installer. check() fetches channel.json on the
 * single worker thread, verifies it through verify(), caches it and falls back to the cached copy
 * when the fetch fails, while send() pushes a status snapshot into the page's render function.
 * download() builds block descriptors from the verified release and passes them to
 * ParallelDownload, then checks hash, package name, version and signatures before recording a
 * pending release. confirmInstallation() later promotes that pending release, which current() and
 * button() read; busy, stopped, online and release are shared between the UI thread, the
 * JavaScript bridge and the worker.
 */
package com.garvozo.launcher;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.StatFs;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Package name that the release manifest and the downloaded archive must both carry, also used
   * to look up and launch the installed game.
   */
  static final String GAME = "com.garvozo.operation";
  WebView view;
  /**
   * One thread runs check and download jobs in submission order, so their writes to release and
   * online never interleave.
   */
  ExecutorService worker = Executors.newSingleThreadExecutor();
  JSONObject key;
  JSONArray localNews;
  JSONObject release;
  /**
   * Holds only cancelable connections, so cancelTransfers can disconnect them from another thread
   * while the worker adds and removes entries.
   */
  final Set<HttpURLConnection> transfers = Collections.newSetFromMap(new ConcurrentHashMap<>());
  volatile boolean stopped;
  /**
   * True from the start of a download job until it ends; while set, check() does nothing and a
   * primary press becomes a stop request.
   */
  volatile boolean busy;
  String wantedRelease = "";
  boolean online;
  /**
   * Set when the installer permission is missing, so onResume retries installApk once the user
   * returns with it granted.
   */
  boolean pendingInstall;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    getWindow().setStatusBarColor(Color.rgb(9, 12, 17));
    getWindow().setNavigationBarColor(Color.rgb(9, 12, 17));
    view = new WebView(this);
    view.setBackgroundColor(Color.rgb(9, 12, 17));
    setContentView(view);
    view.getSettings().setJavaScriptEnabled(true);
    view.getSettings().setDomStorageEnabled(true);
    view.getSettings().setAllowFileAccess(true);
    view.getSettings().setAllowContentAccess(false);
    view.getSettings().setAllowFileAccessFromFileURLs(false);
    view.getSettings().setAllowUniversalAccessFromFileURLs(false);
    view.addJavascriptInterface(new Bridge(), "GarvoZo");
    view.setWebViewClient(new WebViewClient() {
      // Returning true for every request keeps the page from navigating away from the bundled
      // asset.
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return true; }
      // Each finished page load starts a channel check, which is what first renders status.
      @Override public void onPageFinished(WebView v, String url) { check(); }
    });
    // Bundled key or news that fail to parse abort creation, since get() and verify() both read
    // key.
    try {
      key = new JSONObject(readAsset("public.json"));
      localNews = new JSONArray(readAsset("news.json"));
    } catch (Exception error) { throw new RuntimeException(error); }
    view.loadUrl("file:///android_asset/index.html");
  }

  String readAsset(String name) throws Exception {
    try (InputStream in = getAssets().open(name)) { return new String(read(in, 4 * 1024 * 1024), "UTF-8"); }
  }

  /**
   * Buffers the whole stream in memory and throws once the total would pass limit; with limit
   * 4194304, having 4194300 bytes and reading 100 more throws.
   */
  byte[] read(InputStream in, int limit) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[65536];
    int len;
    while ((len = in.read(buffer)) != -1) {
      if (out.size() + len > limit) throw new IOException("Ответ слишком большой");
      out.write(buffer, 0, len);
    }
    return out.toByteArray();
  }

  byte[] get(String path, int limit) throws Exception { return get(path, limit, false); }

  /**
   * Disconnecting makes a blocked read on the worker fail, ending that transfer early.
   */
  void cancelTransfers() {
    for (HttpURLConnection connection : transfers) connection.disconnect();
  }

  /**
   * The URL is key's origin plus path, and redirects are not followed, so only a direct 200 reply
   * is read. A cancelable connection is registered before the stopped check, so a concurrent
   * cancel either sees the connection or the flag.
   */
  byte[] get(String path, int limit, boolean cancelable) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(key.getString("origin") + path).openConnection();
    connection.setConnectTimeout(20000);
    connection.setReadTimeout(90000);
    connection.setInstanceFollowRedirects(false);
    if (cancelable) transfers.add(connection);
    try {
      if (cancelable && stopped) throw new InterruptedException();
      if (connection.getResponseCode() != 200) throw new IOException("Сервер недоступен");
      try (InputStream in = connection.getInputStream()) { return read(in, limit); }
    } finally {
      if (cancelable) transfers.remove(connection);
      connection.disconnect();
    }
  }

  /**
   * The signature over the raw payload bytes is checked with SHA256withRSA against the DER public
   * key from public.json before the payload is parsed; a mismatch throws.
   */
  JSONObject verify(String envelopeText) throws Exception {
    JSONObject envelope = new JSONObject(envelopeText);
    byte[] payload = Base64.getDecoder().decode(envelope.getString("payload"));
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
      new X509EncodedKeySpec(Base64.getDecoder().decode(key.getString("der")))
    ));
    verifier.update(payload);
    if (!verifier.verify(Base64.getDecoder().decode(envelope.getString("signature")))) {
      throw new IOException("Подпись обновления не совпала");
    }
    JSONObject result = new JSONObject(new String(payload, "UTF-8"));
    if (result.getInt("schema") != 1 || !GAME.equals(result.getJSONObject("android").getString("package"))) {
      throw new IOException("Неизвестный выпуск");
    }
    // The first files entry is taken as the APK; each chunk needs lowercase hex digests, an
    // unpacked size of 1 to 4 MiB and a packed size of 1 to 8 MiB.
    JSONArray files = result.getJSONObject("android").getJSONArray("files");
    JSONObject apk = files.getJSONObject(0);
    if (!apk.getString("sha256").matches("[a-f0-9]{64}")) throw new IOException("Некорректный файл");
    JSONArray chunks = apk.getJSONArray("chunks");
    long expectedSize = 0;
    for (int i = 0; i < chunks.length(); i++) {
      JSONObject item = chunks.getJSONObject(i);
      if (!item.getString("sha256").matches("[a-f0-9]{64}")
        || !item.getString("gzip_sha256").matches("[a-f0-9]{64}")
        || item.getInt("size") < 1 || item.getInt("size") > 4 * 1024 * 1024
        || item.getInt("packed") < 1 || item.getInt("packed") > 8 * 1024 * 1024) {
        throw new IOException("Некорректный блок");
      }
      expectedSize += item.getInt("size");
    }
    // Chunk sizes must add up to the APK size; chunks of 4 MiB, 4 MiB and 1 MiB require a size of
    // 9437184.
    if (expectedSize != apk.getLong("size")) throw new IOException("Некорректный размер");
    return result;
  }

  /**
   * News and version come from the verified release, or from the bundled news and "0.9" when none
   * is known. A failing put is swallowed, so render still gets the fields set so far, and the
   * script runs on the UI thread because callers are usually the worker.
   */
  void send(String title, String button, int percent, String detail) {
    JSONObject data = new JSONObject();
    try {
      data.put("status", title);
      data.put("button", button);
      data.put("progress", percent);
      data.put("detail", detail);
      data.put("busy", busy);
      data.put("online", online);
      data.put("news", release == null ? localNews : release.getJSONArray("news"));
      data.put("version", release == null ? "0.9" : release.getString("version"));
    } catch (Exception ignored) {}
    String script = "render(" + data.toString() + ")";
    runOnUiThread(() -> view.evaluateJavascript(script, null));
  }

  /**
   * Any exception from the lookup, including an unknown package, counts as not installed.
   */
  boolean installed() {
    try { getPackageManager().getPackageInfo(GAME, 0); return true; }
    catch (Exception error) { return false; }
  }

  /**
   * True only when the confirmed release id equals the current release and the package's
   * lastUpdateTime still equals the time recorded at confirmation, so any later reinstall makes it
   * false.
   */
  boolean current() {
    if (release == null || !installed()) return false;
    try {
      PackageInfo installed = getPackageManager().getPackageInfo(GAME, 0);
      return getPreferences(MODE_PRIVATE).getString("installedRelease", "").equals(release.getString("release"))
        && installed.lastUpdateTime == getPreferences(MODE_PRIVATE).getLong("installTime", -1);
    } catch (Exception error) { return false; }
  }

  /**
   * Order matters: an up-to-date game, or any installed game while offline, plays; otherwise
   * offline asks to retry, and an installed but older game offers an update.
   */
  String button() {
    if (current() || !online && installed()) return "ИГРАТЬ  →";
    if (!online) return "ПРОВЕРИТЬ СВЯЗЬ";
    if (installed()) return "ОБНОВИТЬ  →";
    return "СКАЧАТЬ ИГРУ  →";
  }

  void check() {
    if (busy) return;
    worker.execute(() -> {
      String envelopeText = null;
      try {
        // envelopeText becomes non-null only after a complete fetch, which lets the catch tell a
        // rejected channel from a failed connection.
        envelopeText = new String(get("channel.json", 4 * 1024 * 1024), "UTF-8");
        release = verify(envelopeText);
        online = true;
        // Written only after verify succeeds, so the cached copy has passed the signature check.
        try (FileOutputStream output = new FileOutputStream(new File(getFilesDir(), "channel.json"))) {
          output.write(envelopeText.getBytes("UTF-8"));
        }
        // Confirming first lets current() see an install that finished while the launcher was in
        // the background.
        confirmInstallation();
        send(
          current() ? "Игра обновлена. Можно в бой."
            : "Доступна свежая сборка " + release.getString("version"),
          button(), 0, "Докачиваем только недостающие блоки."
        );
      } catch (Exception error) {
        online = false;
        // If the cached channel is missing or fails verification, release keeps whatever value it
        // had.
        try {
          release = verify(new String(
            Files.readAllBytes(new File(getFilesDir(), "channel.json").toPath()), "UTF-8"));
        } catch (Exception ignored) {}
        // A channel that was read but refused shows why; an unreadable one is a connection problem.
        if (envelopeText != null) send("Обновление не завершено", button(), 0, error.getMessage());
        else send("Не удалось проверить обновления", button(), 0, "Проверь интернет и попробуй ещё раз.");
      }
    });
  }

  static String hash(byte[] data) throws Exception {
    return hex(MessageDigest.getInstance("SHA-256").digest(data));
  }

  static String hex(byte[] digest) {
    StringBuilder value = new StringBuilder();
    // Masking with 255 turns a signed byte into 0 to 255, so -1 prints as "ff".
    for (byte item : digest) value.append(String.format("%02x", item & 255));
    return value.toString();
  }

  /**
   * Reads in 64 KiB pieces so a large APK is never held in memory whole.
   */
  static String hashFile(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[65536];
      int size;
      while ((size = input.read(buffer)) != -1) digest.update(buffer, 0, size);
    }
    return hex(digest.digest());
  }

  /**
   * Returns null when the file is missing or shorter than offset plus size, otherwise exactly size
   * bytes from offset.
   */
  byte[] at(File file, long offset, int size) throws Exception {
    if (!file.isFile() || file.length() < offset + size) return null;
    try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
      input.seek(offset);
      byte[] data = new byte[size];
      input.readFully(data);
      return data;
    }
  }

  void download() {
    // A second press during a download sets the stop flag and cuts open connections instead of
    // starting another job.
    if (busy) { stopped = true; cancelTransfers(); return; }
    if (release == null || !online) { if (installed()) play(); return; }
    busy = true; stopped = false;
    // Works on a snapshot, so a release replaced by a concurrent check does not change this
    // download midway.
    JSONObject data = release;
    worker.execute(() -> {
      try {
        JSONObject apk = data.getJSONObject("android").getJSONArray("files").getJSONObject(0);
        File part = new File(getFilesDir(), "game.part.apk");
        File apkFile = new File(getFilesDir(), "game.apk");
        // Free space must exceed the APK size plus 100 MiB; a 300 MiB APK needs more than 400 MiB
        // free.
        long neededBytes = apk.getLong("size");
        if (new StatFs(getFilesDir().getPath()).getAvailableBytes()
            < neededBytes + 100L * 1024 * 1024) {
          throw new IOException("Недостаточно свободного места для APK");
        }
        JSONArray chunks = apk.getJSONArray("chunks");
        ArrayList<ParallelDownload.Block> blocks = new ArrayList<>();
        // Offsets are running sums of unpacked sizes: sizes of 4 MiB, 4 MiB and 1 MiB give offsets
        // 0, 4194304 and 8388608.
        long offset = 0;
        for (int i = 0; i < chunks.length(); i++) {
          JSONObject item = chunks.getJSONObject(i);
          blocks.add(new ParallelDownload.Block(
            item.getString("sha256"), item.getString("gzip_sha256"),
            item.getInt("size"), item.getInt("packed"), offset));
          offset += item.getInt("size");
        }
        // Progress is 100 * done / total, or 100 when total is 0; done 52428800 of 104857600 shows
        // 50 percent and "50 / 100".
        ParallelDownload.download(blocks, part, apkFile, neededBytes,
          (path, limit) -> get(path, limit, true), () -> stopped,
          (done, total, speed) -> send("Загружаем обновление…", "ПАУЗА",
            total == 0 ? 100 : (int) (100 * done / total),
            String.format(Locale.US, "%d / %d МБ · %.1f МБ/с",
              done / 1048576, total / 1048576, speed)));
        // The assembled file must match the whole-APK digest from the signed manifest, beyond the
        // per-block checks.
        if (!hashFile(part).equals(apk.getString("sha256"))) {
          throw new IOException("APK не прошёл проверку");
        }
        PackageInfo candidate = getPackageManager()
          .getPackageArchiveInfo(part.getPath(), PackageManager.GET_SIGNATURES);
        if (candidate == null || !GAME.equals(candidate.packageName)) {
          throw new IOException("Некорректный пакет игры");
        }
        // With the game installed, a lower versionCode or a different signing certificate set is
        // refused.
        if (installed()) {
          PackageInfo installed = getPackageManager().getPackageInfo(GAME, PackageManager.GET_SIGNATURES);
          if (candidate.versionCode < installed.versionCode) {
            throw new IOException("Этот выпуск старее установленной игры");
          }
          if (!Arrays.equals(candidate.signatures, installed.signatures)) {
            throw new IOException("Подпись APK отличается от установленной игры");
          }
        }
        // Only a file that passed every check becomes game.apk, the file behind installApk's
        // content URI.
        Files.move(part.toPath(), apkFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Records which release awaits installation and the package's update time before it, 0
        // when absent, for confirmInstallation.
        getPreferences(MODE_PRIVATE).edit()
          .putString("pendingRelease", data.getString("release"))
          .putLong("beforeInstall", installed()
            ? getPackageManager().getPackageInfo(GAME, 0).lastUpdateTime : 0)
          .apply();
        busy = false;
        runOnUiThread(() -> installApk());
      } catch (InterruptedException error) {
        busy = false;
        send("Загрузка приостановлена", button(), 0, "Следующий запуск продолжит докачку.");
      }
      catch (Exception error) {
        busy = false;
        send("Обновление не завершено", button(), 0, error.getMessage());
      }
    });
  }

  void installApk() {
    // Without the install permission, opens the settings page and leaves pendingInstall for
    // onResume to pick up.
    if (!getPackageManager().canRequestPackageInstalls()) {
      pendingInstall = true;
      send("Разреши установку игры из лаунчера", "УСТАНОВИТЬ", 100,
        "Android откроет настройки разрешения.");
      startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:" + getPackageName())));
      return;
    }
    try {
      send("APK готов. Подтверди установку в Android.", "УСТАНОВИТЬ", 100,
        "Игровые данные сохранятся при обновлении.");
      Intent intent = new Intent(Intent.ACTION_VIEW);
      // Hands the installer a content URI for game.apk with a read grant.
      intent.setDataAndType(Uri.parse("content://com.garvozo.launcher.apk/game.apk"),
        "application/vnd.android.package-archive");
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      startActivity(intent);
    } catch (Exception error) {
      send("Не удалось открыть установку", "УСТАНОВИТЬ", 100, error.getMessage());
    }
  }

  /**
   * Promotes the pending release only when the package's lastUpdateTime moved past the recorded
   * beforeInstall value and the installed APK's hash equals game.apk's; a cancelled install leaves
   * the time unchanged, so the release stays pending.
   */
  void confirmInstallation() throws Exception {
    String pending = getPreferences(MODE_PRIVATE).getString("pendingRelease", "");
    if (pending.isEmpty() || !installed()) return;
    PackageInfo installed = getPackageManager().getPackageInfo(GAME, 0);
    if (installed.lastUpdateTime <= getPreferences(MODE_PRIVATE).getLong("beforeInstall", 0)) return;
    File apk = new File(getFilesDir(), "game.apk");
    if (apk.isFile() && hashFile(new File(installed.applicationInfo.sourceDir))
        .equals(hashFile(apk))) {
      getPreferences(MODE_PRIVATE).edit()
        .putString("installedRelease", pending)
        .putLong("installTime", installed.lastUpdateTime)
        .remove("pendingRelease")
        .apply();
    }
  }

  void play() {
    runOnUiThread(() -> {
      Intent intent = getPackageManager().getLaunchIntentForPackage(GAME);
      if (intent != null) startActivity(intent);
    });
  }

  @Override protected void onResume() {
    super.onResume();
    if (view == null) return;
    // Returning from settings with the permission granted resumes installation; otherwise a known
    // release is rechecked so the page reflects any finished install.
    if (pendingInstall && getPackageManager().canRequestPackageInstalls()) {
      pendingInstall = false;
      installApk();
    } else if (release != null) check();
  }

  @Override protected void onDestroy() {
    // The stop flag and disconnects end an in-flight download; shutdown accepts no further jobs.
    stopped = true;
    cancelTransfers();
    worker.shutdown();
    super.onDestroy();
  }

  /**
   * Methods called from page JavaScript off the UI thread, which is why UI work goes through
   * runOnUiThread.
   */
  public class Bridge {
    /**
     * Follows button()'s order, with one extra case: when the current release is already
     * downloaded and pending, the installer reopens instead of downloading again.
     */
    @JavascriptInterface public void primary() {
      if (current() || !online && installed()) play();
      else if (!online) check();
      else if (!busy && release != null && getPreferences(MODE_PRIVATE)
          .getString("pendingRelease", "").equals(release.optString("release"))
          && new File(getFilesDir(), "game.apk").isFile()) runOnUiThread(() -> installApk());
      else download();
    }
    @JavascriptInterface public void refresh() { check(); }
  }
}
