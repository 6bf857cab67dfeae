/*
 * Checks what SpeechModule's show, hide and setProgress leave in the foreground notification and
 * in the media session. Each test clears the session left over from earlier tests and starts
 * React. After show, each test runs the service start the app asked Android for, because the
 * notification exists only once ReadAloudService has handled that start. Playback state is read
 * through the session's controller, and metadata from the session's private field.
 */
package com.selvovex.manulark.speech

import android.app.Notification
import android.media.session.MediaSession
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.selvovex.manulark.app
import com.selvovex.manulark.module
import com.selvovex.manulark.resetSession
import com.selvovex.manulark.runStartedService
import com.selvovex.manulark.sessionField
import com.selvovex.manulark.startReact
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
  private lateinit var speech: SpeechModule

  @Before
  fun setUp() {
    resetSession()
    speech = startReact().module()
  }

  /**
   * state and metadata are getters, so each assertion reads the session as it stands after the
   * latest call.
   */
  private val state get() = ReadAloudSession.get(app).controller.playbackState
  private val metadata get() = sessionField("mMetadata") as MediaMetadataCompat

  @Test
  fun showPutsTheBookInTheNotificationAndSession() {
    speech.show("Moby-Dick", "Chapter 1: Loomings", true)
    val notification = shadowOf(runStartedService()).lastForegroundNotification

    assertEquals("Moby-Dick", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Chapter 1: Loomings", notification.extras.getString(Notification.EXTRA_TEXT))
    assertEquals(
      listOf("Back 15 seconds", "Pause", "Forward 15 seconds", "Stop"),
      notification.actions.map { it.title.toString() },
    )
    // The notification carries the session's platform token, which ties the notification's
    // controls to this session.
    assertEquals(
      ReadAloudSession.token(app).token,
      notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION, MediaSession.Token::class.java),
    )
    assertEquals("Moby-Dick", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
    assertEquals("Chapter 1: Loomings", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
    assertEquals(PlaybackStateCompat.STATE_PLAYING, state.state)
    assertEquals(
      listOf(ReadAloudSession.CUSTOM_BACK, ReadAloudSession.CUSTOM_AHEAD),
      state.customActions.map { it.action },
    )
  }

  @Test
  fun pausedShowOffersListenAndHideKeepsTheBookPaused() {
    speech.show("Moby-Dick", "Chapter 2", false)
    val notification = shadowOf(runStartedService()).lastForegroundNotification
    // While paused, the second action is labelled "Listen" where the playing notification has
    // "Pause".
    assertEquals("Listen", notification.actions[1].title)

    speech.show("Moby-Dick", "Chapter 3", true)
    runStartedService()
    speech.hide()

    // hide stops the service but keeps the session paused with the latest show's text, which is
    // why "Chapter 3" from the second show is expected.
    assertEquals(ReadAloudService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    assertEquals(PlaybackStateCompat.STATE_PAUSED, state.state)
    assertEquals("Chapter 3", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
  }

  @Test
  fun progressSetsPositionSpeedAndLength() {
    speech.show("Moby-Dick", "Chapter 1", true)
    runStartedService()

    // A negative position is clamped to 0, and moving=false gives speed 0. With moving=true the
    // state reads 12000 ms at speed 1, and the length becomes the metadata duration.
    speech.setProgress(-40.0, 60_000.0, false)
    assertEquals(0L to 0F, state.position to state.playbackSpeed)
    speech.setProgress(12_000.0, 60_000.0, true)
    assertEquals(12_000L to 1F, state.position to state.playbackSpeed)
    assertEquals(60_000L, metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
    // A length of 0 makes the position unknown even though 12000 ms was passed.
    speech.setProgress(12_000.0, 0.0, true)
    assertEquals(PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, state.position)
  }
}
