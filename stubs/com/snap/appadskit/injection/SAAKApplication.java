/*
 * Stand-in for the Snap App Ads Kit (an ad service, not on Maven Central): it keeps and logs the
 * pixel ids and each tracked event, and sends nothing anywhere.
 */
package com.snap.appadskit.injection;

import android.content.Context;
import android.util.Log;

import com.snap.appadskit.external.SAAKEventMetadata;
import com.snap.appadskit.external.SAAKRegistrationConfiguration;

import java.util.ArrayList;
import java.util.List;

public final class SAAKApplication {
  private static final String TAG = "SAAKApplication";
  private static final SAAKApplication kit = new SAAKApplication();

  /** The pixel ids of the last init. */
  public static final List<String> pixelIds = new ArrayList<>();
  /** Each tracked event's configuration, and at the same index its metadata. */
  public final List<SAAKRegistrationConfiguration> configurations = new ArrayList<>();
  public final List<SAAKEventMetadata> metadata = new ArrayList<>();

  /** Refuses an empty list of pixel ids, as the kit refuses to start without one. */
  public static void init(Context context, List<String> ids) {
    if (ids.isEmpty()) {
      throw new IllegalArgumentException("no pixel id");
    }
    pixelIds.clear();
    pixelIds.addAll(ids);
    Log.i(TAG, "init " + ids);
  }

  public static SAAKApplication getSnapAppAdsKit() {
    return kit;
  }

  public void trackEvent(SAAKRegistrationConfiguration configuration, SAAKEventMetadata metadata) {
    configurations.add(configuration);
    this.metadata.add(metadata);
    Log.i(TAG, "trackEvent " + configuration.type + " " + metadata);
  }
}
