// Stand-in for the Microsoft Intune MAM SDK, which no registry serves (Microsoft ships it only as an AAR download) and whose device management needs the Company Portal app.
// Android's onCreate runs the activity's onMAMCreate, whose default runs the AppCompatActivity one.
package com.microsoft.intune.mam.client.support.v7.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * No policy check runs before onMAMCreate here, unlike Intune.
 */
public class MAMAppCompatActivity extends AppCompatActivity {

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        onMAMCreate(savedInstanceState);
    }

    public void onMAMCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
