/*
 * The app's ReactPackage: the native modules JavaScript gets when the React host starts.
 */
package com.selvovex.manulark

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.selvovex.manulark.offline.OfflineVaultModule
import com.selvovex.manulark.speech.AppInfoModule
import com.selvovex.manulark.speech.DictationModule
import com.selvovex.manulark.speech.SpeechModule
import com.selvovex.manulark.speech.VoiceRecorderModule

class ManularkPackage : ReactPackage {
  /**
   * Each module is built with the same React context. StartTest compares the module names as an
   * ordered list (AppInfo, Dictation, OfflineVault, Speech, VoiceRecorder), so that expected list
   * must change whenever an entry here is added, removed or moved.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(
      AppInfoModule(reactContext),
      DictationModule(reactContext),
      OfflineVaultModule(reactContext),
      SpeechModule(reactContext),
      VoiceRecorderModule(reactContext),
    )
}
