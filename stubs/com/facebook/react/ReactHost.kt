/*
 * Stand-in for React Native's runtime, which this machine can't run. The real host boots the
 * JavaScript engine; this one makes the active context and the packages' modules that JavaScript
 * would call, and nothing more.
 */
package com.facebook.react

import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  var currentReactContext: ReactApplicationContext? = null
    private set

  // Starting twice keeps the running instance, as the real host does.
  fun start() {
    if (currentReactContext != null) return
    val reactContext = ReactApplicationContext(context)
    reactContext.nativeModules = packages.flatMap { it.createNativeModules(reactContext) }
    currentReactContext = reactContext
  }
}
