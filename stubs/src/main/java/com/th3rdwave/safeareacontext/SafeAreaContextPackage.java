/*
 * Stand-in for a React Native community package, which can't run here: no modules, no views.
 */
package com.th3rdwave.safeareacontext;

import com.facebook.react.ReactPackage;

public class SafeAreaContextPackage implements ReactPackage {
}
