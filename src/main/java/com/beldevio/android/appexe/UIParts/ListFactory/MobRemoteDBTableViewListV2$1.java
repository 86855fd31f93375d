package com.beldevio.android.appexe.UIParts.ListFactory;

import android.content.Context;

import com.beldevio.android.appexe.UIParts.listeners.RemoteDBCallBackListener;
import com.beldevio.android.appexe.core.CommServerProtocol.CommServerHandler;
import com.beldevio.android.appexe.core.pages.PageContext;

import org.json.JSONArray;

import model.JsonObject;

/**
 * Forwards remote DB replies to listView. context, params and page must be set before rows arrive,
 * because a passes them on unchanged.
 */
class MobRemoteDBTableViewListV2$1 implements RemoteDBCallBackListener {
    Context context ;
    JsonObject params ;
    PageContext page ;
    RecordListView listView ;

    @Override
    public void onDataResult(JSONArray rows) {
        listView.onRowsLoaded(context, params, page, rows);
    }

    @Override
    public void onCountResult(int count) {
        listView.setTotalRecords(count);
    }

    @Override
    public void OnErrorCallback(CommServerHandler.ResponseData response) {

        // An error from the "beldevio" service sets the record limit to -1.
        if(listView.page.getServiceName().equalsIgnoreCase("beldevio")){
            listView.setRecordLimit(-1);
        }
    }
}
