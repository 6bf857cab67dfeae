/*
 * Keeps the read-aloud player state in a private SharedPreferences file and draws it onto every
 * placed home-screen widget. saveState writes the title, subtitle and playing flag, then redraws.
 * onUpdate redraws from whatever was last saved. Each widget's text opens the app, and its three
 * buttons fire PendingIntents at ReadAloudService.
 */
package com.selvovex.manulark.speech

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import com.selvovex.manulark.MainActivity
import com.selvovex.manulark.R

class PlayerWidget : AppWidgetProvider() {
  override fun onUpdate(
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetIds: IntArray,
  ) {
    redraw(context)
  }

  companion object {
    private const val PREFS = "player_widget"

    // Stores the player state and refreshes every placed widget.
    fun saveState(context: Context, title: String, subtitle: String, isPlaying: Boolean) {
      // apply() writes to disk in the background but updates the in-memory preferences at once, so
      // the redraw below already reads the new values.
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString("title", title)
        .putString("subtitle", subtitle)
        .putBoolean("playing", isPlaying)
        .apply()
      redraw(context)
    }

    private fun redraw(context: Context) {
      val manager = AppWidgetManager.getInstance(context)
      val ids =
        manager.getAppWidgetIds(ComponentName(context, PlayerWidget::class.java))
      // If no widget is placed, nothing is built or pushed.
      if (ids.isEmpty()) return

      val state = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val playing = state.getBoolean("playing", false)
      val views = RemoteViews(context.packageName, R.layout.player_widget)
      // Before any saveState call, the keys are missing and these fallback strings are shown.
      views.setTextViewText(R.id.widget_title, state.getString("title", null) ?: "Manulark")
      views.setTextViewText(
        R.id.widget_subtitle,
        state.getString("subtitle", null) ?: "Open a book to listen",
      )
      views.setImageViewResource(
        R.id.widget_toggle,
        if (playing) R.drawable.ic_media_pause else R.drawable.ic_media_play,
      )
      views.setContentDescription(R.id.widget_toggle, if (playing) "Pause" else "Listen")

      // The text opens the app; the buttons drive the service's remote commands.
      val openApp =
        PendingIntent.getActivity(
          context,
          10,
          Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
      // Request code 10 differs from the service notification's content intent (0), so the two
      // activity PendingIntents stay separate.
      views.setOnClickPendingIntent(R.id.widget_text, openApp)
      views.setOnClickPendingIntent(R.id.widget_icon, openApp)
      // Request codes 11–13 are not among the 1–5 that the notification uses, so widget and
      // notification PendingIntents don't replace each other.
      views.setOnClickPendingIntent(
        R.id.widget_back,
        ReadAloudService.serviceIntent(context, ReadAloudService.ACTION_BACK, 11),
      )
      views.setOnClickPendingIntent(
        R.id.widget_toggle,
        ReadAloudService.serviceIntent(context, ReadAloudService.ACTION_TOGGLE, 12),
      )
      views.setOnClickPendingIntent(
        R.id.widget_ahead,
        ReadAloudService.serviceIntent(context, ReadAloudService.ACTION_AHEAD, 13),
      )

      // One RemoteViews is applied to all widget ids, so every instance shows the same state.
      manager.updateAppWidget(ids, views)
    }
  }
}
