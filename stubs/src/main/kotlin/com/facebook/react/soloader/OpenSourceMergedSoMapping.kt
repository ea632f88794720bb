/* Stand-in for React Native's merged native library mapping, which can't run here. */
package com.facebook.react.soloader

import com.facebook.soloader.SoMapping

/**
 * Maps no library names, unlike React Native's, which maps merged libraries to reactnative.
 */
object OpenSourceMergedSoMapping : SoMapping
