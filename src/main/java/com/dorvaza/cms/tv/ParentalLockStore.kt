/*
 * Keeps a parental-lock mode, a daily minute window and a PIN verifier in a private preferences
 * file, along with a failure count and a block deadline that throttle PIN checks. setPin creates
 * the Keystore HMAC key if it is missing and stores the Base64 MAC of the PIN. verifyPin
 * recomputes that MAC with the existing key and compares the two. Any mode other than OFF can be
 * saved only after setPin has run. disable wipes every preference, deletes the key and locks the
 * session.
 */
package com.dorvaza.cms.tv

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey

/**
 * Stores parental-lock settings in their own shared preferences. The PIN is
 * never persisted: only an HMAC-SHA-256 verifier bound to an Android Keystore
 * key is stored.
 */
internal class ParentalLockStore(
    context: Context,
    preferencesName: String = PREFERENCES_NAME,
    private val keyAlias: String = KEY_ALIAS,
    private val clock: () -> Long = System::currentTimeMillis
) {
    private val preferences = context.applicationContext.getSharedPreferences(
        preferencesName,
        Context.MODE_PRIVATE
    )

    /**
     * Missing values fall back to 1200 and 420 minutes of day (20:00 to 07:00). When no mode is
     * stored, fromStored receives null.
     */
    fun config(): ParentalLockConfig = ParentalLockConfig(
        mode = ParentalLockMode.fromStored(preferences.getString(KEY_MODE, null)),
        startMinute = preferences.getInt(KEY_START_MINUTE, DEFAULT_START_MINUTE),
        endMinute = preferences.getInt(KEY_END_MINUTE, DEFAULT_END_MINUTE)
    )

    fun hasPin(): Boolean = !preferences.getString(KEY_PIN_VERIFIER, null).isNullOrBlank()

    fun setPin(pin: String) {
        require(ParentalLockPolicy.isSixDigitPin(pin)) { "PIN must contain exactly six digits" }
        val verifier = calculateVerifier(pin, getOrCreateKey())
        val encoded = Base64.encodeToString(verifier, Base64.NO_WRAP)
        // Setting a new PIN also clears the failure count and any block, so the new PIN can be
        // checked at once.
        preferences.edit()
            .putString(KEY_PIN_VERIFIER, encoded)
            .remove(KEY_FAILED_ATTEMPTS)
            .remove(KEY_BLOCKED_UNTIL)
            .commit()
    }

    fun updateConfig(mode: ParentalLockMode, startMinute: Int, endMinute: Int) {
        require(mode == ParentalLockMode.OFF || hasPin()) { "An enabled parental lock requires a PIN" }
        preferences.edit()
            .putString(KEY_MODE, mode.name)
            .putInt(KEY_START_MINUTE, startMinute.coerceIn(0, 23 * 60 + 59))
            .putInt(KEY_END_MINUTE, endMinute.coerceIn(0, 23 * 60 + 59))
            .commit()
    }

    fun verifyPin(pin: String): PinVerification {
        if (!ParentalLockPolicy.isSixDigitPin(pin)) return PinVerification.Invalid
        // Refuse any attempt while an earlier failure penalty is still running.
        val now = clock()
        val blockedUntil = preferences.getLong(KEY_BLOCKED_UNTIL, 0L)
        // Returns the time still left. For example, a deadline of now+30000 checked 10000 ms later
        // gives Blocked(20000).
        if (blockedUntil > now) return PinVerification.Blocked(blockedUntil - now)

        // A missing or undecodable verifier, a missing key, or a MAC failure returns SecurityError
        // without changing the failure count.
        val storedVerifier = preferences.getString(KEY_PIN_VERIFIER, null)
            ?: return PinVerification.SecurityError
        val expected = runCatching { Base64.decode(storedVerifier, Base64.NO_WRAP) }
            .getOrElse { return PinVerification.SecurityError }
        val key = getExistingKey() ?: return PinVerification.SecurityError
        val actual = runCatching { calculateVerifier(pin, key) }.getOrElse {
            return PinVerification.SecurityError
        }
        // MessageDigest.isEqual compares the full stored and computed byte arrays. A match resets
        // the failure count and the deadline.
        if (MessageDigest.isEqual(expected, actual)) {
            preferences.edit()
                .remove(KEY_FAILED_ATTEMPTS)
                .remove(KEY_BLOCKED_UNTIL)
                .commit()
            return PinVerification.Success
        }

        // The count persists until a success or setPin. Failures 1 to 4 only return Invalid.
        // Failures 5 to 9 each block for 30 s, and 10 or more block for 5 min, so a sixth wrong
        // PIN returns Blocked(30000).
        val failures = preferences.getInt(KEY_FAILED_ATTEMPTS, 0) + 1
        val penaltyMillis = when {
            failures >= 10 -> 5 * 60_000L
            failures >= 5 -> 30_000L
            else -> 0L
        }
        preferences.edit()
            .putInt(KEY_FAILED_ATTEMPTS, failures)
            .putLong(KEY_BLOCKED_UNTIL, if (penaltyMillis > 0) now + penaltyMillis else 0L)
            .commit()
        return if (penaltyMillis > 0) PinVerification.Blocked(penaltyMillis) else PinVerification.Invalid
    }

    fun disable() {
        // clear also removes the mode and window, so config reverts to its defaults. runCatching
        // swallows keystore errors so that the session is still locked.
        preferences.edit().clear().commit()
        runCatching {
            val store = keyStore()
            if (store.containsAlias(keyAlias)) store.deleteEntry(keyAlias)
        }
        ParentalLockSession.lock()
    }

    /**
     * The MAC input is the PIN after a fixed text prefix, encoded as UTF-8. Changing the prefix or
     * the key alias makes every stored verifier fail to match.
     */
    private fun calculateVerifier(pin: String, key: SecretKey): ByteArray = Mac
        .getInstance(MAC_ALGORITHM)
        .apply { init(key) }
        .doFinal("dorvaza-tv-parental-lock:v1:$pin".toByteArray(Charsets.UTF_8))

    /**
     * Returns null on any keystore failure or when the entry is not a SecretKey.
     */
    private fun getExistingKey(): SecretKey? =
        runCatching { keyStore().getKey(keyAlias, null) as? SecretKey }.getOrNull()

    private fun getOrCreateKey(): SecretKey {
        getExistingKey()?.let { return it }
        // Runs only when no key exists. It generates a key inside AndroidKeyStore under keyAlias,
        // limited to sign and verify with SHA-256.
        val keyGenerator = KeyGenerator.getInstance(MAC_ALGORITHM, ANDROID_KEY_STORE)
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
            ).setDigests(KeyProperties.DIGEST_SHA256).build()
        )
        return keyGenerator.generateKey()
    }

    /**
     * Each call gets and loads a new KeyStore instance.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }

    companion object {
        private const val PREFERENCES_NAME = "dorvaza_tv_parental_lock"
        private const val KEY_ALIAS = "dorvaza_tv_parental_lock_hmac_v1"
        private const val ANDROID_KEY_STORE = "AndroidKeyStore"
        private const val MAC_ALGORITHM = "HmacSHA256"
        private const val KEY_MODE = "mode"
        private const val KEY_PIN_VERIFIER = "pin_verifier"
        private const val KEY_START_MINUTE = "start_minute"
        private const val KEY_END_MINUTE = "end_minute"
        private const val KEY_FAILED_ATTEMPTS = "failed_attempts"
        private const val KEY_BLOCKED_UNTIL = "blocked_until"
        private const val DEFAULT_START_MINUTE = 20 * 60
        private const val DEFAULT_END_MINUTE = 7 * 60
    }
}
