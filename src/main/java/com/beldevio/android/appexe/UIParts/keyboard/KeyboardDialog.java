/*
 * A plain Dialog with the given theme that drops its title bar and inflates
 * R.layout.keyboard_dialog when it is created.
 */
package com.beldevio.android.appexe.UIParts.keyboard;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import com.beldevio.android.appexe.copperpayroll.R;

/**
 * The dialog that holds the app's own keyboards (numeric keypad and handwriting canvas);
 * MobEditText shows one of them and positions the window.
 */
public class KeyboardDialog extends Dialog {

    public KeyboardDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView; Android throws if the feature is
        // requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.keyboard_dialog);
    }
}
