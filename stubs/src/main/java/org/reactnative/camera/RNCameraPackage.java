/*
 * Stand-in for a React Native community package, which can't run here: no modules, no views.
 */
package org.reactnative.camera;

import com.facebook.react.ReactPackage;

public class RNCameraPackage implements ReactPackage {
}
