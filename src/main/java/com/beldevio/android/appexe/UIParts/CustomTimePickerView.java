package com.beldevio.android.appexe.UIParts;

import android.widget.LinearLayout;

public class CustomTimePickerView extends LinearLayout {

    /**
     * Protected and given no context, so only subclasses or classes in this package can create it.
     */
    protected CustomTimePickerView() {
        super(null);
    }
}
