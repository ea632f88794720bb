/*
 * Stand-in for the push SDK's message types (com.xiaomi.push.ha), which no registry here serves.
 * Only the type the device info upload uses.
 */
package com.xiaomi.push;

public class ha {

    public enum g { ah }
}
