/*
 * Drives DictationModule through Robolectric's speech-recognizer shadow. Recognizers are
 * registered as services that answer RecognitionService's interface, start is called with lists of
 * hints, and the recognizer's callbacks are fired by hand. Each step idles the main looper before
 * the emitted "Dictation" events are read back, oldest first. Every test gets a fresh React
 * context from setUp.
 */
package com.selvovex.manulark.speech

import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.provider.Settings
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.selvovex.manulark.RecordingPromise
import com.selvovex.manulark.app
import com.selvovex.manulark.events
import com.selvovex.manulark.idleMainLooper
import com.selvovex.manulark.module
import com.selvovex.manulark.privateField
import com.selvovex.manulark.startReact
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class DictationModuleTest {
  private lateinit var react: ReactApplicationContext
  private lateinit var dictation: DictationModule

  @Before
  fun setUp() {
    react = startReact()
    dictation = react.module()
  }

  /**
   * Registers a service named "<package>.Recognizer" with the RecognitionService intent filter,
   * which is how the package manager finds installed recognizers. A test that skips this gets
   * no_recognizer from start.
   */
  private fun installRecognizer(packageName: String) {
    val service = ComponentName(packageName, "$packageName.Recognizer")
    shadowOf(app.packageManager).apply {
      addServiceIfNotPresent(service)
      addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }
  }

  /**
   * Passes the hints as a JavaScript array, nulls included, then idles the main looper so that
   * anything start posts to the main thread has run before the promise is read.
   */
  private fun start(vararg hints: String?): RecordingPromise =
    RecordingPromise().also {
      dictation.start(Arguments.fromList(hints.toList()), it)
      idleMainLooper()
    }

  private fun results(text: String) =
    Bundle().apply {
      putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

  @Test
  fun dictationSendsEventsToJavaScript() {
    installRecognizer("org.example.speech")
    val available = RecordingPromise().also { dictation.isAvailable(it) }

    assertEquals(true, available.value)
    // Blank and null hints are dropped. Of "", " ", null and "Ishmael", only "Ishmael" reaches the
    // recognizer intent's biasing strings.
    assertEquals(true, start("", " ", null, "Ishmael").value)
    val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    assertEquals(
      arrayListOf("Ishmael"),
      recognizer.lastRecognizerIntent.getStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS),
    )
    recognizer.triggerOnReadyForSpeech(Bundle())
    recognizer.triggerOnPartialResults(results("Call me"))
    recognizer.triggerOnResults(results("Call me Ishmael"))
    recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
    idleMainLooper()

    // An end event follows both the final result and the error, so one result plus one error yield
    // two end events. The ready event and the partial result add none.
    assertEquals(
      listOf(
        mapOf("type" to "ready"),
        mapOf("type" to "partial", "text" to "Call me"),
        mapOf("type" to "final", "text" to "Call me Ishmael"),
        mapOf("type" to "end"),
        mapOf("type" to "error", "code" to SpeechRecognizer.ERROR_NO_MATCH),
        mapOf("type" to "end"),
      ),
      react.events("Dictation"),
    )
  }

  @Test
  fun stopFinishesListeningAndCancelTearsDown() {
    installRecognizer("org.example.speech")
    start()
    val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()

    dictation.stop()
    idleMainLooper()
    // stop only ends listening and keeps the recognizer alive. cancel, below, is what destroys it.
    assertFalse(shadowOf(recognizer).isDestroyed)
    dictation.cancel()
    idleMainLooper()

    assertTrue(shadowOf(recognizer).isDestroyed)
  }

  @Test
  fun googleRecognizerIsPinnedWhenAnotherIsSelected() {
    // Sets the system's chosen recognizer to another installed package, so the assertion shows
    // that the module binds to the service the assertion names rather than to that default.
    Settings.Secure.putString(app.contentResolver, "voice_recognition_service", "org.example.speech/.Recognizer")
    installRecognizer("org.example.speech")
    installRecognizer("com.google.android.tts")
    start()

    // The platform recognizer delegates to the one bound to the service.
    val pinned = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
      .privateField("mDelegate")!!.privateField("mServiceComponent")
    assertEquals(ComponentName("com.google.android.tts", "com.google.android.tts.Recognizer"), pinned)
  }

  @Test
  fun startWithoutRecognizerRejects() {
    // No recognizer service is installed in this test, so start rejects even though a hint is
    // given.
    assertEquals("no_recognizer", start("Ishmael").code)
  }
}
