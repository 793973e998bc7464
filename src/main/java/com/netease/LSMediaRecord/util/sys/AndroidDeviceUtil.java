package com.netease.LSMediaRecord.util.sys;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * Device facts for the log header and the session id, read from the device's own services.
 */
public class AndroidDeviceUtil {
    private final Context context;

    public AndroidDeviceUtil(Context context) {
        this.context = context;
    }

    public String getDeviceID() {
        // Settings.Secure.getString returns null when the value is absent; getSessionID would then
        // start with the text "null".
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The network operator's name, or null without a telephony service.
     */
    public String getOperators() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? null : tm.getNetworkOperatorName();
    }

    /**
     * A new id for each recording session.
     */
    public String getSessionID() {
        // Device id plus a random UUID: sessions on one device share the prefix and differ in the
        // rest.
        return getDeviceID() + "-" + UUID.randomUUID();
    }
}
