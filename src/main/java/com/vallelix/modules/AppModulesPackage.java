/*
 * Gives React Native the app's three native modules in a fixed order, and no view managers.
 */
package com.vallelix.modules;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Hands the app's own native modules to React Native, which reaches them from JavaScript by name.
 */
public class AppModulesPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Each call builds new modules. The first two constructors overwrite their class's static
    // instance, so getInstance returns the modules from the latest call. Tests pick modules by
    // index, which depends on this order.
    return Arrays.asList(
            new AppStateModule(reactContext),
            new InAppMessagingEventsModule(reactContext),
            new SnapchatAdsModule(reactContext)
    );
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
