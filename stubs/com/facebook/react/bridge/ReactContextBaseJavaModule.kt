/*
 * Stand-in for React Native's runtime, which this machine can't run: the base of the app's native
 * modules.
 */
package com.facebook.react.bridge

abstract class ReactContextBaseJavaModule(
  @Suppress("UNUSED_PARAMETER") reactContext: ReactApplicationContext,
) : NativeModule {
  open fun getConstants(): Map<String, Any>? = null

  override fun invalidate() {}
}
