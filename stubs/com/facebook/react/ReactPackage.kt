/*
 * Stand-in for React Native's runtime, which this machine can't run: a package of native modules
 * that the host creates when it starts.
 */
package com.facebook.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}
