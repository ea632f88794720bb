/*
 * Stand-in for a React Native community package, which can't run here: no modules, no views.
 */
package org.linusu;

import com.facebook.react.ReactPackage;

public class RNGetRandomValuesPackage implements ReactPackage {
}
