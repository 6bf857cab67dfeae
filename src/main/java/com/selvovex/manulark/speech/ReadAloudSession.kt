/*
 * Owns the process-wide MediaSessionCompat that exposes read-aloud playback to the lock screen,
 * media buttons and notification. The session is created lazily by get(), which every public entry
 * point calls first. Its callbacks and the becoming-noisy receiver both forward command strings to
 * SpeechModule. setState and setProgress update fields and then call publish. publish rebuilds the
 * metadata and playback state, and it registers or unregisters the noisy receiver to match
 * isPlaying.
 */
package com.selvovex.manulark.speech

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent

import androidx.core.content.ContextCompat

import com.selvovex.manulark.R

// Holds the one MediaSessionCompat for read-aloud playback, with custom ±15s
// actions and a solid-colour placeholder artwork.
object ReadAloudSession {
  const val CUSTOM_BACK = "back15"
  const val CUSTOM_AHEAD = "ahead15"
  /**
   * The hex literal is above Int.MAX_VALUE, so Kotlin types it as Long and it needs toInt() to
   * become an ARGB Int.
   */
  private const val ART_BACKGROUND = 0xFF260C60.toInt()

  /**
   * Null until the first get(); never reset afterwards.
   */
  private var session: MediaSessionCompat? = null
  private var title = "Manulark"
  private var subtitle = ""
  private var isPlaying = false

  // Playback clock baked from the last progress report + the monotonic-clock
  // instant it arrived with, so the lock-screen seek bar advances on its own
  // (PlaybackState anchors position to the elapsed-realtime at which it was set).
  // durationMs = -1 means "unknown".
  private var progressMs = 0L
  /**
   * SystemClock.elapsedRealtime() at which progressMs was exact, passed to PlaybackState as its
   * update time.
   */
  private var progressAt = 0L
  private var durationMs = -1L
  /**
   * When false, the position stays frozen even while isPlaying is true.
   */
  private var progressMoving = false

  // Whether this process registered the becoming-noisy receiver (an unplugged
  // headset stream). Tracked so repeated publishes don't stack listeners.
  private var noisyRegistered = false
  /**
   * Only registered while playing, so unplugging a headset during a pause sends nothing.
   */
  private val noisyReceiver =
    object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
          SpeechModule.sendRemoteCommand(context, "pause")
        }
      }
    }

  // Solid-colour placeholder artwork, built lazily and reused.
  private var cachedArt: Bitmap? = null

  /**
   * Returns the cached session or creates it once, bound to the application context. Media buttons
   * are routed to the RemoteButtonReceiver component.
   */
  fun get(context: Context): MediaSessionCompat {
    session?.let {
      return it
    }
    val appContext = context.applicationContext
    val mediaButtonReceiver =
      ComponentName(appContext, RemoteButtonReceiver::class.java)
    val created =
      MediaSessionCompat(appContext, "ManularkListening", mediaButtonReceiver, null)
    created.setCallback(
      object : MediaSessionCompat.Callback() {
        override fun onPlay() {
          SpeechModule.sendRemoteCommand(appContext, "play")
        }

        override fun onPause() {
          SpeechModule.sendRemoteCommand(appContext, "pause")
        }

        override fun onStop() {
          SpeechModule.sendRemoteCommand(appContext, "stop")
        }

        override fun onSkipToNext() {
          SpeechModule.sendRemoteCommand(appContext, "nextParagraph")
        }

        override fun onSkipToPrevious() {
          SpeechModule.sendRemoteCommand(appContext, "previousParagraph")
        }

        override fun onFastForward() {
          SpeechModule.sendRemoteCommand(appContext, "ahead")
        }

        override fun onRewind() {
          SpeechModule.sendRemoteCommand(appContext, "back")
        }

        override fun onCustomAction(action: String, extras: Bundle?) {
          when (action) {
            CUSTOM_BACK -> SpeechModule.sendRemoteCommand(appContext, "back")
            CUSTOM_AHEAD -> SpeechModule.sendRemoteCommand(appContext, "ahead")
          }
        }

        override fun onMediaButtonEvent(mediaButtonEvent: Intent): Boolean {
          // Next/previous key presses are handled here; everything else goes to
          // the default handling.
          val keyEvent = mediaButtonEvent.keyEvent()
          // Only the first key-down of a press is taken. Key-up events, held-key repeats and other
          // keys go to the default handling.
          if (
            keyEvent != null &&
              keyEvent.action == KeyEvent.ACTION_DOWN &&
              keyEvent.repeatCount == 0
          ) {
            when (keyEvent.keyCode) {
              KeyEvent.KEYCODE_MEDIA_NEXT -> {
                onSkipToNext()
                return true
              }
              KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                onSkipToPrevious()
                return true
              }
            }
          }
          return super.onMediaButtonEvent(mediaButtonEvent)
        }
      },
    )
    // The session must be stored before setState, because setState calls get() and would otherwise
    // build a second session.
    session = created
    setState(appContext, "Manulark", "", false)
    // Activated only after the initial state is published.
    created.setActive(true)
    return created
  }

  // Updates title/subtitle/isPlaying without resetting the playback clock.
  fun setState(context: Context, newTitle: String, newSubtitle: String, playing: Boolean) {
    get(context)
    // Fold the time elapsed on the previous play/pause segment into the plain
    // position *before* re-anchoring.
    progressMs = currentProgress()
    // For example, with progressMs 10_000 anchored at 100_000 while playing and moving, a call at
    // 103_000 folds the position to 13_000 and re-anchors there.
    progressAt = SystemClock.elapsedRealtime()
    title = newTitle
    subtitle = newSubtitle
    // isPlaying changes only after currentProgress has run, so the fold above uses the old play
    // state.
    isPlaying = playing
    publish(context)
  }

  // Reports the current playback position and length, and whether the position
  // is advancing, so the system extrapolates the seek bar between reports.
  fun setProgress(context: Context, positionMs: Long, lengthMs: Long, moving: Boolean) {
    get(context)
    // A lengthMs of 0 or below counts as unknown everywhere it is checked.
    durationMs = lengthMs
    // Negative positions are clamped to 0.
    progressMs = positionMs.coerceAtLeast(0L)
    progressAt = SystemClock.elapsedRealtime()
    progressMoving = moving
    publish(context)
  }

  // The extrapolated playback position, capped to the length. While
  // playing it advances with wall time off the last anchor; while paused it
  // holds steady.
  private fun currentProgress(): Long {
    // elapsedRealtime is monotonic and keeps counting in deep sleep, so elapsed time is never
    // negative.
    val elapsed = if (isPlaying && progressMoving) SystemClock.elapsedRealtime() - progressAt else 0L
    val now = progressMs + elapsed
    // For example, with durationMs 60_000, progressMs 59_000 and 5_000 elapsed, the result is
    // 60_000, not 64_000.
    return if (durationMs > 0) now.coerceAtMost(durationMs) else now
  }

  // Rebuilds MediaMetadata + PlaybackState from the current fields.
  private fun publish(context: Context) {
    val mediaSession = get(context)
    mediaSession.setMetadata(
      MediaMetadataCompat.Builder()
        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, subtitle)
        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, subtitle)
        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle)
        .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, appArt())
        .apply {
          // Only expose a duration when the length is known.
          if (durationMs > 0) putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs)
        }
        .build(),
    )
    mediaSession.setPlaybackState(
      PlaybackStateCompat.Builder()
        .setActions(
          PlaybackStateCompat.ACTION_PLAY or
            PlaybackStateCompat.ACTION_PAUSE or
            PlaybackStateCompat.ACTION_STOP or
            PlaybackStateCompat.ACTION_PLAY_PAUSE or
            PlaybackStateCompat.ACTION_FAST_FORWARD or
            PlaybackStateCompat.ACTION_REWIND,
        )
        .setState(
          if (isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED,
          if (durationMs > 0) progressMs else PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
          if (isPlaying && progressMoving) 1F else 0F,
          progressAt,
        )
        .addCustomAction(
          PlaybackStateCompat.CustomAction.Builder(
              CUSTOM_BACK,
              "Back 15 seconds",
              R.drawable.ic_replay_15,
            )
            .build(),
        )
        .addCustomAction(
          PlaybackStateCompat.CustomAction.Builder(
              CUSTOM_AHEAD,
              "Forward 15 seconds",
              R.drawable.ic_forward_15,
            )
            .build(),
        )
        .build(),
    )
    // Noisy watching follows the published play state, so it starts on play and stops on pause.
    setNoisyWatch(context, isPlaying)
  }

  fun token(context: Context): MediaSessionCompat.Token {
    return get(context).sessionToken
  }

  /**
   * Registers and unregisters on the application context so both calls use the same context. The
   * flag prevents double registration.
   */
  private fun setNoisyWatch(context: Context, watch: Boolean) {
    val appContext = context.applicationContext
    if (watch && !noisyRegistered) {
      ContextCompat.registerReceiver(
        appContext,
        noisyReceiver,
        IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
        ContextCompat.RECEIVER_NOT_EXPORTED,
      )
      noisyRegistered = true
    } else if (!watch && noisyRegistered) {
      // An unregister failure is swallowed and the flag is still cleared, so the next play
      // registers again.
      try {
        appContext.unregisterReceiver(noisyReceiver)
      } catch (_: Exception) {
      }
      noisyRegistered = false
    }
  }

  private fun appArt(): Bitmap {
    cachedArt?.let {
      return it
    }
    // The 64×64 bitmap is made on the first publish. The same instance is then reused on every
    // later publish.
    val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
    Canvas(bitmap).drawColor(ART_BACKGROUND)
    cachedArt = bitmap
    return bitmap
  }
}

/**
 * Reads the KeyEvent extra of a media-button intent, using the typed getParcelableExtra on API 33+
 * and the deprecated untyped form below that.
 */
fun Intent.keyEvent(): KeyEvent? =
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)
  } else {
    @Suppress("DEPRECATION") getParcelableExtra(Intent.EXTRA_KEY_EVENT)
  }
