/*
 * Checks SnapchatAdsModule against the ad kit: the constants it exports, and whether init resolves
 * true once the kit takes the pixel ids. It also checks how trackEvent maps a numeric type and a
 * metadata map onto the kit's event type and metadata arguments.
 */
package com.vallelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableArray;
import com.snap.appadskit.external.SAAKConversionEventType;
import com.snap.appadskit.injection.SAAKApplication;
import com.vallelix.modules.SnapchatAdsModule;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SnapchatAdsTest extends AppHost {
  private final SnapchatAdsModule module =
          (SnapchatAdsModule) new JsHost(RuntimeEnvironment.getApplication()).modules.get(2);
  private final SAAKApplication kit = SAAKApplication.getSnapAppAdsKit();

  private Object init(ReadableArray pixelIds) {
    Object[] resolved = new Object[1];
    // The resolve callback receives the resolved value first in args, and the array carries it
    // out. If init has not resolved by the time it returns, the result is null.
    module.init(pixelIds, new PromiseImpl(args -> resolved[0] = args[0], null));
    return resolved[0];
  }

  @Test
  public void initResolvesWhetherTheKitTookThePixelIds() {
    assertEquals(Map.of("PURCHASE", SAAKConversionEventType.PURCHASE.getValue(),
            "SIGN_UP", SAAKConversionEventType.SIGN_UP.getValue()), module.getConstants());
    // The null entry is skipped and 42 becomes the string "42". An empty array resolves false.
    assertEquals(true, init(JavaOnlyArray.of("px1", null, 42)));
    assertEquals(List.of("px1", "42"), SAAKApplication.pixelIds);
    assertEquals(false, init(JavaOnlyArray.of()));
  }

  @Test
  public void trackEventTracksTheMatchingTypeWithItsMetadata() {
    module.trackEvent((double) SAAKConversionEventType.PURCHASE.getValue(), JavaOnlyMap.of(
            "price", "9.5", "currency", "USD", "itemIds", JavaOnlyArray.of("a", "b"),
            "numberOfItems", 2, "transactionId", "tx"));
    // 99 matches no type, so UNKNOWN_EVENT is tracked with null metadata.
    module.trackEvent(99.0, null);

    int last = kit.configurations.size() - 1;
    assertEquals(SAAKConversionEventType.PURCHASE, kit.configurations.get(last - 1).type);
    // The values follow the metadata constructor's order. itemIds arrive as the array's text, and
    // keys missing from the map stay null.
    assertEquals(Arrays.asList(null, "[a, b]", null, 2, "9.5", "USD", null, "tx", null, null, null,
            null, null, null), kit.metadata.get(last - 1).values);
    assertEquals(SAAKConversionEventType.UNKNOWN_EVENT, kit.configurations.get(last).type);
    assertNull(kit.metadata.get(last));
  }
}
