/*
 * The launcher activity. It shows the JavaScript component registered as "Manulark".
 */
package com.selvovex.manulark

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {
  override fun getMainComponentName(): String = "Manulark"
}
