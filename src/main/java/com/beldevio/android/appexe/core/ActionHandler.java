package com.beldevio.android.appexe.core;

import android.os.Handler;
import android.os.Message;

import model.ActionList;

/**
 *   Forwards the action list posted in a message, together with the message's
 *   two arguments, to ActionMgr.
 */

public class ActionHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        // msg.obj must hold an ActionList, or the cast throws. arg1 and arg2 travel as first and
        // last, and the dispatch runs on this handler's looper thread.
        ActionList actions = (ActionList)msg.obj;

        int first = msg.arg1;
        int last = msg.arg2;
        ActionMgr.getInstance().executeAsync(actions, first, last);

    }
}
