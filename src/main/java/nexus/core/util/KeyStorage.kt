/*
 * Wraps the Android keystore and AES to encrypt short strings, and also makes random keys. Both
 * encrypt and decrypt fetch the same keystore AES key under a fixed alias through getSecretKey,
 * which creates that key on first use. Data moves in and out as Base64 text, and encrypt returns
 * the IV that decrypt must be given back. Separately, getSecureRandomKey builds a software AES key
 * from SecureRandom bytes, and getRandomDbPass Base64-encodes one such key as a password string.
 */
package nexus.core.util

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.Key
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets

class KeyStorage {

    companion object {
        /**
         * Creates an AES key in the AndroidKeyStore under the given alias, usable only with GCM
         * and no padding, for both encryption and decryption.
         */
        fun generateSecretKey(secretKeyAlias:String) : SecretKey {
            val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            val keyGenParameterSpec = KeyGenParameterSpec.Builder(secretKeyAlias,KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build()
            keyGenerator.init(keyGenParameterSpec)
            return keyGenerator.generateKey()
        }

        fun getSecretKey(secretKeyAlias:String) : SecretKey {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            // The keystore must be loaded before any lookup; it takes no stream or password, hence
            // null.
            keyStore.load(null)

            // A missing alias, or an entry of another kind, gives null here, which leads to a new
            // key being generated.
            val entry = keyStore.getEntry(secretKeyAlias, null) as? KeyStore.SecretKeyEntry


            return if (entry != null) {
                entry.secretKey ?: generateSecretKey(secretKeyAlias)
            } else {
                generateSecretKey(secretKeyAlias)
            }
        }

        fun getSecureRandomKey(cipher:String, keySize:Int) : Key
        {
            // keySize is in bits: 256 gives 32 bytes, and a size not divisible by 8 is rounded
            // down.
            val secureRandomKeyBytes = ByteArray(keySize / 8)
            SecureRandom().nextBytes(secureRandomKeyBytes)
            return SecretKeySpec(secureRandomKeyBytes, cipher)
        }

        fun getRandomDbPass():String
        {
            // 32 random bytes Base64-encode to 44 characters; the DEFAULT flag also appends a line
            // break, which becomes part of the returned password.
            return Base64.encodeToString(getSecureRandomKey("AES",256).getEncoded(), Base64.DEFAULT)
        }

        // Returns the encrypted data and its IV; falls back to the plain data with no IV
        fun encrypt(data:String): Pair<String,String?> {
            try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")

                // Below Android M the keystore key parameters used here are not available, so the
                // code falls through and returns the plain data with a null IV.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    cipher.init(Cipher.ENCRYPT_MODE, getSecretKey("secretKeyAlias"))
                    // No IV is passed to init, so the provider picks a fresh one; it has to be
                    // stored with the ciphertext, because decrypt cannot work without it.
                    val iv = Base64.encodeToString(cipher.iv, Base64.DEFAULT)
                    val encryptedData = Base64.encodeToString(cipher.doFinal(data.toByteArray(Charsets.UTF_8)), Base64.DEFAULT)
                    return Pair(encryptedData,iv)
                }
            }
            catch (e:Exception)
            {
                e.printStackTrace()
            }
            return Pair(data,null)
        }


        fun decrypt(encrypted:String, iv:String?): String {
            try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // 128 is the GCM authentication tag length in bits; the IV string from encrypt is
                // decoded back to raw bytes.
                val spec = GCMParameterSpec(128, Base64.decode(iv, Base64.DEFAULT))

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    cipher.init(Cipher.DECRYPT_MODE, getSecretKey("secretKeyAlias"), spec)
                    // doFinal checks the GCM tag, so a wrong key, a wrong IV or an altered
                    // ciphertext throws, and the input is then returned unchanged.
                    return String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)), Charsets.UTF_8)
                }
            }
            catch (e:Exception)
            {
                e.printStackTrace()
            }
            // Below M, or after any failure, the input comes back as is, which matches the plain
            // text that encrypt returns in the same cases.
            return encrypted
        }
    }
}
