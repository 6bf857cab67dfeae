/*
 * Stand-in for React Native's runtime, which this machine can't run. It is active from the host's
 * start, and it keeps each event emitted to JavaScript in emittedEvents, as (name, data) pairs, for
 * the start and the tests to read what JavaScript would receive.
 */
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.Collections

class ReactApplicationContext(base: Context) : ContextWrapper(base.applicationContext) {
  var nativeModules: List<NativeModule> = emptyList()
    internal set
  val emittedEvents: MutableList<Pair<String, Any?>> = Collections.synchronizedList(mutableListOf())

  private val eventEmitter =
    object : DeviceEventManagerModule.RCTDeviceEventEmitter {
      override fun emit(eventName: String, data: Any?) {
        emittedEvents.add(eventName to data)
      }
    }

  // A context only exists here while its host runs, so its instance is always active.
  fun hasActiveReactInstance(): Boolean = true

  fun <T : NativeModule> getNativeModule(moduleClass: Class<T>): T? =
    nativeModules.filterIsInstance(moduleClass).firstOrNull()

  // Only the device event emitter exists here: it is the one JavaScript module the app calls.
  fun <T> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(eventEmitter)
}
