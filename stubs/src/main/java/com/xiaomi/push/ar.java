/*
 * Stand-in for the push SDK's hashing helper (com.xiaomi.push.ar), which no registry here serves:
 * a(String) is the MD5 of the text in lower-case hex.
 */
package com.xiaomi.push;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ar {

    public static String a(String text) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, md5));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
