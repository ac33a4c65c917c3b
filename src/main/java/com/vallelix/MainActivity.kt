/*
 * Hosts the React Native component named "main" inside Expo's delegate wrapper, and manages
 * call-style audio routing around the activity's foreground lifetime. Each onResume saves the
 * current speakerphone setting, starts the headset observer and plug receiver, and turns the
 * speakerphone on when no wired or Bluetooth A2DP headset is active. onPause puts the saved
 * setting back and tears the listeners down. Both methods report the lifecycle state to
 * AppStateModule.
 */
package com.vallelix

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.vallelix.modules.AppStateModule
import com.vallelix.modules.InAppMessagingEventsModule

import expo.modules.ReactActivityDelegateWrapper

import audio.HeadsetPlugReceiver
import audio.HeadsetStateObserver

class MainActivity : ReactActivity() {

  private var audioManager: AudioManager? = null
  /**
   * Stays null until the first onResume. It holds the speakerphone setting from before this
   * activity changed it.
   */
  private var speakerphoneWasOn: Boolean? = null
  private var headsetObserver: HeadsetStateObserver? = null
  private var headsetReceiver: HeadsetPlugReceiver? = null

  private fun notifyAppState(state: String) {
    // The safe call skips the update when AppStateModule has no instance.
    AppStateModule.getInstance()?.changeState(state)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns a [DefaultReactActivityDelegate] wrapped in Expo's [ReactActivityDelegateWrapper].
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
      this,
      true,
      DefaultReactActivityDelegate(
        this,
        mainComponentName,
        fabricEnabled
      )
    )
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // The saved instance state is deliberately not restored.
    super.onCreate(null)
  }

  override fun onPause() {
    super.onPause()
    // Both values are set in onResume, which Android always runs before onPause. Restoring the
    // saved value undoes the speakerphone change made on resume.
    audioManager!!.isSpeakerphoneOn = speakerphoneWasOn!!
    headsetObserver?.unregister()
    unregisterReceiver(headsetReceiver)
    notifyAppState("pause")
  }

  override fun onResume() {
    super.onResume()

    // These are created once per activity instance and then reused, so pause unregisters the same
    // objects that resume registered.
    if (audioManager == null) {
      audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    if (headsetObserver == null) {
      headsetObserver =
        HeadsetStateObserver(
          applicationContext,
          Handler(),
          audioManager!!,
          MainApplication.getInstance()
        )
    }
    if (headsetReceiver == null) {
      headsetReceiver = HeadsetPlugReceiver(audioManager!!, headsetObserver)
    }

    speakerphoneWasOn = audioManager!!.isSpeakerphoneOn
    // Start observing the headset state
    headsetObserver!!.register()
    if (!audioManager!!.isWiredHeadsetOn) {
      if (!audioManager!!.isBluetoothA2dpOn) {
        audioManager!!.isSpeakerphoneOn = true
      }
    }

    val filter = IntentFilter(Intent.ACTION_HEADSET_PLUG)
    registerReceiver(headsetReceiver, filter)

    InAppMessagingEventsModule.getInstance()?.startListeningIfHasListeners()
    // Volume keys adjust the voice call stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_VOICE_CALL)
    notifyAppState("resume")
  }

  override fun onStop() {
    super.onStop()
    notifyAppState("stop")
  }
}
