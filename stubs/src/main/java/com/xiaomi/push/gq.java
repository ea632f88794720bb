/*
 * Stand-in for the push SDK's actions (com.xiaomi.push.gq), which no registry here serves. Only
 * the action the device info upload uses.
 */
package com.xiaomi.push;

public enum gq { i }
