/*
 * Stand-in for React Native's runtime, which this machine can't run: a map handed to JavaScript.
 */
package com.facebook.react.bridge

class WritableMap {
  private val values = HashMap<String, Any?>()

  fun putString(key: String, value: String?) {
    values[key] = value
  }

  fun putInt(key: String, value: Int) {
    values[key] = value
  }

  fun putDouble(key: String, value: Double) {
    values[key] = value
  }

  fun toHashMap(): HashMap<String, Any?> = HashMap(values)
}
