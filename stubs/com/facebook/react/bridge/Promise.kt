/*
 * Stand-in for React Native's runtime, which this machine can't run: the answer to an asynchronous
 * call from JavaScript.
 */
package com.facebook.react.bridge

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}
