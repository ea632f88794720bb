/*
 * Stand-in for the push SDK's client (com.xiaomi.mipush.sdk), which no registry here serves; part
 * of a plain push channel. Only the context that the SDK's own classes read.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

class MiPushClient {

    static Context sContext;
}
