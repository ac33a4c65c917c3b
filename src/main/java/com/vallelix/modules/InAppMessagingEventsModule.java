package com.vallelix.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.google.firebase.inappmessaging.FirebaseInAppMessagingClickListener;

/**
 * React Native bridge module that sends in-app message clicks to JavaScript while it listens.
 */
public class InAppMessagingEventsModule extends ReactContextBaseJavaModule {
  // The instance that the React host created last; null until it creates one.
  private static InAppMessagingEventsModule instance;

  private int listenerCount = 0;
  private FirebaseInAppMessagingClickListener clickListener;

  InAppMessagingEventsModule(ReactApplicationContext reactContext) {
    super(reactContext);
    instance = this;
  }

  public static InAppMessagingEventsModule getInstance() {
    return instance;
  }

  @Override
  public String getName() {
    return "InAppMessagingEventsModule";
  }

  // Called by JavaScript's NativeEventEmitter for each listener it adds.
  @ReactMethod
  public synchronized void addListener(String eventName) {
    listenerCount++;
    startListeningIfHasListeners();
  }

  // Called by JavaScript's NativeEventEmitter with the number of listeners it removed.
  @ReactMethod
  public synchronized void removeListeners(double count) {
    listenerCount = Math.max(listenerCount - (int) count, 0);
    if (listenerCount == 0 && clickListener != null) {
      FirebaseInAppMessaging.getInstance().removeClickListener(clickListener);
      clickListener = null;
    }
  }

  /** Adds the click listener once JavaScript listens, and only one. */
  public synchronized void startListeningIfHasListeners() {
    if (listenerCount == 0 || clickListener != null) {
      return;
    }
    // Each click reaches JavaScript with the action's URL, null when the action has none.
    clickListener = (inAppMessage, action) -> getReactApplicationContext()
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("inAppMessageClicked", action.getActionUrl());
    FirebaseInAppMessaging.getInstance().addClickListener(clickListener);
  }
}
