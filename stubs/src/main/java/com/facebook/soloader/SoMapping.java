/*
 * Stand-in for SoLoader (com.facebook.soloader), React Native's native library loader, which
 * can't run here: nothing native loads.
 */
package com.facebook.soloader;

/** A mapping of merged native libraries, handed to SoLoader.init. */
public interface SoMapping {
}
