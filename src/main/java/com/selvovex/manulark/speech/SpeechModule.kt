/*
 * The "Speech" module: JavaScript's player calls go to the "Listening" notification and the media
 * session, and the remote commands from the notification, widget, media session and headset come
 * back to JavaScript as "Speech" events.
 */
package com.selvovex.manulark.speech

import android.content.Context
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

class SpeechModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "Speech"

  @ReactMethod
  fun show(title: String, subtitle: String, isPlaying: Boolean) {
    ReadAloudService.show(reactContext, title, subtitle, isPlaying)
  }

  @ReactMethod
  fun hide() {
    ReadAloudService.hide(reactContext)
  }

  // JavaScript numbers arrive as doubles; the session keeps whole milliseconds.
  @ReactMethod
  fun setProgress(positionMs: Double, lengthMs: Double, moving: Boolean) {
    ReadAloudSession.setProgress(reactContext, positionMs.toLong(), lengthMs.toLong(), moving)
  }

  /**
   * These are no-op methods that JavaScript's NativeEventEmitter calls when it subscribes and
   * unsubscribes.
   */
  @ReactMethod
  fun addListener(eventName: String) {}

  @ReactMethod
  fun removeListeners(count: Int) {}

  companion object {
    // Sends a remote command to JavaScript. With no running React instance (the process was
    // started by a button, or JavaScript is gone) the command can't be heard, so the app is woken
    // instead.
    fun sendRemoteCommand(context: Context, command: String) {
      val reactContext =
        (context.applicationContext as ReactApplication).reactHost?.currentReactContext
      if (reactContext == null || !reactContext.hasActiveReactInstance()) {
        ReadAloudService.wakeApp(context)
        return
      }
      reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("Speech", Arguments.createMap().apply {
          putString("type", "remote")
          putString("command", command)
        })
    }
  }
}
