/*
 * A single method; CommServerHandler passes it the response data for the request that used this
 * callback.
 */
package com.beldevio.android.appexe.UIParts.listeners;

import com.beldevio.android.appexe.core.CommServerProtocol.CommServerHandler;

/** Receives the server's reply to a queued comm request (called by CommServerHandler). */
public interface RemoteActionsCallback {
    void commMgrCallback(CommServerHandler.ResponseData responseData);
}
