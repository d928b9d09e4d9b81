/*
 * Stores one account token string in an encrypted preferences file, backed by an AES256-GCM master
 * key. Key names are encrypted with AES256-SIV and values with AES256-GCM. Every save, read or
 * removal goes through getPreferences, which builds the master key and the encrypted preferences
 * again on each call.
 */
package ir.prinera.app.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

object TokenManager {

    private const val PREFS_NAME = "prinera_secure_account"
    private const val TOKEN_KEY = "account_token"

    private fun getPreferences(
        context: Context
    ): SharedPreferences {
        val masterKey =
            MasterKey.Builder(context)
                .setKeyScheme(
                    MasterKey.KeyScheme.AES256_GCM
                )
                .build()

        return EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences
                .PrefKeyEncryptionScheme
                .AES256_SIV,
            EncryptedSharedPreferences
                .PrefValueEncryptionScheme
                .AES256_GCM
        )
    }

    fun saveToken(
        context: Context,
        token: String
    ) {
        getPreferences(context)
            .edit()
            .putString(
                TOKEN_KEY,
                token
            )
            .apply()
    }

    fun getToken(
        context: Context
    ): String? {
        // Returns null when no token has been saved, or after clearToken has removed it.
        return getPreferences(context)
            .getString(
                TOKEN_KEY,
                null
            )
    }

    fun clearToken(
        context: Context
    ) {
        getPreferences(context)
            .edit()
            .remove(TOKEN_KEY)
            .apply()
    }
}
