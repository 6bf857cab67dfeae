package com.selvovex.manulark.offline

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Device-bound encryption + file downloads for offline audio.
 *
 * The AES key is generated and kept in the Android Keystore; JavaScript only sees
 * base64 strings holding the IV followed by the AES-GCM ciphertext.
 */
class OfflineVaultModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * One worker thread runs downloads in call order, so two calls for the same name never write the
   * part file at the same time.
   */
  private val downloads = Executors.newSingleThreadExecutor()

  override fun getName(): String = "OfflineVault"

  private fun secretKey(): SecretKey {
    val store = KeyStore.getInstance("AndroidKeyStore")
    // The Keystore provider must be loaded before entries can be read, and it takes no stream or
    // password.
    store.load(null)
    (store.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.let {
      return it.secretKey
    }
    // No entry exists under the alias yet, so a key is generated. GCM with no padding matches
    // TRANSFORMATION, which lets both encrypt and decrypt use the key.
    val spec = KeyGenParameterSpec.Builder(
      KEY_ALIAS,
      KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
    )
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setKeySize(256)
      .build()
    val generator =
      KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    generator.init(spec)
    return generator.generateKey()
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun encrypt(plainText: String): String {
    val cipher = Cipher.getInstance(TRANSFORMATION)
    // No IV is passed, so the Keystore cipher picks a fresh random IV on each call. It is read
    // back from cipher.iv and kept with the ciphertext.
    cipher.init(Cipher.ENCRYPT_MODE, secretKey())
    // The layout is the IV, then the ciphertext with the 16-byte tag appended. For example, a
    // 5-byte UTF-8 input gives 12+5+16=33 bytes, which is 44 base64 characters.
    val combined = cipher.iv + cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
    return Base64.encodeToString(combined, Base64.NO_WRAP)
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun decrypt(sealedText: String): String? {
    // Any failure returns null instead of throwing into JavaScript. This covers bad base64, input
    // shorter than the IV, a missing key and a changed tag.
    return try {
      val combined = Base64.decode(sealedText, Base64.NO_WRAP)
      val cipher = Cipher.getInstance(TRANSFORMATION)
      // The 128-bit tag length matches what encrypt produces. The IV is taken from the first
      // IV_LENGTH bytes of the decoded input.
      cipher.init(
        Cipher.DECRYPT_MODE,
        secretKey(),
        GCMParameterSpec(128, combined, 0, IV_LENGTH)
      )
      // Everything after the IV is decrypted. GCM checks the tag inside doFinal, so any altered
      // byte throws and ends in the catch.
      String(cipher.doFinal(combined, IV_LENGTH, combined.size - IV_LENGTH), Charsets.UTF_8)
    } catch (_: Exception) {
      null
    }
  }

  private fun audioDirectory(): File {
    val directory = File(reactContext.filesDir, "offline-audio")
    directory.mkdirs()
    return directory
  }

  @ReactMethod
  fun download(url: String, fileName: String, promise: Promise) {
    downloads.execute {
      val directory = audioDirectory()
      // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
      // "ep 1/a.mp3" is stored as "ep_1_a.mp3".
      val target = File(directory, fileName.replace(Regex("[^A-Za-z0-9._-]"), "_"))
      // A non-empty existing file counts as already downloaded and is returned with no network
      // request. An empty file is fetched again.
      if (target.exists() && target.length() > 0) {
        promise.resolve("file://${target.absolutePath}")
        return@execute
      }
      // The body goes to a sibling .part file first, so the target name appears only after the
      // whole body has been copied.
      val partFile = File("${target.absolutePath}.part")
      var connection: HttpURLConnection? = null

      try {
        connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 20_000
        connection.readTimeout = 30_000

        // Only status 200 is accepted, and the status code is included in the rejection message.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
          promise.reject("download_failed", "The audio didn't download (${connection.responseCode}).")
          return@execute
        }

        connection.inputStream.use { input ->
          partFile.outputStream().use { output -> input.copyTo(output) }
        }
        partFile.renameTo(target)
        promise.resolve("file://${target.absolutePath}")
      } catch (exception: Exception) {
        // Removes any partial copy so that a later call starts from scratch.
        partFile.delete()
        promise.reject("download_failed", "The audio didn't download.", exception)
      } finally {
        connection?.disconnect()
      }
    }
  }

  @ReactMethod
  fun deleteAudio(prefix: String) {
    // Names are compared after sanitizing, so the prefix must match the stored form. An empty
    // prefix matches every file, and a null listFiles result deletes nothing.
    audioDirectory().listFiles()?.filter { it.name.startsWith(prefix) }?.forEach { it.delete() }
  }

  override fun invalidate() {
    // Stops the executor from taking new downloads. A download that is already running still
    // finishes.
    downloads.shutdown()
    super.invalidate()
  }

  companion object {
    private const val KEY_ALIAS = "manulark-offline"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    /**
     * This is the byte count of the IV at the start of every sealed string, and decrypt splits the
     * input at this offset.
     */
    private const val IV_LENGTH = 12
  }
}
