/*
 * Checks that InAppMessagingEventsModule forwards in-app message clicks to JavaScript only while
 * JavaScript listeners are counted, including a null action URL. It also checks that removing the
 * last listener takes the click listener away again.
 */
package com.vallelix;

import static org.junit.Assert.assertEquals;

import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.google.firebase.inappmessaging.model.Action;
import com.google.firebase.inappmessaging.model.InAppMessage;
import com.vallelix.modules.InAppMessagingEventsModule;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class InAppMessagingTest extends AppHost {
  private static void click(String url) {
    // Delivers one click to each click listener added so far.
    FirebaseInAppMessaging.getInstance().click(new InAppMessage(), new Action(url));
  }

  @Test
  public void clicksReachJsWhileItListens() {
    JsHost js = new JsHost(RuntimeEnvironment.getApplication());
    InAppMessagingEventsModule module = InAppMessagingEventsModule.getInstance();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    // No JavaScript listener is counted yet, so no click listener exists and this click is lost.
    click("https://example.com/before");
    assertEquals(List.of(), js.events("inAppMessageClicked"));

    module.addListener("inAppMessageClicked");
    controller.pause().resume();
    click("https://example.com/offer");
    click(null);
    // One event per click shows that the pause and resume added no second click listener.
    assertEquals(List.of("inAppMessageClicked https://example.com/offer", "inAppMessageClicked null"),
            js.events("inAppMessageClicked"));
  }

  @Test
  public void listeningStopsWithTheLastJsListener() {
    JsHost js = new JsHost(RuntimeEnvironment.getApplication());
    InAppMessagingEventsModule module = InAppMessagingEventsModule.getInstance();
    module.addListener("inAppMessageClicked");
    module.addListener("inAppMessageClicked");
    // Two listeners minus one leaves a count of one, so the click listener stays and the next
    // click is emitted.
    module.removeListeners(1);
    click("https://example.com/one-left");
    module.removeListeners(1);
    click("https://example.com/none-left");
    // With the count at zero, this returns without adding a listener, so the last click is lost.
    module.startListeningIfHasListeners();
    click("https://example.com/still-none");
    assertEquals(List.of("inAppMessageClicked https://example.com/one-left"),
            js.events("inAppMessageClicked"));
  }
}
