/*
 * Stand-in for the Android Keystore, a device feature that Robolectric lacks. It keeps AES keys in
 * memory under their keystore alias, which is all OfflineVaultModule asks of the real one. The
 * tests install it with Security.addProvider.
 */
package com.selvovex.manulark.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "In-memory Android Keystore") {
  init {
    put("KeyStore.AndroidKeyStore", Store::class.java.name)
    put("KeyGenerator.AES", AesGenerator::class.java.name)
  }

  class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}

    // The JDK's default refuses a key entry asked for with no protection, as the app asks.
    override fun engineGetEntry(
      alias: String,
      protection: KeyStore.ProtectionParameter?,
    ): KeyStore.Entry? = keys[alias]?.let { KeyStore.SecretKeyEntry(it) }

    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]

    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)

    override fun engineGetCertificateChain(alias: String): Array<Certificate> = unused()

    override fun engineGetCertificate(alias: String): Certificate = unused()

    override fun engineGetCreationDate(alias: String): Date = unused()

    override fun engineSetKeyEntry(
      alias: String,
      key: Key,
      password: CharArray?,
      chain: Array<out Certificate>?,
    ) = unused()

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
      unused()

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unused()

    override fun engineDeleteEntry(alias: String) = unused()

    override fun engineAliases(): Enumeration<String> = unused()

    override fun engineSize(): Int = unused()

    override fun engineIsKeyEntry(alias: String): Boolean = unused()

    override fun engineIsCertificateEntry(alias: String): Boolean = unused()

    override fun engineGetCertificateAlias(cert: Certificate): String = unused()

    override fun engineStore(stream: OutputStream, password: CharArray?) = unused()
  }

  // Makes a random AES key of the spec's size and keeps it under the spec's alias.
  class AesGenerator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as KeyGenParameterSpec
    }

    override fun engineInit(random: SecureRandom?) = unused()

    override fun engineInit(keysize: Int, random: SecureRandom?) = unused()

    override fun engineGenerateKey(): SecretKey {
      val spec = checkNotNull(spec) { "init with a KeyGenParameterSpec first" }
      val bytes = ByteArray(spec.keySize / 8).also { SecureRandom().nextBytes(it) }
      return SecretKeySpec(bytes, "AES").also { keys[spec.keystoreAlias] = it }
    }
  }

  private companion object {
    val keys = ConcurrentHashMap<String, SecretKey>()

    fun unused(): Nothing = throw UnsupportedOperationException("The app doesn't use this.")
  }
}
