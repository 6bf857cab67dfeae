/*
 * Reads a media-button intent's KeyEvent using the typed getParcelableExtra on API 33+ and the
 * deprecated untyped form below that.
 */
@file:JvmName("ReadAloudSessionKt")

package com.selvovex.manulark.speech

import android.content.Intent
import android.os.Build
import android.view.KeyEvent

// Reads the KeyEvent extra of a media-button intent.
fun Intent.keyEvent(): KeyEvent? =
  if (Build.VERSION.SDK_INT >= 33) {
    getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)
  } else {
    @Suppress("DEPRECATION") getParcelableExtra(Intent.EXTRA_KEY_EVENT)
  }
