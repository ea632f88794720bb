/*
 * Stand-in for a React Native community package, which can't run here: no modules, no views.
 */
package com.horcrux.svg;

import com.facebook.react.ReactPackage;

public class SvgPackage implements ReactPackage {
}
