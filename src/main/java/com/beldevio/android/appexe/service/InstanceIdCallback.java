/*
 * Supplies a callback that discards the server's response, so a status query can be issued without
 * acting on its result.
 */
package com.beldevio.android.appexe.service;

import com.beldevio.android.appexe.UIParts.listeners.RemoteActionsCallback;
import com.beldevio.android.appexe.core.CommServerProtocol.CommServerHandler;

class InstanceIdCallback implements RemoteActionsCallback {

	@Override
	public void commMgrCallback(CommServerHandler.ResponseData response) {
		// ignore
	}
}
