/*
 * Ignores the clicked view, so one instance can serve any back button, and goes back through the
 * PageNavigator singleton.
 */
package com.beldevio.android.appexe.core.pages;

import android.view.View;

import com.beldevio.android.appexe.core.PageNavigator;
import com.beldevio.android.appexe.utils.ViewTransitions;

class NavigationBarBackListener implements View.OnClickListener {
    @Override
    public void onClick(final View view) {
        // Set before goBack so the return to the previous page runs with no transition animation.
        ViewTransitions.animationType = "none";
        PageNavigator.getInstance().goBack();
    }
}
