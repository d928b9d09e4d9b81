/*
 * Stand-in for the device's AndroidKeyStore, which the JVM under Robolectric does not have:
 * a JCA provider named "AndroidKeyStore" with an in-memory KeyStore and an AES KeyGenerator, the
 * calls MasterKey and Tink make for EncryptedSharedPreferences (TokenManager). The keys are real
 * AES keys; encryption itself is the JVM's AES/GCM.
 */
package ir.prinera.app.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", MemoryKeyStore::class.java.name)
        put("KeyGenerator.AES", AesKeyGenerator::class.java.name)
    }

    companion object {
        internal val keys: MutableMap<String, Key> = Collections.synchronizedMap(mutableMapOf())

        /** Providers are JVM-wide and the class must come from the Robolectric sandbox: call per test. */
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreProvider())
        }
    }
}

class MemoryKeyStore : KeyStoreSpi() {
    private val keys get() = AndroidKeyStoreProvider.keys
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    /**
     * Gives the time of the call, unlike the device keystore, which returns when the entry was
     * created.
     */
    override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date() else null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        keys[alias] = key
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) {
        keys.remove(alias)
    }
    override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String) = alias in keys
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = alias in keys
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
}

class AesKeyGenerator : KeyGeneratorSpi() {
    private var alias: String? = null
    private var bits = 256
    private var random = SecureRandom()

    override fun engineInit(random: SecureRandom?) {
        random?.let { this.random = it }
    }
    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
        // Only the alias and key size are read. Purposes, block modes and other limits are
        // ignored, while the device keystore enforces them on every use of the key.
        val spec = params as KeyGenParameterSpec
        alias = spec.keystoreAlias
        if (spec.keySize > 0) bits = spec.keySize
        engineInit(random)
    }
    override fun engineInit(keysize: Int, random: SecureRandom?) {
        bits = keysize
        engineInit(random)
    }
    override fun engineGenerateKey(): SecretKey {
        // A plain SecretKeySpec whose bytes getEncoded returns, unlike device keystore keys.
        val key = SecretKeySpec(ByteArray(bits / 8).also { random.nextBytes(it) }, "AES")
        alias?.let { AndroidKeyStoreProvider.keys[it] = key }
        return key
    }
}

/** Installs the provider before each test, inside the Robolectric sandbox. */
class AndroidKeyStoreRule : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            AndroidKeyStoreProvider.install()
            base.evaluate()
        }
    }
}
