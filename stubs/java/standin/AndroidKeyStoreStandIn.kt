/*
 * Stand-in for the Android Keystore provider, which Robolectric lacks: install() registers a JCA
 * provider "AndroidKeyStore" with an in-memory KeyStore and an AES KeyGenerator taking
 * KeyGenParameterSpec. Keys are plain SecretKeySpecs in one map per class loader, so they survive
 * across KeyStore instances.
 */
package standin

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.*
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"
    private val keys = ConcurrentHashMap<String, SecretKey>()

    /** Replaces any provider called AndroidKeyStore with this stand-in. */
    fun install() {
        Security.removeProvider(NAME)
        Security.addProvider(StandInProvider())
    }

    // Services override newInstance, so the JCA never has to load the Spi classes by name.
    @Suppress("DEPRECATION")
    private class StandInProvider : Provider(NAME, 1.0, "in-memory AndroidKeyStore stand-in") {
        init {
            putService(object : Provider.Service(this, "KeyStore", NAME, Store::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = Store()
            })
            putService(object : Provider.Service(this, "KeyGenerator", "AES", AesGenerator::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = AesGenerator()
            })
        }
    }

    private class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            if (stream != null) unsupported("AndroidKeyStore loads no stream")
        }
        override fun engineGetKey(alias: String?, password: CharArray?): Key? = keys[alias]
        override fun engineGetEntry(alias: String?, protection: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineContainsAlias(alias: String?) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String?) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String?) = false
        override fun engineDeleteEntry(alias: String?) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineSetKeyEntry(alias: String?, key: Key?, password: CharArray?, chain: Array<out Certificate>?) {
            keys[requireNotNull(alias)] = key as? SecretKey ?: unsupported("only secret keys")
        }
        // Secret keys only: no certificates, no creation dates, nothing to store.
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String?): Certificate? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineGetCreationDate(alias: String?): Date = unsupported()
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = unsupported()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
    }

    private class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var random = SecureRandom()
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            val size = if (spec.keySize == -1) 256 else spec.keySize
            if (size !in setOf(128, 192, 256)) throw InvalidAlgorithmParameterException("bad AES key size $size")
            alias = spec.keystoreAlias
            bits = size
            if (random != null) this.random = random
        }
        override fun engineInit(random: SecureRandom?) = unsupported("init with a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = unsupported("init with a KeyGenParameterSpec")
        override fun engineGenerateKey(): SecretKey {
            val name = checkNotNull(alias) { "KeyGenerator not initialized" }
            val bytes = ByteArray(bits / 8).also { random.nextBytes(it) }
            // The key is a plain SecretKeySpec whose getEncoded returns the raw bytes, and the
            // spec's purposes, block modes and paddings are not kept. Real Android Keystore keys
            // give null from getEncoded, and Cipher.init enforces those limits.
            return SecretKeySpec(bytes, "AES").also { keys[name] = it }
        }
    }

    private fun unsupported(message: String? = null): Nothing = throw UnsupportedOperationException(message)
}
