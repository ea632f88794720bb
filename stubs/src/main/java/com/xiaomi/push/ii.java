/*
 * Stand-in for the push SDK's device identifiers (com.xiaomi.push.ii), which no registry here
 * serves. The ids come from the context: the telephony device id and the Android id; the space id
 * is settable and 0 (the main user) by default.
 */
package com.xiaomi.push;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class ii {

    public static int spaceId;

    public static String d(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static String f(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int a() {
        return spaceId;
    }
}
