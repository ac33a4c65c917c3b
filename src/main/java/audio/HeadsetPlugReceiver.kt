package audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager

/** Hands the plug state of each ACTION_HEADSET_PLUG broadcast to the observer's speakerphone rule. */
class HeadsetPlugReceiver(
  audioManager: AudioManager,
  private val observer: HeadsetStateObserver?
) : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    // The broadcast can come before AudioManager.isWiredHeadsetOn says so: "state" is 1 when a
    // headset was plugged in, 0 when it was unplugged.
    observer?.applyRule(intent.getIntExtra("state", 0) == 1)
  }
}
