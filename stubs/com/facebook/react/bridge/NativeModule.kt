/*
 * Stand-in for React Native's runtime, which this machine can't run: a module JavaScript calls.
 */
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String

  fun invalidate()
}
