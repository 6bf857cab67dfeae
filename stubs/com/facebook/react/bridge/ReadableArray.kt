/*
 * Stand-in for React Native's runtime, which this machine can't run: an array from JavaScript.
 */
package com.facebook.react.bridge

class ReadableArray(private val values: List<Any?>) {
  fun size(): Int = values.size

  fun getString(index: Int): String? = values[index] as String?
}
