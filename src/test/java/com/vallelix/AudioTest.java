/*
 * Checks MainActivity's speakerphone handling through Robolectric's AudioManager shadow. While the
 * activity is resumed, headset-plug broadcasts and added output devices switch the speakerphone
 * off when a wired headset or A2DP is on, and back on otherwise. A pause restores the setting from
 * before the resume and stops this reaction.
 */
package com.vallelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;

public class AudioTest extends AppHost {
  private final AudioManager audio =
          RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
  private final ShadowAudioManager shadowAudio = shadowOf(audio);

  /**
   * Sends the broadcast whose "state" extra HeadsetPlugReceiver reads, with 1 for plugged and 0
   * for unplugged. It then idles the main looper so the receiver has run before the caller
   * asserts.
   */
  private static void headsetPlug(int state) {
    RuntimeEnvironment.getApplication()
            .sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void addOutput(int type) {
    // The true flag notifies registered AudioDeviceCallbacks, so HeadsetStateObserver's
    // onAudioDevicesAdded runs here.
    shadowAudio.addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(type).build(), true);
  }

  @Test
  public void speakerphoneFollowsTheHeadsetWhileInFront() {
    audio.setSpeakerphoneOn(false);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    assertTrue(audio.isSpeakerphoneOn());
    assertEquals(AudioManager.STREAM_VOICE_CALL, controller.get().getVolumeControlStream());

    headsetPlug(1);
    assertFalse(audio.isSpeakerphoneOn());
    headsetPlug(0);
    assertTrue(audio.isSpeakerphoneOn());

    // A2DP is switched on before the device is added, because the callback reads isBluetoothA2dpOn
    // when it applies the rule again.
    audio.setBluetoothA2dpOn(true);
    addOutput(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP);
    assertFalse(audio.isSpeakerphoneOn());
    audio.setBluetoothA2dpOn(false);

    // On pause the setting from before the resume comes back, and nothing listens any more.
    controller.pause();
    assertFalse(audio.isSpeakerphoneOn());
    headsetPlug(0);
    addOutput(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    assertFalse(audio.isSpeakerphoneOn());
  }

  @Test
  public void wiredHeadsetOrA2dpKeepsTheSpeakerphoneOff() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    // This is set before setup so that the first resume already finds a wired headset.
    audio.setWiredHeadsetOn(true);
    controller.setup();
    assertFalse(audio.isSpeakerphoneOn());
    controller.pause();

    audio.setWiredHeadsetOn(false);
    audio.setBluetoothA2dpOn(true);
    controller.resume();
    assertFalse(audio.isSpeakerphoneOn());

    // A speakerphone that was on before the resume is on again after the pause.
    controller.pause();
    // Turned on while paused, so that the next resume records on as the setting to restore.
    audio.setSpeakerphoneOn(true);
    controller.resume().pause();
    assertTrue(audio.isSpeakerphoneOn());
  }
}
