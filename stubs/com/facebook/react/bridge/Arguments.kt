/*
 * Stand-in for React Native's runtime, which this machine can't run: makes the values passed
 * between JavaScript and the native modules.
 */
package com.facebook.react.bridge

object Arguments {
  @JvmStatic fun createMap(): WritableMap = WritableMap()

  @JvmStatic fun fromList(list: List<Any?>): ReadableArray = ReadableArray(list)
}
