/*
 * Checks that every remote path ends as a "Speech" remote event in JavaScript: notification
 * actions, widget buttons, media-session callbacks, media-button broadcasts to
 * RemoteButtonReceiver, and the audio-becoming-noisy broadcast. The session callback is taken from
 * its private field and called directly, and the test config installs RoutingMediaController so
 * that controller key presses reach that callback too. When no React context is running, a command
 * is expected to wake the app instead.
 */
package com.selvovex.manulark.speech

import android.app.Notification
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.media.AudioManager
import android.media.session.MediaController
import android.view.KeyEvent
import android.view.View
import com.facebook.react.bridge.ReactApplicationContext
import com.selvovex.manulark.R
import com.selvovex.manulark.app
import com.selvovex.manulark.events
import com.selvovex.manulark.idleMainLooper
import com.selvovex.manulark.module
import com.selvovex.manulark.resetSession
import com.selvovex.manulark.runStartedService
import com.selvovex.manulark.sessionCallback
import com.selvovex.manulark.startReact
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaController

/**
 * Robolectric's platform session drops what a controller sends it. This stands in for the system's
 * routing of a media key: a key sent to the app's session reaches that session's callback.
 */
@Implements(MediaController::class)
class RoutingMediaController : ShadowMediaController() {
  /**
   * The MediaController this shadow is attached to. Its token is used to check that keys are
   * addressed to the app's own session.
   */
  @RealObject private lateinit var controller: MediaController

  @Implementation
  fun dispatchMediaButtonEvent(keyEvent: KeyEvent): Boolean {
    // Asserts that the key goes to ReadAloudSession's token, then rebuilds the key as a
    // media-button intent, the form onMediaButtonEvent takes.
    assertEquals(ReadAloudSession.token(app).token, controller.sessionToken)
    return sessionCallback().onMediaButtonEvent(mediaButton(keyEvent.action, keyEvent.keyCode))
  }
}

/**
 * Builds an ACTION_MEDIA_BUTTON intent that carries the KeyEvent under EXTRA_KEY_EVENT, where
 * media-button handlers read it.
 */
fun mediaButton(action: Int, keyCode: Int): Intent =
  Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, keyCode))

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RoutingMediaController::class])
class RemoteCommandsTest {
  @Before
  fun setUp() = resetSession()

  private fun ReactApplicationContext.commands() = events("Speech").map { it["command"] }

  // Shows the book, runs the service start that follows and returns that notification's actions.
  // The paused call comes first in the test, so index 1 of its list is Listen.
  private fun notificationActions(playing: Boolean): List<Notification.Action> {
    ReadAloudService.show(app, "Moby-Dick", "Chapter 1", playing)
    return shadowOf(runStartedService()).lastForegroundNotification.actions.toList()
  }

  @Test
  fun notificationAndWidgetButtonsReachJavaScript() {
    val react = startReact()
    val paused = notificationActions(false)
    val playing = notificationActions(true)
    val widgets = shadowOf(AppWidgetManager.getInstance(app))
    val widget = widgets.getViewFor(widgets.createWidget(PlayerWidget::class.java, R.layout.player_widget))

    // Sends the playing notification's four actions and then the paused notification's Listen,
    // running the service start after each one. These produce back, pause, ahead, stop and play,
    // in that order.
    for (action in playing + paused[1]) {
      action.actionIntent.send()
      runStartedService()
    }
    // The widget's middle button sends "toggle" rather than play or pause.
    for (button in listOf(R.id.widget_back, R.id.widget_toggle, R.id.widget_ahead)) {
      widget.findViewById<View>(button)!!.performClick()
      runStartedService()
    }

    assertEquals(
      listOf("back", "pause", "ahead", "stop", "play", "back", "toggle", "ahead"),
      react.commands(),
    )
  }

  @Test
  fun sessionControlsMediaButtonsAndUnplugReachJavaScript() {
    val react = startReact()
    val callback = sessionCallback()

    callback.onPlay()
    callback.onPause()
    callback.onStop()
    // Skip to next and skip to previous become nextParagraph and previousParagraph, while
    // fast-forward and rewind become ahead and back, the same as the custom actions that follow.
    callback.onSkipToNext()
    callback.onSkipToPrevious()
    callback.onFastForward()
    callback.onRewind()
    callback.onCustomAction(ReadAloudSession.CUSTOM_BACK, null)
    callback.onCustomAction(ReadAloudSession.CUSTOM_AHEAD, null)
    // Each key is sent as a down and then an up, yet the expected list holds one nextParagraph and
    // one previousParagraph, so only one of the two actions produces a command.
    for (key in listOf(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS)) {
      for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
        app.sendBroadcast(mediaButton(action, key).setClass(app, RemoteButtonReceiver::class.java))
      }
    }
    idleMainLooper()
    // Unplugging matters only while playing.
    ReadAloudSession.setState(app, "Moby-Dick", "Chapter 1", false)
    app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
    idleMainLooper()
    // Only this second noisy broadcast, sent once the state is playing, adds the final "pause".
    ReadAloudSession.setState(app, "Moby-Dick", "Chapter 1", true)
    app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
    idleMainLooper()

    assertEquals(
      listOf(
        "play", "pause", "stop", "nextParagraph", "previousParagraph", "ahead", "back", "back",
        "ahead", "nextParagraph", "previousParagraph", "pause",
      ),
      react.commands(),
    )
  }

  @Test
  fun commandWithNoJavaScriptRunningWakesTheApp() {
    // startReact isn't called, so no React context exists. The command should wake the app, which
    // shows "Starting…" in the notification and brings up a React context.
    sessionCallback().onPlay()

    val notification = shadowOf(runStartedService()).lastForegroundNotification
    assertEquals("Starting…", notification.extras.getString(Notification.EXTRA_TEXT))
    assertNotNull(app.reactHost.currentReactContext)
  }
}
