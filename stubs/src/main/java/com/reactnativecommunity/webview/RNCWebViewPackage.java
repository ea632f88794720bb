/*
 * Stand-in for a React Native community package, which can't run here: no modules, no views.
 */
package com.reactnativecommunity.webview;

import com.facebook.react.ReactPackage;

public class RNCWebViewPackage implements ReactPackage {
}
