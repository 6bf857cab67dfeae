/*
 * The Application. Its React host carries the app's one ReactPackage and starts only when the
 * activity or ReadAloudService asks for it, so creating the process stays light.
 */
package com.selvovex.manulark

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost

class MainApplication : Application(), ReactApplication {
  override val reactHost: ReactHost by lazy { ReactHost(this, listOf(ManularkPackage())) }
}
