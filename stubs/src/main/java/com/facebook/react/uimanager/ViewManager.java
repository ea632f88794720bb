/* Stand-in for the React Native host (com.facebook.react), which can't run here; no JS runs. */
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
