package com.garvozo.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: MainActivity under Robolectric, with this class doing the Android host's part (free
 * space, the package parser, the page load, the settings screen and the installer). It prints each
 * render(...) the page receives and each Intent the activity starts, and presses the page's controls
 * in the order -Dpress lists them (primary, refresh). Its name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Launch.Parser.class, Launch.Page.class})
public class Launch {
  /**
   * The device's package parser: Robolectric's fails on GET_SIGNATURES, so that flag is dropped, and
   * it keeps what it read of a path, so it reads a fresh copy each time.
   */
  @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
  public static class Parser extends ShadowApplicationPackageManager {
    @Implementation @Override protected PackageInfo getPackageArchiveInfo(String path, int flags) {
      try {
        File copy = File.createTempFile("archive", ".apk");
        copy.deleteOnExit();
        Files.copy(new File(path).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return super.getPackageArchiveInfo(copy.getPath(), flags & ~PackageManager.GET_SIGNATURES);
      } catch (java.io.IOException error) { return null; }
    }
  }

  /** The page: keeps every script that MainActivity evaluates, in order. */
  @Implements(WebView.class)
  public static class Page extends ShadowWebView {
    final List<String> scripts = new ArrayList<>();
    @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      super.evaluateJavascript(script, callback);
      scripts.add(script);
    }
  }

  ActivityController<MainActivity> controller;
  MainActivity activity;
  Page page;
  final List<Intent> started = new ArrayList<>();
  boolean print;
  int printed;

  @Test public void run() throws Exception {
    print = true;
    start(null);
    for (String control : System.getProperty("press", "").split(",")) {
      if (control.isEmpty()) continue;
      System.out.println("press " + control);
      press(control);
    }
  }

  /** Starts MainActivity; a non-null key stands in for public.json's origin and der, as tests need. */
  MainActivity start(JSONObject key) throws Exception {
    ShadowStatFs.registerStats(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(),
      1 << 20, 1 << 20, 1 << 20);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    if (key != null) activity.key = key;
    page = Shadow.extract(activity.view);
    page.getWebViewClient().onPageFinished(activity.view, page.getLastLoadedUrl());
    settle();
    return activity;
  }

  void press(String control) throws Exception {
    MainActivity.Bridge bridge = (MainActivity.Bridge) page.getJavascriptInterface("GarvoZo");
    if (control.equals("primary")) bridge.primary();
    else if (control.equals("refresh")) bridge.refresh();
    else throw new IllegalArgumentException(control);
    settle();
  }

  /** Runs the worker and the main thread until both are idle and the host has nothing left to do. */
  void settle() throws Exception {
    do {
      Future<?> idle = activity.worker.submit(() -> {});
      while (!idle.isDone()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5); }
      shadowOf(Looper.getMainLooper()).idle();
      for (; printed < page.scripts.size(); printed++) if (print) System.out.println(page.scripts.get(printed));
    } while (host());
  }

  /** Answers the next Intent the activity started, as Android would; false when there is none. */
  boolean host() throws Exception {
    Intent intent = shadowOf(activity).getNextStartedActivity();
    if (intent == null) return false;
    started.add(intent);
    if (print) System.out.println(intent + (intent.getData() == null ? "" : " " + intent.getData()));
    ShadowPackageManager packages = shadowOf(activity.getPackageManager());
    if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(intent.getAction())) {
      packages.setCanRequestPackageInstalls(true);
    } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
      install(intent.getData());
    } else return true;
    controller.pause().resume();
    return true;
  }

  /** Android's installer: installs the APK read through the content URI, with a launcher activity. */
  void install(Uri uri) throws Exception {
    File copy = File.createTempFile("installed", ".apk");
    copy.deleteOnExit();
    try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
      Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    PackageInfo info = activity.getPackageManager().getPackageArchiveInfo(copy.getPath(), 0);
    info.applicationInfo.sourceDir = copy.getPath();
    info.lastUpdateTime = System.currentTimeMillis();
    ShadowPackageManager packages = shadowOf(activity.getPackageManager());
    packages.installPackage(info);
    ComponentName main = new ComponentName(info.packageName, info.packageName + ".Main");
    packages.addActivityIfNotPresent(main);
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    packages.addIntentFilterForActivity(main, filter);
  }
}
