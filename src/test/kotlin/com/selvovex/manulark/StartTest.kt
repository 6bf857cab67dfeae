/*
 * Checks that the manifest's launcher is MainActivity, and that starting the React host brings up
 * exactly the modules ManularkPackage lists, compared by name and in order.
 */
package com.selvovex.manulark

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun launcherStartsReactHostWithTheAppsModules() {
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(MainActivity::class.java.name, launch.component!!.className)

    val modules = startReact().nativeModules.map { it.getName() }

    assertEquals(listOf("AppInfo", "Dictation", "OfflineVault", "Speech", "VoiceRecorder"), modules)
  }
}
