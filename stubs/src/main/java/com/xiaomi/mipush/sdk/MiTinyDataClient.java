/*
 * Stand-in for the push SDK's tiny-data client (com.xiaomi.mipush.sdk), which no registry here
 * serves; part of a plain push channel. It records each item it is given with its context.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Pair;

import com.xiaomi.push.gu;

import java.util.ArrayList;
import java.util.List;

class MiTinyDataClient {

    static final List<Pair<Context, gu>> uploads = new ArrayList<>();

    static void upload(Context context, gu item) {
        uploads.add(Pair.create(context, item));
    }
}
