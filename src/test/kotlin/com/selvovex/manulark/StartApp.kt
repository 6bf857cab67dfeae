/*
 * Starts the app as Android does, under Robolectric: MainApplication, then the launcher activity
 * that the manifest names, whose React host creates the native modules. Run it with
 * `mvn -q test -Dtest=StartApp`; its name keeps it out of the plain test run.
 */
package com.selvovex.manulark

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun start() {
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activity = Class.forName(launch.component!!.className)
    Robolectric.buildActivity(activity.asSubclass(Activity::class.java), launch).setup()
    println("Started ${activity.simpleName} in ${app.javaClass.simpleName}")
    app.reactHost.currentReactContext!!.nativeModules.forEach { println("Module: ${it.getName()}") }
  }
}
