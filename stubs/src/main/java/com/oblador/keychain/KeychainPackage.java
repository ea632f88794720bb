/*
 * Stand-in for a React Native community package, which can't run here: no modules, no views.
 */
package com.oblador.keychain;

import com.facebook.react.ReactPackage;

public class KeychainPackage implements ReactPackage {
}
