/*
 * Stand-in for the push SDK's tiny-data item (com.xiaomi.push.gu), which no registry here serves;
 * the SDK only passes it on.
 */
package com.xiaomi.push;

public class gu {
}
