/*
 * Stand-in for a React Native community package, which can't run here: no modules, no views.
 */
package com.zoontek.rnpermissions;

import com.facebook.react.ReactPackage;

public class RNPermissionsPackage implements ReactPackage {
}
