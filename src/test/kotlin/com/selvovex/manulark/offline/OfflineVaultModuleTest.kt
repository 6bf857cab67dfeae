/*
 * Tests OfflineVaultModule's sealing of text and its audio downloads. The downloads go to a local
 * HTTP server that serves five bytes at /book/ep1.mp3, answers 404 for every other path and counts
 * each request. setUp gives each test a fresh server and module, and tearDown stops the server.
 * The download helper blocks on the promise because the module answers downloads from another
 * thread.
 */
package com.selvovex.manulark.offline

import android.util.Base64
import com.selvovex.manulark.RecordingPromise
import com.selvovex.manulark.app
import com.selvovex.manulark.module
import com.selvovex.manulark.startReact
import com.selvovex.manulark.stubs.AndroidKeyStoreStandIn
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.Security
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineVaultModuleTest {
  private val requests = AtomicInteger()
  private val audio = byteArrayOf(1, 2, 3, 4, 5)
  private lateinit var server: HttpServer
  private lateinit var vault: OfflineVaultModule

  @Before
  fun setUp() {
    // Adds the AndroidKeyStoreStandIn provider before startReact creates the module.
    // Security.addProvider ignores a provider whose name is already installed, so running this
    // before each test installs it only once.
    Security.addProvider(AndroidKeyStoreStandIn())
    // Port 0 lets the OS choose a free port, and the download helper reads that port back from
    // server.address.
    server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { exchange ->
      requests.incrementAndGet()
      val found = exchange.requestURI.path == "/book/ep1.mp3"
      // A length of -1 sends no body, so a 404 carries only its status.
      exchange.sendResponseHeaders(if (found) 200 else 404, if (found) audio.size.toLong() else -1)
      if (found) exchange.responseBody.write(audio)
      exchange.close()
    }
    server.start()
    vault = startReact().module()
  }

  @After
  fun tearDown() = server.stop(0)

  private fun download(path: String, fileName: String) =
    RecordingPromise()
      .also { vault.download("http://127.0.0.1:${server.address.port}$path", fileName, it) }
      .await()

  private val audioDirectory get() = File(app.filesDir, "offline-audio")

  @Test
  fun sealedTextOpensAgain() {
    for (text in listOf("chapter 7, page 212", "ключ ✓")) {
      assertEquals(text, vault.decrypt(vault.encrypt(text)))
    }
  }

  @Test
  fun badSealedTextOpensToNull() {
    val sealed = Base64.decode(vault.encrypt("bookmark"), Base64.NO_WRAP)
    // Raising the last byte keeps the bytes re-encodable as Base64, so decrypt gets well-formed
    // input whose content has been altered.
    sealed[sealed.size - 1] = (sealed.last() + 1).toByte()

    // Input that isn't Base64, a short eight-byte input and the altered sealed text must each make
    // decrypt return null rather than throw.
    assertNull(vault.decrypt("not base64 !"))
    assertNull(vault.decrypt(Base64.encodeToString(ByteArray(8), Base64.NO_WRAP)))
    assertNull(vault.decrypt(Base64.encodeToString(sealed, Base64.NO_WRAP)))
  }

  @Test
  fun downloadStoresUnderTheSanitizedNameOnce() {
    // The name "ep 1/a.mp3" is stored as "ep_1_a.mp3": the space and the slash each become an
    // underscore, so the file stays directly inside offline-audio.
    val stored = File(audioDirectory, "ep_1_a.mp3")

    assertEquals("file://${stored.absolutePath}", download("/book/ep1.mp3", "ep 1/a.mp3").value)
    assertTrue(audio.contentEquals(stored.readBytes()))
    // The second call resolves to the same URI while the request count stays at 1, so an already
    // stored file is returned without fetching it again.
    assertEquals("file://${stored.absolutePath}", download("/book/ep1.mp3", "ep 1/a.mp3").value)
    assertEquals(1, requests.get())
  }

  @Test
  fun failedDownloadRejectsAndLeavesNoPartFile() {
    val failed = download("/book/gone.mp3", "gone.mp3")

    assertEquals("download_failed", failed.code)
    assertTrue(failed.message!!.contains("404"))
    // After the 404, neither the .part file nor the final name may remain in the directory.
    assertFalse(File(audioDirectory, "gone.mp3.part").exists())
    assertFalse(File(audioDirectory, "gone.mp3").exists())
  }

  @Test
  fun deleteAudioRemovesFilesWithThePrefix() {
    audioDirectory.mkdirs()
    for (name in listOf("book1_ep1.mp3", "book1_ep2.mp3", "book2_ep1.mp3")) {
      File(audioDirectory, name).writeBytes(audio)
    }

    vault.deleteAudio("book1_")

    // Only names that begin with "book1_" are removed.
    assertEquals(listOf("book2_ep1.mp3"), audioDirectory.list()!!.toList())
  }
}
