/*
 * Tests VoiceRecorderModule with MediaRecorder shadowed by WritingMediaRecorder, which writes a
 * 64-byte output file on start or throws when micBusy is set. Advancing the main looper's clock
 * stands for recording time. Each module method is called through call with a new promise, and its
 * answer is read immediately afterwards.
 */
package com.selvovex.manulark.speech

import android.media.MediaRecorder
import android.os.Looper
import com.facebook.react.bridge.WritableMap
import com.selvovex.manulark.RecordingPromise
import com.selvovex.manulark.app
import com.selvovex.manulark.module
import com.selvovex.manulark.startReact
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/**
 * Stand-in microphone: Robolectric's recorder keeps its settings but writes nothing, so this one
 * writes the output file once recording starts, or throws as a busy microphone does.
 */
@Implements(MediaRecorder::class)
class WritingMediaRecorder : ShadowMediaRecorder() {
  @Implementation
  override fun start() {
    // latest is set before the busy check, so that the recorder of a failed start can still be
    // checked for its released state.
    latest = this
    if (micBusy) throw IllegalStateException("The microphone is busy")
    super.start()
    // The file is written only after super.start succeeds, so a note exists, with a nonzero
    // length, only for a start that worked.
    File(outputPath).writeBytes(ByteArray(64))
  }

  companion object {
    /**
     * Companion fields outlive each test, so setUp sets micBusy back to false.
     */
    var micBusy = false
    lateinit var latest: WritingMediaRecorder
  }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WritingMediaRecorder::class])
class VoiceRecorderModuleTest {
  private lateinit var recorder: VoiceRecorderModule

  @Before
  fun setUp() {
    recorder = startReact().module()
    WritingMediaRecorder.micBusy = false
  }

  /**
   * Each call makes a new promise, and tests read its answer right away, relying on these methods
   * answering on the calling thread.
   */
  private fun call(method: (RecordingPromise) -> Unit) = RecordingPromise().also(method)

  @Test
  fun recordingResolvesItsFileAndDuration() {
    assertEquals(true, call(recorder::start).value)
    // Advancing the clock by 2500 ms is what elapsed and the note's durationMs then report, as the
    // Double 2500.0.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_500))

    assertEquals(2_500.0, call(recorder::elapsed).value)
    val note = (call(recorder::stop).value as WritableMap).toHashMap()
    val file = File((note["uri"] as String).removePrefix("file://"))
    assertEquals(app.cacheDir, file.parentFile)
    // The note is written directly in the cache directory, named voice-note-<digits>.m4a.
    assertTrue(file.name.matches(Regex("voice-note-\\d+\\.m4a")) && file.length() > 0)
    assertEquals(2_500.0, note["durationMs"])
    assertEquals(0.0, call(recorder::elapsed).value)
  }

  @Test
  fun stopWithNothingRecordedRejects() {
    assertEquals("record_failed", call(recorder::stop).code)
  }

  @Test
  fun aFailedStartReleasesItsRecorderAndLeavesNoEarlierNoteForStop() {
    // A successful start and stop come first, so the later stop must not hand back this earlier
    // note.
    call(recorder::start)
    call(recorder::stop)
    WritingMediaRecorder.micBusy = true

    assertEquals("record_failed", call(recorder::start).code)
    // The recorder used by the failed start must end up released.
    assertEquals(ShadowMediaRecorder.STATE_RELEASED, WritingMediaRecorder.latest.state)
    assertEquals("record_failed", call(recorder::stop).code)
  }

  @Test
  fun discardDeletesOnlyDirectChildrenOfTheCache() {
    val note = File(app.cacheDir, "voice-note-1.m4a").apply { writeBytes(ByteArray(1)) }
    val nested = File(app.cacheDir, "notes/voice-note-2.m4a").apply {
      parentFile!!.mkdirs()
      writeBytes(ByteArray(1))
    }
    val outside = File(app.filesDir, "voice-note-3.m4a").apply { writeBytes(ByteArray(1)) }

    // Only the direct child of the cache directory is deleted. The file in a cache subfolder and
    // the one under filesDir remain.
    for (file in listOf(note, nested, outside)) recorder.discard("file://${file.absolutePath}")

    assertFalse(note.exists())
    assertTrue(nested.exists() && outside.exists())
  }
}
