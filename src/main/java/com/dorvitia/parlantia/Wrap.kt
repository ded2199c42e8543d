package com.dorvitia.parlantia

/** Unwraps a content key with an RSA private key (OAEP with a
 *  SHA-256 digest and MGF1-SHA1), giving the raw key bytes. */
object Wrap {
    fun unwrap(wrapped: ByteArray, key: java.security.PrivateKey): ByteArray {
        val cipher = javax.crypto.Cipher.getInstance(
            "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"
        )
        // The explicit parameters fix OAEP to SHA-256 with MGF1-SHA1; the wrapping side must use
        // the same pairing or unwrapping fails.
        cipher.init(
            javax.crypto.Cipher.DECRYPT_MODE, key,
            javax.crypto.spec.OAEPParameterSpec(
                "SHA-256", "MGF1",
                java.security.spec.MGF1ParameterSpec.SHA1,
                javax.crypto.spec.PSource.PSpecified.DEFAULT,
            ),
        )
        return cipher.doFinal(wrapped)
    }
}
