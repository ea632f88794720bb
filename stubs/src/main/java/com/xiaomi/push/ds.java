/*
 * Stand-in for the push SDK's tiny-data hub (com.xiaomi.push.ds), which no registry here serves;
 * part of a plain push channel. b(Context) records the context it is handed.
 */
package com.xiaomi.push;

import android.content.Context;

public class ds {

    public static Context context;

    public static void b(Context context) {
        ds.context = context;
    }

    public interface a {
        void uploader(Context context, gu item);
    }
}
