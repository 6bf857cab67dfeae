/*
 * Stand-in for React Native's runtime, which this machine can't run: the JavaScript module that
 * receives the native side's events.
 */
package com.facebook.react.modules.core

class DeviceEventManagerModule {
  interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}
