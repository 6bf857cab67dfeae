/*
 * Runs a foreground service that shows a media-style "Listening" notification and turns taps on
 * it, and on the widget, into remote commands for SpeechModule. Code outside the service calls
 * show, wakeApp and hide in the companion to start or stop it. onStartCommand dispatches on the
 * intent action. Command actions forward a command string and return. ACTION_WAKE goes foreground
 * and starts the React host. An intent with no action carries new state, which is pushed to
 * ReadAloudSession, PlayerWidget and the notification in that order. lastTitle and lastSubtitle
 * live in the companion, so they outlive a service instance and hide() can reuse them.
 */
package com.selvovex.manulark.speech

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.media.app.NotificationCompat as MediaNotificationCompat

import com.selvovex.manulark.MainActivity
import com.selvovex.manulark.R
import com.facebook.react.ReactApplication

class ReadAloudService : Service() {
  companion object {
    const val ACTION_PLAY = "com.selvovex.manulark.LISTEN_PLAY"
    const val ACTION_PAUSE = "com.selvovex.manulark.LISTEN_PAUSE"
    const val ACTION_BACK = "com.selvovex.manulark.LISTEN_BACK"
    const val ACTION_AHEAD = "com.selvovex.manulark.LISTEN_AHEAD"
    const val ACTION_TOGGLE = "com.selvovex.manulark.LISTEN_TOGGLE"
    const val ACTION_STOP = "com.selvovex.manulark.LISTEN_STOP"
    // Starts the service so it can bring the React runtime back up.
    private const val ACTION_WAKE = "com.selvovex.manulark.LISTEN_WAKE"

    private const val CHANNEL_ID = "listening"
    private const val NOTIFICATION_ID = 4108
    private const val EXTRA_TITLE = "title"
    private const val EXTRA_SUBTITLE = "subtitle"
    private const val EXTRA_PLAYING = "playing"

    /**
     * Last title and subtitle seen by onStartCommand; ACTION_WAKE and hide() reuse them.
     */
    private var lastTitle = "Manulark"
    private var lastSubtitle = ""

    /**
     * Builds a PendingIntent that starts this service with the given action. Distinct request
     * codes keep one PendingIntent per button. The same action and code, like the two Stop uses of
     * 3, resolve to one PendingIntent.
     */
    fun serviceIntent(context: Context, action: String, requestCode: Int): PendingIntent =
      PendingIntent.getService(
        context,
        requestCode,
        Intent(context, ReadAloudService::class.java).setAction(action),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )

    // Shows (or updates) the "Listening" notification with the given title,
    // subtitle, and paused/playing state. Falls back to the widget when the
    // foreground service cannot be started.
    fun show(context: Context, title: String, subtitle: String, isPlaying: Boolean) {
      // The intent has no action, so onStartCommand treats it as a state update in its else
      // branch.
      val intent =
        Intent(context, ReadAloudService::class.java)
          .putExtra(EXTRA_TITLE, title)
          .putExtra(EXTRA_SUBTITLE, subtitle)
          .putExtra(EXTRA_PLAYING, isPlaying)
      try {
        // On Android 8+ this requires the service to call startForeground soon after, which the
        // else branch does through showNotification.
        ContextCompat.startForegroundService(context, intent)
      } catch (_: Exception) {
        // Fall back to a plain widget refresh.
        PlayerWidget.saveState(context, title, subtitle, isPlaying)
      }
    }

    // Best-effort start of the service to bring the app process back.
    // Silently ignored if the start is refused.
    fun wakeApp(context: Context) {
      try {
        ContextCompat.startForegroundService(
          context,
          Intent(context, ReadAloudService::class.java).setAction(ACTION_WAKE),
        )
      } catch (_: Exception) {
      }
    }

    // Stops the service and marks the session and widget as paused.
    fun hide(context: Context) {
      // lastTitle and lastSubtitle are not cleared, so the session and widget keep showing the
      // last book as paused.
      context.stopService(Intent(context, ReadAloudService::class.java))
      ReadAloudSession.setState(context, lastTitle, lastSubtitle, false)
      PlayerWidget.saveState(context, lastTitle, lastSubtitle, false)
    }

    private fun ensureChannel(context: Context) {
      // Notification channels exist only from API 26. On older versions the builder's channel id
      // is ignored.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val nm = context.getSystemService(NotificationManager::class.java)
        // Creating the channel only once leaves any importance changes the user made untouched.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
          nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Listening", NotificationManager.IMPORTANCE_LOW).apply {
              description = "Shows while a chapter is being read aloud"
              setShowBadge(false)
            },
          )
        }
      }
    }
  }

  override fun onBind(intent: Intent?): IBinder? {
    return null
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A null intent has no action, so it falls to the else branch with the last title and subtitle
    // and playing = true.
    when (intent?.action) {
      ACTION_PAUSE -> {
        SpeechModule.sendRemoteCommand(this, "pause")
        return START_NOT_STICKY
      }
      ACTION_PLAY -> {
        SpeechModule.sendRemoteCommand(this, "play")
        return START_NOT_STICKY
      }
      ACTION_BACK -> {
        SpeechModule.sendRemoteCommand(this, "back")
        return START_NOT_STICKY
      }
      ACTION_AHEAD -> {
        SpeechModule.sendRemoteCommand(this, "ahead")
        return START_NOT_STICKY
      }
      ACTION_TOGGLE -> {
        SpeechModule.sendRemoteCommand(this, "toggle")
        return START_NOT_STICKY
      }
      ACTION_STOP -> {
        SpeechModule.sendRemoteCommand(this, "stop")
        // Besides forwarding "stop", the service ends itself; it is also the target of the
        // notification's delete intent.
        stopSelf()
        return START_NOT_STICKY
      }
      ACTION_WAKE -> {
        // Go foreground first, then start the React runtime.
        showNotification(lastTitle, lastSubtitle, true, "Starting…")
        (application as ReactApplication).reactHost?.start()
        return START_NOT_STICKY
      }
      else -> {
        val title = intent?.getStringExtra(EXTRA_TITLE) ?: lastTitle
        val subtitle = intent?.getStringExtra(EXTRA_SUBTITLE) ?: lastSubtitle
        val playing = intent?.getBooleanExtra(EXTRA_PLAYING, true) ?: true
        lastTitle = title
        lastSubtitle = subtitle
        ReadAloudSession.setState(this, title, subtitle, playing)
        PlayerWidget.saveState(this, title, subtitle, playing)
        // The subtitle is passed as the status, so the content text equals the subtitle here.
        showNotification(title, subtitle, playing, subtitle)
      }
    }
    return START_NOT_STICKY
  }

  /**
   * Builds the notification and promotes the service to the foreground. status overrides the
   * content text, and an empty status falls back to subtitle.
   */
  private fun showNotification(title: String, subtitle: String, playing: Boolean, status: String) {
    ensureChannel(this)

    val open =
      PendingIntent.getActivity(
        this,
        0,
        Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )

    val playToggle =
      if (playing) {
        // While playing the toggle slot sends ACTION_PAUSE, and while paused it sends ACTION_PLAY.
        // Using separate request codes 1 and 2 keeps both PendingIntents distinct.
        NotificationCompat.Action(
          R.drawable.ic_media_pause,
          "Pause",
          serviceIntent(this, ACTION_PAUSE, 1),
        )
      } else {
        NotificationCompat.Action(
          R.drawable.ic_media_play,
          "Listen",
          serviceIntent(this, ACTION_PLAY, 2),
        )
      }

    // Actions are added in the order back, toggle, forward, stop. The compact-view indices 0, 1, 2
    // below rely on that order, so Stop only shows when expanded.
    val notification =
      NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(title)
        .setContentText(status.ifEmpty { subtitle })
        .setContentIntent(open)
        .setDeleteIntent(serviceIntent(this, ACTION_STOP, 3))
        .setOngoing(playing)
        .setSilent(true)
        .setOnlyAlertOnce(true)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
        .addAction(
          NotificationCompat.Action(
            R.drawable.ic_replay_15,
            "Back 15 seconds",
            serviceIntent(this, ACTION_BACK, 4),
          ),
        )
        .addAction(playToggle)
        .addAction(
          NotificationCompat.Action(
            R.drawable.ic_forward_15,
            "Forward 15 seconds",
            serviceIntent(this, ACTION_AHEAD, 5),
          ),
        )
        .addAction(
          NotificationCompat.Action(
            R.drawable.ic_media_close,
            "Stop",
            serviceIntent(this, ACTION_STOP, 3),
          ),
        )
        .setStyle(
          MediaNotificationCompat.MediaStyle()
            .setMediaSession(ReadAloudSession.token(this))
            .setShowActionsInCompactView(0, 1, 2),
        )
        .build()

    // The overload with a foreground service type exists only from API 29. Below that, the
    // two-argument form is used.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(
        NOTIFICATION_ID,
        notification,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
      )
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
  }
}
