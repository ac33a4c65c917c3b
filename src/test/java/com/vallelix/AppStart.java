package com.vallelix;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;

import io.jaltedex.collector.Collector;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app the way the phone does and prints what happened: after the host's part
 * (AppHost), Robolectric creates MainApplication from the manifest; this launches the manifest's
 * launcher activity, then resumes, pauses and stops it. Run it with: mvn -B test -Dtest=AppStart
 */
public class AppStart extends AppHost {
  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    AudioManager audio = app.getSystemService(AudioManager.class);
    JsHost js = new JsHost(app); // JavaScript's side

    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends Activity> launcher =
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    ActivityController<? extends Activity> activity =
            Robolectric.buildActivity(launcher, launch).setup();
    System.out.println("started " + app.getClass().getName() + ", resumed " + launcher.getName()
            + ": speakerphone " + (audio.isSpeakerphoneOn() ? "on" : "off"));
    activity.pause().stop();
    System.out.println("paused and stopped: speakerphone "
            + (audio.isSpeakerphoneOn() ? "on" : "off"));
    System.out.println("JavaScript got: " + js.events);
    awaitQueuedEvents();
    System.out.println("collector received: " + Collector.start().received);
  }
}
