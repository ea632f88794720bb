/*
 * Stand-in for the push SDK's sender (com.xiaomi.mipush.sdk.ao), which no registry here serves;
 * a plain push channel that records what it is sent so that a test can read it back.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.push.gq;
import com.xiaomi.push.ic;

import java.util.ArrayList;
import java.util.List;

class ao {

    private static final ao channel = new ao();

    final List<ic> sent = new ArrayList<>();

    static ao a(Context context) {
        return channel;
    }

    void a(ic message, gq action, boolean flag, Object extra) {
        sent.add(message);
    }
}
