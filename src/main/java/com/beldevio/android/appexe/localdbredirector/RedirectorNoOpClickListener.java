/*
 * Setting this listener also makes a view clickable, so the view takes taps without acting on
 * them.
 */
package com.beldevio.android.appexe.localdbredirector;

import android.view.View;

/**
 * Does nothing when clicked.
 */
class RedirectorNoOpClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
    }
}
