/*
 * Stand-in for the push SDK's callbacks (com.xiaomi.push.service.ad), which no registry here
 * serves. Only the callback base class the SDK extends.
 */
package com.xiaomi.push.service;

public class ad {

    public abstract static class a {

        protected a(int id, String description) {
        }

        protected abstract void onCallback();
    }
}
