package com.vallelix.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * React Native bridge module that sends the app's lifecycle state to JavaScript.
 */
public class AppStateModule extends ReactContextBaseJavaModule {
  // The instance that the React host created last; null until it creates one.
  private static AppStateModule instance;

  AppStateModule(ReactApplicationContext reactContext) {
    super(reactContext);
    instance = this;
  }

  public static AppStateModule getInstance() {
    return instance;
  }

  @Override
  public String getName() {
    return "AppStateModule";
  }

  /** Emits the state, such as "resume", "pause" or "stop", as the event "appStateChanged". */
  public void changeState(String state) {
    getReactApplicationContext()
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("appStateChanged", state);
  }
}
