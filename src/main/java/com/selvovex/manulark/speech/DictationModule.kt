/*
 * Wraps the platform SpeechRecognizer for JavaScript. start builds a recognizer and a free-form
 * recognition intent, and one shared listener turns recognizer callbacks into "Dictation" events
 * typed ready, partial, final, error or end. All recognizer work is posted to the main looper, and
 * only one recognizer is held at a time because start destroys the previous one first. stop asks
 * the current recognizer to finish listening, while cancel and invalidate tear it down. When the
 * system's chosen service is not a Google one, an installed Google recognizer is pinned instead.
 */
package com.selvovex.manulark.speech

import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.speech.RecognitionListener
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.Locale

/**
 * Dictation on top of the platform speech recognizer. Recognition results are sent
 * to JavaScript as "Dictation" events.
 */
class DictationModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  // Speech recognizers must be created and driven on the main looper.
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * This is only read and written inside main-looper posts, so no locking is needed.
   */
  private var recognizer: SpeechRecognizer? = null

  override fun getName(): String = "Dictation"

  @ReactMethod
  fun isAvailable(promise: Promise) {
    // Resolves true when any recognition service is installed on the device.
    promise.resolve(SpeechRecognizer.isRecognitionAvailable(reactContext))
  }

  /**
   * When the system's selected recognizer isn't a Google one, returns the first
   * installed Google recognition service, if any; otherwise null (system default).
   */
  private fun preferredRecognizer(): ComponentName? {
    val selected = Settings.Secure.getString(
      reactContext.contentResolver,
      "voice_recognition_service"
    )

    // A null setting is treated as empty, so it falls through to the Google lookup.
    if ((selected ?: "").startsWith("com.google.")) {
      return null
    }

    // Installed recognition services are keyed by package. If one package exposes several
    // services, associateBy keeps the last one.
    val byPackage = reactContext.packageManager
      .queryIntentServices(Intent(RecognitionService.SERVICE_INTERFACE), 0)
      .mapNotNull { it.serviceInfo }
      .associateBy { it.packageName }

    // The list order is the preference order, so the search app wins when both packages are
    // present. If neither is installed the result is null and the default is used.
    return GOOGLE_RECOGNIZER_PACKAGES
      .mapNotNull { byPackage[it]?.let { info -> ComponentName(info.packageName, info.name) } }
      .firstOrNull()
  }

  /**
   * @param hints terms the recognizer should favor; only passed on Android 13 and later.
   */
  @ReactMethod
  fun start(hints: ReadableArray?, promise: Promise) {
    mainHandler.post {
      try {
        if (!SpeechRecognizer.isRecognitionAvailable(reactContext)) {
          promise.reject("no_recognizer", "Speech to text isn't available on this phone.")
          return@post
        }

        // Releases any earlier session so that a second start never leaves two recognizers feeding
        // the same listener.
        destroyRecognizer()

        val pinned = preferredRecognizer()
        val created = if (pinned != null) {
          SpeechRecognizer.createSpeechRecognizer(reactContext, pinned)
        } else {
          SpeechRecognizer.createSpeechRecognizer(reactContext)
        }
        created.setRecognitionListener(listener)

        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
          putExtra(
            RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
          )
          // Partial results drive the "partial" events. A single result means firstResult always
          // sees the top hypothesis.
          putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
          putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)

          // Silence lengths before the recognizer treats the utterance as finished.
          putExtra(
            RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS,
            4000L
          )
          putExtra(
            RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS,
            3000L
          )

          putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, reactContext.packageName)
          // The device locale is sent as a BCP 47 tag.
          putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())

          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            putExtra(RecognizerIntent.EXTRA_ENABLE_FORMATTING, "quality")

            // Null or blank hints are dropped, and the extra is sent only if something remains.
            // For example, ["", "Manulark"] sends just "Manulark".
            val boost = arrayListOf<String>()
            hints?.let { strings ->
              for (i in 0 until strings.size()) {
                strings.getString(i)?.takeIf { it.isNotBlank() }?.let(boost::add)
              }
            }

            if (boost.isNotEmpty()) {
              putExtra(RecognizerIntent.EXTRA_BIASING_STRINGS, boost)
            }
          }
        }

        // The recognizer is stored before startListening so that a throw there is cleaned up by
        // destroyRecognizer in the catch.
        recognizer = created
        created.startListening(intent)
        // Resolves as soon as listening is requested. Readiness and text arrive later as events.
        promise.resolve(true)
      } catch (exception: Exception) {
        destroyRecognizer()
        promise.reject("start_failed", "Speech to text couldn't start.", exception)
      }
    }
  }

  @ReactMethod
  fun stop() {
    mainHandler.post {
      try {
        recognizer?.stopListening()
      } catch (exception: Exception) {
        // If stopping throws, this sends end itself so JavaScript still gets a closing event.
        emit("end")
      }
    }
  }

  @ReactMethod
  fun cancel() {
    mainHandler.post { destroyRecognizer() }
  }

  override fun invalidate() {
    mainHandler.post { destroyRecognizer() }
    super.invalidate()
  }

  private fun destroyRecognizer() {
    try {
      // cancel runs before destroy, so a torn-down session stops recognizing before its resources
      // are released.
      recognizer?.cancel()
      recognizer?.destroy()
    } catch (_: Exception) {
      // Ignored; the reference is cleared below either way.
    }

    recognizer = null
  }

  /**
   * One listener object is shared by every recognizer this module creates. Callbacks without an
   * event here are ignored.
   */
  private val listener = object : RecognitionListener {
    override fun onReadyForSpeech(params: Bundle?) = emit("ready")

    override fun onBeginningOfSpeech() {}

    override fun onBufferReceived(buffer: ByteArray?) {}

    override fun onRmsChanged(rmsdB: Float) {}

    override fun onEndOfSpeech() {}

    override fun onPartialResults(partialResults: Bundle?) = emit("partial", firstResult(partialResults))

    // Both final and error are always followed by end, so JavaScript can treat end as the single
    // closing signal.
    override fun onResults(results: Bundle?) {
      emit("final", firstResult(results))
      emit("end")
    }

    override fun onError(error: Int) {
      // The code is the SpeechRecognizer error constant, passed through unchanged as a number.
      emit("error", code = error)
      emit("end")
    }

    override fun onEvent(eventType: Int, params: Bundle?) {}
  }

  private fun firstResult(results: Bundle?): String {
    // A missing bundle or an empty list gives an empty string, so partial and final events always
    // carry text.
    return results
      ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
      ?.firstOrNull()
      .orEmpty()
  }

  private fun emit(type: String, text: String? = null, code: Int? = null) {
    // Events are dropped while no JavaScript instance is active, such as during a reload.
    if (!reactContext.hasActiveReactInstance()) {
      return
    }

    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("Dictation", Arguments.createMap().apply {
        putString("type", type)
        text?.let { putString("text", it) }
        code?.let { putInt("code", it) }
      })
  }

  /**
   * These are no-op methods that JavaScript's NativeEventEmitter calls when it subscribes and
   * unsubscribes.
   */
  @ReactMethod
  fun addListener(eventName: String) {}

  @ReactMethod
  fun removeListeners(count: Int) {}

  companion object {
    private val GOOGLE_RECOGNIZER_PACKAGES = listOf(
      "com.google.android.googlequicksearchbox",
      "com.google.android.tts"
    )
  }
}
