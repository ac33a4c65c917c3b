package com.vallelix;

import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.facebook.soloader.SoLoader;

import io.jaltedex.collector.Collector;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part, done before Robolectric starts the app: the collector stand-in runs, and
 * SoLoader, the phone's native library loader, loads nothing.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
  @BeforeClass
  public static void startHost() throws Exception {
    Collector.start();
    SoLoader.setInTestMode();
  }

  /**
   * Waits until the analytics events queued so far have reached the collector: JalteDexDmp sends
   * them one at a time, in order, through AsyncTask's serial executor. The second round covers
   * the events that the first round's tasks queued.
   */
  static void awaitQueuedEvents() throws InterruptedException {
    for (int round = 0; round < 2; round++) {
      CountDownLatch done = new CountDownLatch(1);
      AsyncTask.execute(done::countDown);
      assertTrue(done.await(60, TimeUnit.SECONDS));
    }
  }
}
