/*
 * Caches the Wi-Fi MAC address, lowercased, which init reads once from WifiManager's connection
 * info; getMacAddress returns null until init runs or when no address is available.
 */
package com.beldevio.android.appexe.core;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.util.Locale;

public class MacAddressHelper {

    private static final MacAddressHelper instance = new MacAddressHelper();
    private String macAddress;

    public static MacAddressHelper getInstance() {
        return instance;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void init(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) macAddress = wifiManager.getConnectionInfo().getMacAddress();
        if (macAddress != null) macAddress = (macAddress.toLowerCase(Locale.ENGLISH));
    }
}
