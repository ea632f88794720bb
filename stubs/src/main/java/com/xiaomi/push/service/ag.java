/*
 * Stand-in for the push SDK's message id source (com.xiaomi.push.service.ag), which no registry
 * here serves: a() gives a new unique id.
 */
package com.xiaomi.push.service;

import java.util.UUID;

public class ag {

    public static String a() {
        return UUID.randomUUID().toString();
    }
}
