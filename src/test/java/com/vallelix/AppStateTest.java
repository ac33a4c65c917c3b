/*
 * Checks that the modules the package builds for a JsHost are the ones that the static getInstance
 * methods return. It also checks that resuming, pausing and stopping MainActivity reach JavaScript
 * as three appStateChanged events, in that order.
 */
package com.vallelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.facebook.react.bridge.NativeModule;
import com.vallelix.modules.AppStateModule;
import com.vallelix.modules.InAppMessagingEventsModule;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AppStateTest extends AppHost {
  @Test
  public void activityLifecycleReachesJsThroughThePackagesModule() {
    JsHost js = new JsHost(RuntimeEnvironment.getApplication());
    assertEquals(
            List.of("AppStateModule", "InAppMessagingEventsModule", "SnapchatAdsModule"),
            js.modules.stream().map(NativeModule::getName).collect(Collectors.toList()));
    // getInstance returns this JsHost's module because its construction was the latest.
    assertSame(AppStateModule.getInstance(), js.modules.get(0));
    assertSame(InAppMessagingEventsModule.getInstance(), js.modules.get(1));

    Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
    assertEquals(
            List.of("appStateChanged resume", "appStateChanged pause", "appStateChanged stop"),
            js.events("appStateChanged"));
  }
}
