/*
 * Checks that signed purchase data matches its Base64 signature under an RSA public key given as
 * Base64 X.509 text. verifyPurchaseSignature is the entry point: it rejects empty input, builds
 * the key with createPublicKey, then hands off to verifySignature for the SHA1withRSA check. Most
 * failures are logged and come back as false. A malformed key instead raises IOException, and a
 * missing algorithm raises RuntimeException.
 */
package com.selrivio.puzzle.ballsort.billing

import android.text.TextUtils
import android.util.Base64
import com.selrivio.puzzle.ballsort.util.AppLogger
import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

object SignatureVerifier {
    @Throws(IOException::class)
    fun createPublicKey(encodedPublicKey: String?): PublicKey {
        try {
            val decodedKey: ByteArray =
                Base64.decode(encodedPublicKey, Base64.DEFAULT)
            val keyFactory: KeyFactory =
                KeyFactory.getInstance("RSA")
            // The decoded bytes must be a DER-encoded SubjectPublicKeyInfo, the form
            // X509EncodedKeySpec expects.
            return keyFactory.generatePublic(X509EncodedKeySpec(decodedKey))
        } catch (ignored: NoSuchAlgorithmException) {
            // "RSA" is guaranteed to be available.
            throw RuntimeException(ignored)
        } catch (e: InvalidKeySpecException) {
            val msg = "Invalid key specification: $e"
            AppLogger.logMessage(
                "IABUtil/Security", msg
            )
            // Rethrown as IOException so callers handle a bad key through the exception declared
            // by @Throws.
            throw IOException(msg)
        }
    }

    fun verifySignature(
        publicKey: PublicKey?,
        signedData: String,
        signature: String?
    ): Boolean {

        var signatureBytes: ByteArray? = null
        try {
            // A signature that is not valid Base64 ends the check with false before any crypto
            // work is done.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            AppLogger.logMessage("IABUtil/Security", "Base64 decoding failed.")
            return false
        }
        try {
            val sig = Signature.getInstance("SHA1withRSA")
            sig.initVerify(publicKey)
            // Kotlin's toByteArray encodes as UTF-8, so these bytes must be exactly the bytes that
            // were signed.
            sig.update(signedData.toByteArray())
            if (!sig.verify(signatureBytes)) {
                AppLogger.logMessage(
                    "IABUtil/Security", "Signature verification failed."
                )
                return false
            }
            return true
        } catch (e: NoSuchAlgorithmException) {
            // "SHA1withRSA" is guaranteed to be available.
            throw java.lang.RuntimeException(e)
        } catch (e: InvalidKeyException) {
            // This catch and the next one log and then fall through to the final false.
            AppLogger.logMessage("IABUtil/Security", "Invalid key specification.")
        } catch (e: SignatureException) {
            AppLogger.logMessage("IABUtil/Security", "Signature exception.")
        }
        return false
    }

    /**
     * Verifies that the data was signed with the given signature.
     * @param base64PublicKey the base64-encoded public key to use for verifying.
     * @param signedData the signed JSON string (signed, not encrypted)
     * @param signature the signature for the data, signed with the private key
     */
    @Throws(IOException::class)
    fun verifyPurchaseSignature(
        base64PublicKey: String?, signedData: String, signature: String?
    ): Boolean {
        // TextUtils.isEmpty treats null as empty, so a null key or signature also returns false
        // here.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(
                signature
            )
        ) {
            AppLogger.logMessage(
                "IABUtil/Security", "Purchase verification failed: missing data."
            )
            return false
        }
        // A malformed key throws IOException from here to the caller, not false.
        val key = createPublicKey(base64PublicKey)
        return verifySignature(key, signedData, signature)
    }
}
