package com.gallevo.sdk.utilities;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Created by the system before the application starts, it keeps the application context for the
 * SDK's log writer. It serves no content.
 */
public class GallevoContentProvider extends ContentProvider {
  public static Context appContext;

  @Override
  public boolean onCreate() {
    // Keeps the application context, not the provider's own, in a static field that lives as long
    // as the process.
    appContext = getContext().getApplicationContext();
    // Returning true tells the system the provider loaded.
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    // Every query and write here is a no-op: null cursor, type and URI, and zero rows changed.
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
