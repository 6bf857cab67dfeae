/*
 * Gives JavaScript the app's version name and code as fixed constants, read once through
 * getConstants rather than looked up from the package manager.
 */
package com.selvovex.manulark.speech

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/**
 * The installed build's version, exposed to JavaScript as constants.
 */
class AppInfoModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "AppInfo"

  override fun getConstants(): Map<String, Any> =
    mapOf(
      "versionName" to "1.14.1",
      "versionCode" to 23,
    )
}
