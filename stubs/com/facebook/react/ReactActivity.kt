/*
 * Stand-in for React Native's runtime, which this machine can't run: the activity that starts the
 * application's React host and would show the named JavaScript component.
 */
package com.facebook.react

import android.app.Activity
import android.os.Bundle

abstract class ReactActivity : Activity() {
  protected abstract fun getMainComponentName(): String

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    (application as ReactApplication).reactHost?.start()
  }
}
