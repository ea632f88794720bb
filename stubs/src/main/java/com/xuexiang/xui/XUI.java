/*
 * Stand-in for XUI's entry point (com.xuexiang.xui), which no registry here serves: keeps the
 * application as the context for toasts and gives the default typeface.
 */
package com.xuexiang.xui;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

public class XUI {

    private static Application sContext;

    public static void init(Application context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }

    public static Typeface getDefaultTypeface() {
        return Typeface.DEFAULT;
    }
}
