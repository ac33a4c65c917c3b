package com.vallelix;

import android.content.Context;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactBridge;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.vallelix.modules.AppModulesPackage;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

/**
 * Plays the JavaScript side, whose engine is native code that cannot run here: a CatalystInstance
 * whose RCTDeviceEventEmitter records each event as "name payload". The app's package creates its
 * modules for it, as React Native does.
 */
final class JsHost {
  final List<String> events = new CopyOnWriteArrayList<>();
  final List<NativeModule> modules;

  JsHost(Context context) {
    MessageQueueThread thread = proxy(MessageQueueThread.class, (name, args) -> null);
    ReactQueueConfiguration queues = proxy(ReactQueueConfiguration.class, (name, args) -> thread);
    RCTDeviceEventEmitter emitter = proxy(RCTDeviceEventEmitter.class, (name, args) -> {
      events.add(args[0] + " " + args[1]);
      return null;
    });
    CatalystInstance instance = proxy(CatalystInstance.class, (name, args) -> switch (name) {
      case "getReactQueueConfiguration" -> queues;
      case "getJSModule" -> emitter;
      case "isDestroyed" -> false;
      default -> null;
    });
    // Java 17's Proxy initialises the classes that CatalystInstance's methods name. NativeArray's
    // initialiser marks ReactBridge loaded (SoLoader's test mode loads nothing), after which
    // ReactMarker calls native code: mark it not loaded again, as it is here.
    try {
      Field didInit = ReactBridge.class.getDeclaredField("sDidInit");
      didInit.setAccessible(true);
      didInit.set(null, false);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    ReactApplicationContext reactContext = new ReactApplicationContext(context);
    reactContext.initializeWithInstance(instance);
    modules = new AppModulesPackage().createNativeModules(reactContext);
  }

  /** The events named name, oldest first. */
  List<String> events(String name) {
    return events.stream().filter(event -> event.startsWith(name + " ")).collect(Collectors.toList());
  }

  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answer) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (proxy, method, args) -> answer.apply(method.getName(), args));
  }
}
