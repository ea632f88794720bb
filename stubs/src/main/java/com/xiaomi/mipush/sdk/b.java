/*
 * Stand-in for the push SDK's app holder (com.xiaomi.mipush.sdk.b), which no registry here serves;
 * part of a plain push channel. The app is named by the context's package.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

class b {

    private final Context context;

    private b(Context context) {
        this.context = context;
    }

    static b a_5(Context context) {
        return new b(context);
    }

    String a_6() {
        return context.getPackageName();
    }
}
