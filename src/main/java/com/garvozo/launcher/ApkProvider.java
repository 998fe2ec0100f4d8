package com.garvozo.launcher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

// Serves files/game.apk read-only as content://com.garvozo.launcher.apk/game.apk for the installer.
public class ApkProvider extends ContentProvider {
  @Override public boolean onCreate() { return true; }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    if (!"/game.apk".equals(uri.getPath())) throw new FileNotFoundException(uri.toString());
    return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), "game.apk"),
      ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
  @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
  @Override public Uri insert(Uri uri, ContentValues values) { return null; }
  @Override public int delete(Uri uri, String where, String[] args) { return 0; }
  @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
}
