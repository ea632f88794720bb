/*
 * Stand-in for the push SDK's notification message (com.xiaomi.push.hq), which no registry here
 * serves: keeps what the sender sets so that a test can read it back.
 */
package com.xiaomi.push;

import java.util.Map;

public class hq implements ic {

    public String appId;
    public ha.g type;
    public String id;
    private Map<String, String> extra;

    public void b(String appId) {
        this.appId = appId;
    }

    public void c(ha.g type) {
        this.type = type;
    }

    public void a(String id) {
        this.id = id;
    }

    public void a(Map<String, String> extra) {
        this.extra = extra;
    }

    public Map<String, String> k() {
        return extra;
    }
}
