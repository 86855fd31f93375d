/*
 * Implementers must handle rows and errors; the count, progress and status callbacks default to
 * doing nothing, so they may be left out.
 */
package com.beldevio.android.appexe.UIParts.listeners;

import com.beldevio.android.appexe.core.CommServerProtocol.CommServerHandler;

import org.json.JSONArray;

/**
 * Receives the result of a remote database request: the rows, the record count, or the error
 * reply (called by CommServerHandler).
 */
public interface RemoteDBCallBackListener {
    void onDataResult(JSONArray rows);

    void OnErrorCallback(CommServerHandler.ResponseData responseData);

    default void onCountResult(int count) {
    }

    default void onProgress(int value) {
    }

    default void onStatusChanged(int mode) {
    }
}
