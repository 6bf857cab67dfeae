/*
 * What the tests share: the app started as Android starts it, the events JavaScript received, a
 * Promise that records its answer, and the service starts the app asked Android for.
 */
package com.selvovex.manulark

import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.selvovex.manulark.speech.ReadAloudService
import com.selvovex.manulark.speech.ReadAloudSession
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app: MainApplication
  get() = RuntimeEnvironment.getApplication() as MainApplication

// Launches MainActivity, whose React host starts, and returns the running React context.
fun startReact(): ReactApplicationContext {
  Robolectric.buildActivity(MainActivity::class.java).setup()
  return app.reactHost.currentReactContext!!
}

inline fun <reified T : NativeModule> ReactApplicationContext.module(): T =
  getNativeModule(T::class.java)!!

// The payloads JavaScript received as eventName events, oldest first.
fun ReactApplicationContext.events(eventName: String): List<Map<String, Any?>> =
  emittedEvents.filter { it.first == eventName }.map { (it.second as WritableMap).toHashMap() }

fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

// Runs the service start that the app last asked Android for, as Android would.
fun runStartedService(): ReadAloudService =
  Robolectric.buildService(ReadAloudService::class.java, shadowOf(app).nextStartedService)
    .create()
    .startCommand(0, 1)
    .get()

/**
 * Robolectric keeps Kotlin objects from one test to the next, so the session would stay bound to
 * an earlier test's Application; each test that uses it starts with none.
 */
fun resetSession() {
  for ((name, value) in listOf("session" to null, "noisyRegistered" to false)) {
    ReadAloudSession::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
  }
}

/**
 * A field of the session's implementation. Robolectric's platform session drops what controllers
 * send and never returns metadata, so tests read the callback and metadata here.
 */
fun sessionField(name: String): Any? =
  ReadAloudSession.get(app).privateField("mImpl")!!.privateField(name)

// Reads a field declared by the object's class or one of its superclasses.
fun Any.privateField(name: String): Any? =
  generateSequence<Class<*>>(javaClass) { it.superclass }
    .firstNotNullOf { type -> type.declaredFields.find { it.name == name } }
    .apply { isAccessible = true }
    .get(this)

fun sessionCallback() = sessionField("mCallback") as MediaSessionCompat.Callback

class RecordingPromise : Promise {
  private val answered = CountDownLatch(1)
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  override fun resolve(value: Any?) {
    this.value = value
    answered.countDown()
  }

  override fun reject(code: String, message: String?) = reject(code, message, null)

  override fun reject(code: String, message: String?, throwable: Throwable?) {
    this.code = code
    this.message = message
    answered.countDown()
  }

  // Waits for an answer given on another thread, such as a download's.
  fun await(): RecordingPromise = apply { assertTrue(answered.await(10, TimeUnit.SECONDS)) }
}
