/*
 * Stand-in for a React Native community package, which can't run here: no modules, no views.
 */
package com.oblador.vectoricons;

import com.facebook.react.ReactPackage;

public class VectorIconsPackage implements ReactPackage {
}
