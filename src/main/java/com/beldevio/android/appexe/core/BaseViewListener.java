/*
 * bindActions stores the action list and installs this listener on the view; each click then runs
 * a new ActionExecutor over the stored list.
 */
package com.beldevio.android.appexe.core;

import android.content.Context;
import android.view.View;

import com.beldevio.android.appexe.Actions.ActionExecutor;

import model.ActionList;

/** Runs an action list when its view (e.g. a nav bar button) is clicked. */
public class BaseViewListener implements View.OnClickListener {
    private final Context context;
    private final View view;
    private ActionList actions;

    public BaseViewListener(Context context, View view) {
        this.context = context;
        this.view = view;
    }

    public void bindActions(ActionList actions) {
        this.actions = actions;
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View clicked) {
        // The clicked view argument is ignored, and a fresh executor is made on each click over
        // the most recently bound list.
        new ActionExecutor(actions).execute();
    }
}
