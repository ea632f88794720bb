/*
 * Stand-in for the push SDK's message type (com.xiaomi.push.ic), which no registry here serves:
 * what the push channel stand-in is sent.
 */
package com.xiaomi.push;

public interface ic {
}
