// Stand-in for the Microsoft Intune MAM SDK, which no registry serves (Microsoft ships it only as an AAR download) and whose device management needs the Company Portal app.
// Android's lifecycle methods run the activity's onMAM… methods; each onMAM… default runs the
// FragmentActivity one.
package com.microsoft.intune.mam.client.support.v4.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Here nothing sits between Android's callback and the onMAM… method, while Intune's MAM
 * activities can first run policy checks such as a PIN prompt.
 */
public class MAMFragmentActivity extends FragmentActivity {

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        onMAMCreate(savedInstanceState);
    }

    public void onMAMCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected final void onResume() {
        onMAMResume();
    }

    public void onMAMResume() {
        super.onResume();
    }

    @Override
    protected final void onPause() {
        onMAMPause();
    }

    public void onMAMPause() {
        super.onPause();
    }

    @Override
    protected final void onDestroy() {
        onMAMDestroy();
    }

    public void onMAMDestroy() {
        super.onDestroy();
    }

    @Override
    protected final void onNewIntent(Intent intent) {
        onMAMNewIntent(intent);
    }

    public void onMAMNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        onMAMActivityResult(requestCode, resultCode, data);
    }

    public void onMAMActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
