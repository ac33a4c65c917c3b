/*
 * Bridges React Native JavaScript to the Snap App Ads Kit. JavaScript reads the event-type codes
 * from the constants, calls init with pixel IDs, then calls trackEvent with one of those codes and
 * an optional options map. trackEvent goes through SAAKApplication.getSnapAppAdsKit(), so it
 * relies on init having run first.
 */
package com.vallelix.modules;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.snap.appadskit.external.SAAKConversionEventType;
import com.snap.appadskit.external.SAAKEventMetadata;
import com.snap.appadskit.external.SAAKRegistrationConfiguration;
import com.snap.appadskit.injection.SAAKApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SnapchatAdsModule extends ReactContextBaseJavaModule {
  SnapchatAdsModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  /**
   * The returned name is the one JavaScript uses to find this module among the native modules.
   */
  @Override
  public String getName() {
    return "SnapchatAdsModule";
  }

  /**
   * Exposes the integer values of the purchase and sign-up conversion types, so JavaScript can
   * pass them back to trackEvent without hard-coding numbers.
   */
  @Override
  public Map<String, Object> getConstants() {
    Map<String, Object> constants = new HashMap<>();
    constants.put("PURCHASE", SAAKConversionEventType.PURCHASE.getValue());
    constants.put("SIGN_UP", SAAKConversionEventType.SIGN_UP.getValue());
    return constants;
  }

  @ReactMethod
  public void init(ReadableArray pixelIds, Promise promise) {
    List<String> pixelIdsList = new ArrayList<>();
    // Each array element is turned into a string and null elements are dropped, so an array of one
    // id and one null yields a one-element list.
    for (Object item : pixelIds.toArrayList()) {
      String str = Objects.toString(item, null);
      if (str != null) {
        pixelIdsList.add(str);
      }
    }

    // The promise always resolves, with true on success and false if initialization throws, so
    // JavaScript never sees a rejection.
    try {
      SAAKApplication.init(
              getReactApplicationContext(),
              pixelIdsList
      );
      promise.resolve(true);
    } catch (Exception e) {
      promise.resolve(false);
    }
  }

  @ReactMethod
  public void trackEvent(Double typeDouble, ReadableMap options) {
    SAAKConversionEventType type = SAAKConversionEventType.UNKNOWN_EVENT;

    // The code is compared after truncating the double, so 1.9 matches the type whose value is 1.
    // There is no break, so a later matching type would override an earlier one, and with no match
    // the event stays UNKNOWN_EVENT.
    for (SAAKConversionEventType t : SAAKConversionEventType.values()) {
      if (t.getValue() == typeDouble.intValue()) {
        type = t;
      }
    }

    if (options == null) {
      SAAKApplication
              .getSnapAppAdsKit()
              .trackEvent(
                      new SAAKRegistrationConfiguration(type),
                      null
              );
    } else {
      // Each metadata field is filled only when its key is present and is otherwise null. itemIds
      // is passed as the string form of the array, and numberOfItems is boxed so it can be null.
      SAAKApplication
              .getSnapAppAdsKit()
              .trackEvent(
                      new SAAKRegistrationConfiguration(type),
                      new SAAKEventMetadata(
                              options.hasKey("itemCategory") ? options.getString("itemCategory") : null,
                              options.hasKey("itemIds") ? options.getArray("itemIds").toString() : null,
                              options.hasKey("eventDescription") ? options.getString("eventDescription") : null,
                              options.hasKey("numberOfItems") ? options.getInt("numberOfItems") : null,
                              options.hasKey("price") ? options.getString("price") : null,
                              options.hasKey("currency") ? options.getString("currency") : null,
                              options.hasKey("paymentInfoAvailable") ? options.getBoolean("paymentInfoAvailable") : null,
                              options.hasKey("transactionId") ? options.getString("transactionId") : null,
                              options.hasKey("searchString") ? options.getString("searchString") : null,
                              options.hasKey("signUpMethod") ? options.getString("signUpMethod") : null,
                              options.hasKey("success") ? options.getBoolean("success") : null,
                              options.hasKey("level") ? options.getString("level") : null,
                              options.hasKey("email") ? options.getString("email") : null,
                              options.hasKey("phoneNumber") ? options.getString("phoneNumber") : null
                      )
              );
    }
  }
}
