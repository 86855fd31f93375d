package com.beldevio.android.appexe.localdbredirector;

import android.view.View;

/**
 * Does nothing when clicked.
 */
class RedirectorView$3 implements View.OnClickListener {
    @Override
    public void onClick(View view) {
    }
}
