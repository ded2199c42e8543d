package com.dorvitia.parlantia

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey

/** This phone's RSA key pair, kept in the AndroidKeyStore and made on first use. Book keys are
 *  wrapped with its public key. */
object DeviceKey {
    private const val ALIAS = "parlantia-device"

    /**
     * Makes the pair only when the alias is missing, so later calls reuse it and send the same
     * public key.
     */
    private fun store(): KeyStore {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // The key may only decrypt, with OAEP padding and the SHA-256 or SHA-1 digests listed.
        if (!store.containsAlias(ALIAS)) {
            val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
            // SHA-1 is allowed too, for the MGF1-SHA1 half of Wrap's OAEP.
            generator.initialize(
                KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(2048)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
                    .build()
            )
            generator.generateKeyPair()
        }
        return store
    }

    fun publicKeyBase64(): String =
        Base64.encodeToString(store().getCertificate(ALIAS).publicKey.encoded, Base64.NO_WRAP)

    /**
     * Only this phone's private key can undo the wrapping, and store() ensures the alias exists.
     */
    fun unwrap(wrapped: ByteArray): ByteArray = Wrap.unwrap(wrapped, store().getKey(ALIAS, null) as PrivateKey)
}
