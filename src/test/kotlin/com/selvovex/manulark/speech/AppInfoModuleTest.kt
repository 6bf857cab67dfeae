/*
 * Checks that AppInfoModule's constants for JavaScript hold exactly two entries, the version name
 * as a String and the version code as an Int.
 */
package com.selvovex.manulark.speech

import com.selvovex.manulark.module
import com.selvovex.manulark.startReact
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppInfoModuleTest {
  @Test
  fun javaScriptReadsTheVersion() {
    val constants = startReact().module<AppInfoModule>().getConstants()

    assertEquals(mapOf("versionName" to "1.14.1", "versionCode" to 23), constants)
  }
}
