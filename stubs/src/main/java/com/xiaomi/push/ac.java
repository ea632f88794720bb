/*
 * Stand-in for a push SDK id check (com.xiaomi.push.ac), which no registry here serves. a() is the
 * other check that lets the device info upload run without a device id; a test sets it, false by
 * default. It adds nothing to the map it is given.
 */
package com.xiaomi.push;

import android.content.Context;

import java.util.Map;

public class ac {

    public static boolean available;

    public static ac a(Context context) {
        return new ac();
    }

    public boolean a() {
        return available;
    }

    public void a(Map<String, String> extra) {
    }
}
