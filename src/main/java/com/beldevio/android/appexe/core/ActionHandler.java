package com.beldevio.android.appexe.core;

import android.os.Handler;
import android.os.Message;

import com.dd.plist.NSArray;

/**
 *   Forwards the action list posted in a message, together with the message's
 *   two arguments, to ActionMgr.
 */

public class ActionHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        // msg.obj must hold an NSArray, or the cast throws. arg1 and arg2 travel as first and
        // last, and the dispatch runs on this handler's looper thread.
        NSArray l = (NSArray)msg.obj;

        int first = msg.arg1;
        int last = msg.arg2;
        ActionMgr.secondView().dispatchMessage(l, first, last);

    }
}
