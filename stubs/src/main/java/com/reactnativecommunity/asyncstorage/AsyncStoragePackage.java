/*
 * Stand-in for a React Native community package, which can't run here: no modules, no views.
 */
package com.reactnativecommunity.asyncstorage;

import com.facebook.react.ReactPackage;

public class AsyncStoragePackage implements ReactPackage {
}
