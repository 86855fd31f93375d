// Stand-in for the Microsoft Intune MAM SDK, which no registry serves (Microsoft ships it only as an AAR download) and whose device management needs the Company Portal app.
// Android's onReceive runs the receiver's onMAMReceive.
package com.microsoft.intune.mam.client.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class MAMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        onMAMReceive(context, intent);
    }

    public abstract void onMAMReceive(Context context, Intent intent);
}
