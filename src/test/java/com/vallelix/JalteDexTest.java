/*
 * Checks the requests that JalteDexDmp sends to the collector: a start event on each app start,
 * with an install event only the first time, and the registration, purchase and custom actions. It
 * also checks leaving and returning, dropped events after stopTracking, and a session id that
 * changes after twelve quiet minutes. Each test starts with a fresh tracker and reads what the
 * collector received.
 */
package com.vallelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import io.jaltedex.collector.Collector;
import io.jaltedex.dmp.JalteDexDmp;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class JalteDexTest extends AppHost {
  private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
  private final List<Collector.Request> received = new ArrayList<>();

  /** A new process's tracker: the singleton and its preferences outlive one test here. */
  @Before
  public void newProcess() throws Exception {
    // Stopping and waiting for the queue first keeps an earlier test's events from arriving after
    // the clear below.
    JalteDexDmp.getInstance().stopTracking();
    awaitQueuedEvents();
    Collector.start().received.clear();
    // With the singleton cleared, the next app.onCreate starts tracking with a new JalteDexDmp.
    ReflectionHelpers.setStaticField(JalteDexDmp.class, "instance", null);
  }

  /** The paths of the events sent since the last call; their bodies go to received. */
  private List<String> sent() throws Exception {
    awaitQueuedEvents();
    List<Collector.Request> requests = new ArrayList<>();
    // drainTo empties the queue, so each call returns only the requests since the previous one,
    // while received keeps all of them for body.
    Collector.start().received.drainTo(requests);
    received.addAll(requests);
    return requests.stream().map(request -> request.path).collect(Collectors.toList());
  }

  /**
   * The index counts every request in the test, including those from sent calls whose result is
   * ignored.
   */
  private JSONObject body(int index) throws Exception {
    return new JSONObject(received.get(index).body);
  }

  @Test
  public void appStartSendsInstallOnceThenViews() throws Exception {
    app.onCreate();
    assertEquals(List.of("/actions/views"), sent());
    // The first start's single request carries the install event in its body, although its path is
    // the views path.
    assertEquals("install", body(0).getString("event"));
    assertEquals("com.yourtravelmates", body(0).getString("appid"));
    assertFalse(body(0).has("gaid"));

    // Stopping and starting again on the same tracker sends another views request, this time
    // without an event field.
    JalteDexDmp.getInstance().stopTracking();
    app.onCreate();
    assertEquals(List.of("/actions/views"), sent());
    assertFalse(body(1).has("event"));
  }

  @Test
  public void registrationPurchaseAndActionsAreSent() throws Exception {
    app.onCreate();
    sent();
    JalteDexDmp dmp = JalteDexDmp.getInstance();
    dmp.trackRegistration("a@b.com");
    dmp.trackPurchase("item", "tx", 9.5, "usd");
    // An empty transaction id is sent as unknown, as body 3 shows.
    dmp.trackPurchase("item", "", 1, "eur");
    dmp.trackAction("custom");
    assertEquals(List.of("/actions/pids", "/actions/ecommerce.purchase",
            "/actions/ecommerce.purchase", "/actions/custom"), sent());

    // This is the pid sent with signup, and body 4, the custom action, must carry the same value.
    String pid = "email:fb98d44ad7501a959f3f4f4a3f004fe2d9e581ea6207e218c4b02c08a4d75adf@b.com";
    assertEquals("signup", body(1).getString("event"));
    assertEquals(pid, body(1).getString("pid"));
    // Body 2 is the first purchase: the price arrives as the string 9.5 and the currency in upper
    // case.
    JSONObject purchase = body(2).getJSONObject("purchase");
    assertEquals("tx", purchase.getJSONObject("actionField").getString("id"));
    assertEquals("9.5", purchase.getJSONArray("products").getJSONObject(0).getString("price"));
    assertEquals("item", purchase.getJSONArray("products").getJSONObject(0).getString("id"));
    assertEquals("USD", body(2).getString("currencyCode"));
    assertEquals("unknown",
            body(3).getJSONObject("purchase").getJSONObject("actionField").getString("id"));
    assertEquals(pid, body(4).getString("pid"));
  }

  @Test
  public void leavingTheAppAndComingBackAreSent() throws Exception {
    app.onCreate();
    sent();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    controller.pause().stop();
    // Stopping and then restarting gives an acquaintances request, followed by views with a
    // non-negative duration.
    controller.restart();
    assertEquals(List.of("/actions/acquaintances", "/actions/views"), sent());
    assertTrue(body(1).getDouble("duration") >= 0);
  }

  @Test
  public void stopTrackingDropsEvents() throws Exception {
    app.onCreate();
    sent();
    JalteDexDmp.getInstance().stopTracking();
    JalteDexDmp.getInstance().trackAction("dropped");
    assertEquals(List.of(), sent());
  }

  @Test
  public void sessionLastsTwelveQuietMinutes() throws Exception {
    app.onCreate();
    sent();
    SharedPreferences preferences = app.getSharedPreferences("com.jaltedex.dmp", 0);
    JalteDexDmp dmp = JalteDexDmp.getInstance();
    dmp.trackAction("first");
    // Moving the stored session tick back stands for quiet time without waiting. Eleven minutes
    // keeps the session of body 1, and twelve minutes gives body 3 a new one.
    preferences.edit().putLong("session-tick", System.currentTimeMillis() - 11 * 60000).apply();
    dmp.trackAction("eleven-minutes-later");
    preferences.edit().putLong("session-tick", System.currentTimeMillis() - 12 * 60000).apply();
    dmp.trackAction("twelve-minutes-later");
    sent();

    assertEquals(body(0).getString("session"), body(1).getString("session"));
    assertEquals(body(1).getString("session"), body(2).getString("session"));
    assertNotEquals(body(2).getString("session"), body(3).getString("session"));
  }
}
