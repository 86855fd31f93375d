// Stand-in for the Microsoft Intune MAM SDK, which no registry serves (Microsoft ships it only as an AAR download) and whose device management needs the Company Portal app.
// Android's query, insert, delete, update and openAssetFile run the provider's …MAM methods.
package com.microsoft.intune.mam.client.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;

import java.io.FileNotFoundException;

public abstract class MAMContentProvider extends ContentProvider {

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return queryMAM(uri, projection, selection, selectionArgs, sortOrder);
    }

    public abstract Cursor queryMAM(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder,
            CancellationSignal cancellationSignal) {
        return queryMAM(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal);
    }

    public Cursor queryMAM(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder,
            CancellationSignal cancellationSignal) {
        return queryMAM(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return insertMAM(uri, values);
    }

    public abstract Uri insertMAM(Uri uri, ContentValues values);

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return deleteMAM(uri, selection, selectionArgs);
    }

    public abstract int deleteMAM(Uri uri, String selection, String[] selectionArgs);

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return updateMAM(uri, values, selection, selectionArgs);
    }

    public abstract int updateMAM(Uri uri, ContentValues values, String selection, String[] selectionArgs);

    @Override
    public final AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        return openAssetFileMAM(uri, mode);
    }

    public AssetFileDescriptor openAssetFileMAM(Uri uri, String mode) throws FileNotFoundException {
        return super.openAssetFile(uri, mode);
    }
}
