/*
 * Serves files from the app's assets through a content provider, choosing the asset by the last
 * segment of the requested URI. Only openAssetFileMAM does real work. Queries, inserts, updates,
 * deletes and type lookups return null or 0. The one exception is the six-argument query, which
 * defers to the base class.
 */
package com.beldevio.android.appexe.core;

import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.microsoft.intune.mam.client.content.MAMContentProvider;

import java.io.FileNotFoundException;
import java.io.IOException;

public class VideoProvider extends MAMContentProvider {
    @Override
    public boolean onCreate() {
        // Nothing is prepared here. Asset lookups call getContext() each time a file is opened.
        return false;
    }

    @Override
    public AssetFileDescriptor openAssetFileMAM(Uri uri, String mode) throws FileNotFoundException {
        com.beldevio.android.appexe.utils.LogUtil.verbose("Content Provider", "Content Provider");
        AssetFileDescriptor afd = null;
        AssetManager am = getContext().getAssets();
        // For example, a URI ending in /media/intro.mp4 opens the asset intro.mp4 from the assets
        // root, and earlier path segments are ignored.
        String file_name = uri.getLastPathSegment();
        if (file_name == null) {
            throw new FileNotFoundException();
        }
        try {
            // An asset that cannot be opened is logged, and null is returned instead of an
            // exception.
            afd = am.openFd(file_name);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return afd;
    }

    @Nullable
    @Override
    public Cursor queryMAM(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Cursor queryMAM(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder, @Nullable CancellationSignal cancellationSignal) {
        return super.queryMAM(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal);
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insertMAM(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int deleteMAM(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        // Reports zero rows affected, and updateMAM does the same.
        return 0;
    }

    @Override
    public int updateMAM(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }
}
