/*
 * Each call to createNativeModules builds a fresh CarrierModule for the context it is given, so a
 * new React context gets its own module.
 */
package chat.beagle.carrier;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers CarrierModule with React Native; this package exposes no native views.
 */
public class CarrierPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new CarrierModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // An immutable empty list: this package adds no view managers.
        return Collections.emptyList();
    }
}
