/*
 * Listener that, when a request fails, delivers the failure to the caller's callback under
 * numericRequestId and then runs the authenticate exchange again for serviceName under
 * authRequestId; data and count results are ignored.
 */
package com.beldevio.android.appexe.core.CommServerProtocol;

import com.beldevio.android.appexe.UIParts.listeners.RemoteDBCallBackListener;

import org.json.JSONArray;

import model.JsonObject;
import model.StringValue;

class AuthRetryCallback implements RemoteDBCallBackListener {
    String numericRequestId;
    String serviceName;
    String authRequestId;
    CommMgr commMgr;

    @Override
    public void OnErrorCallback(CommServerHandler.ResponseData responseData) {
        // Integer.parseInt throws if numericRequestId is not numeric.
        responseData.requestId = Integer.parseInt(numericRequestId);
        CommMgr.responseHandlerOf(commMgr).notifyDataCallback(responseData);

        JsonObject dataObj = new JsonObject();
        dataObj.put("servicename", new StringValue(serviceName));
        commMgr.authenticate(authRequestId, dataObj, serviceName);
    }

    @Override
    public void onDataResult(JSONArray jsonArray) {
    }

    @Override
    public void onCountResult(int count) {

    }
}
