/*
 * Receives media-button broadcasts, the route ReadAloudSession names for buttons pressed while the
 * session isn't the one the system is talking to, and hands them to that session.
 */
package com.selvovex.manulark.speech

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.media.session.MediaButtonReceiver

class RemoteButtonReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    MediaButtonReceiver.handleIntent(ReadAloudSession.get(context), intent)
  }
}
