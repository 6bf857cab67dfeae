/*
 * Records microphone audio to an AAC .m4a file in the app cache and exposes it to React Native as
 * the "VoiceRecorder" module. start stores each recorder as soon as it is built, so a failed start
 * releases it too, then stores the output file and start time once it runs. elapsed and stop read
 * that shared state. stopRecorder clears the recorder but leaves outputFile set, so stop can still
 * return the file; a failed start clears it, so stop can't return an earlier recording. Each entry
 * point calls stopRecorder first, so at most one recorder runs.
 */
package com.selvovex.manulark.speech

import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File

class VoiceRecorderModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  private var recorder: MediaRecorder? = null
  private var outputFile: File? = null
  private var startedAt = 0L

  override fun getName() = "VoiceRecorder"

  @ReactMethod
  fun start(promise: Promise) {
    // Any recording still running is stopped and released before a new file begins.
    stopRecorder()
    try {
      val file = File(
        reactContext.cacheDir,
        "voice-note-${System.currentTimeMillis()}.m4a",
      )
      val mediaRecorder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          MediaRecorder(reactContext)
        } else {
          @Suppress("DEPRECATION")
          MediaRecorder()
        }
      // Stored before prepare and start, so the stopRecorder in catch releases it if either throws.
      recorder = mediaRecorder
      mediaRecorder.apply {
        setAudioSource(MediaRecorder.AudioSource.MIC)
        setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        setAudioEncodingBitRate(32_000)
        setAudioSamplingRate(22_050)
        setMaxDuration(MAX_DURATION_MS)
        setOutputFile(file.absolutePath)
        prepare()
        start()
      }
      outputFile = file
      startedAt = SystemClock.elapsedRealtime()
      promise.resolve(true)
    } catch (error: Exception) {
      stopRecorder()
      outputFile = null
      promise.reject(
        "record_failed",
        "The microphone isn't available. Allow it in the phone's settings.",
        error,
      )
    }
  }

  @ReactMethod
  fun elapsed(promise: Promise) {
    promise.resolve(
      if (recorder == null) 0.0 else (SystemClock.elapsedRealtime() - startedAt).toDouble(),
    )
  }

  @ReactMethod
  fun stop(promise: Promise) {
    val file = outputFile
    val durationMs =
      (SystemClock.elapsedRealtime() - startedAt).coerceAtMost(MAX_DURATION_MS.toLong())
    val stopped = stopRecorder()
    // Rejects when no file was made or when MediaRecorder.stop threw, as it does when stopped
    // before audio begins.
    if (file == null || !file.exists() || !stopped) {
      promise.reject("record_failed", "That recording didn't work. Try recording again.")
      return
    }
    promise.resolve(Arguments.createMap().apply {
      putString("uri", "file://${file.absolutePath}")
      putDouble("durationMs", durationMs.toDouble())
    })
  }

  @ReactMethod
  fun discard(uri: String) {
    stopRecorder()
    // Only files inside the app's cache directory may be deleted.
    val file = File(uri.removePrefix("file://")).takeIf {
      // Only a direct child of cacheDir matches, so any other path gives null and nothing is
      // deleted.
      it.parentFile == reactContext.cacheDir
    }
    file?.delete()
  }

  private fun stopRecorder(): Boolean {
    // With no active recorder, this reports success only if an earlier start produced a file.
    val activeRecorder = recorder ?: return outputFile != null
    recorder = null
    return try {
      activeRecorder.stop()
      true
    } catch (_: Exception) {
      // MediaRecorder throws when stopped before audio begins.
      false
    } finally {
      // Release runs even when stop throws, so the recorder is always freed.
      activeRecorder.release()
    }
  }

  override fun invalidate() {
    // Frees the microphone when the React context is torn down.
    stopRecorder()
    super.invalidate()
  }

  companion object {
    private const val MAX_DURATION_MS = 5 * 60 * 1000
  }
}
