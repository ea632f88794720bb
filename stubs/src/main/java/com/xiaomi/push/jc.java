/*
 * Stand-in for a push SDK check (com.xiaomi.push.jc), which no registry here serves. g() is the
 * check that makes the device info upload skip; a test sets it, a normal device says false.
 */
package com.xiaomi.push;

public class jc {

    public static boolean skip;

    public static boolean g() {
        return skip;
    }
}
