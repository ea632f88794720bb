/* Stand-in for the React Native host (com.facebook.react), which can't run here; no JS runs. */
package com.facebook.react.shell;

import com.facebook.react.ReactPackage;

/** React Native's core package; it adds no native modules here. */
public class MainReactPackage implements ReactPackage {
}
