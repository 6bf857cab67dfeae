/*
 * Checks that the home-screen player widget mirrors the player and that its text and icon open the
 * app. setUp clears the session and places a widget with PlayerWidget's layout. shown() looks the
 * views up again on every call, so each assertion sees the widget as it is currently rendered.
 */
package com.selvovex.manulark.speech

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import com.selvovex.manulark.MainActivity
import com.selvovex.manulark.R
import com.selvovex.manulark.app
import com.selvovex.manulark.module
import com.selvovex.manulark.resetSession
import com.selvovex.manulark.runStartedService
import com.selvovex.manulark.startReact
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerWidgetTest {
  private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
  private var widgetId = 0

  @Before
  fun setUp() {
    resetSession()
    widgetId = widgets.createWidget(PlayerWidget::class.java, R.layout.player_widget)
  }

  // Title, subtitle and the toggle's label, as the placed widget shows them now.
  private fun shown(): List<CharSequence> {
    val view = widgets.getViewFor(widgetId)
    return listOf(R.id.widget_title, R.id.widget_subtitle).map { view.findViewById<TextView>(it)!!.text } +
      view.findViewById<View>(R.id.widget_toggle)!!.contentDescription
  }

  @Test
  fun widgetFollowsThePlayer() {
    // With nothing shown yet, the widget offers the app name, a prompt and Listen.
    assertEquals(listOf("Manulark", "Open a book to listen", "Listen"), shown())

    val speech = startReact().module<SpeechModule>()
    speech.show("Moby-Dick", "Chapter 1", true)
    runStartedService()
    assertEquals(listOf("Moby-Dick", "Chapter 1", "Pause"), shown())

    speech.hide()
    // After hide, the widget keeps the book's title and subtitle and offers Listen again, matching
    // the paused session.
    assertEquals(listOf("Moby-Dick", "Chapter 1", "Listen"), shown())
  }

  @Test
  fun widgetTextAndIconOpenTheApp() {
    for (id in listOf(R.id.widget_text, R.id.widget_icon)) {
      // Each click must start MainActivity. nextStartedActivity takes one start per pass through
      // the loop, so each view is checked on its own.
      widgets.getViewFor(widgetId).findViewById<View>(id)!!.performClick()

      assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
  }
}
