package audio

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler

import com.vallelix.MainApplication

/**
 * Keeps the speakerphone on only while neither a wired headset nor Bluetooth A2DP is in use, and
 * applies that rule again whenever output devices come or go.
 */
class HeadsetStateObserver(
  context: Context,
  private val handler: Handler,
  private val audioManager: AudioManager,
  application: MainApplication
) : AudioDeviceCallback() {

  fun register() {
    audioManager.registerAudioDeviceCallback(this, handler)
  }

  fun unregister() {
    audioManager.unregisterAudioDeviceCallback(this)
  }

  override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
    applyRule()
  }

  override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
    applyRule()
  }

  /** [wiredHeadsetOn] is given where it is known before AudioManager reports it. */
  fun applyRule(wiredHeadsetOn: Boolean = audioManager.isWiredHeadsetOn) {
    audioManager.isSpeakerphoneOn = !wiredHeadsetOn && !audioManager.isBluetoothA2dpOn
  }
}
