/*
 * Keeps the signed-in state both in memory, as state flows, and on disk, as the token, user id and
 * cached profile JSON stored next to tokenFile. Construction moves legacy files across, puts the
 * stored token into the api client and restores the cached profile. start() then fires the
 * completion callback and refreshes the profile. Sign-ins go through adopt, every profile change
 * goes through setMe, and every teardown goes through clearSignedIn under the mutex, so the
 * callbacks should be assigned before start() is called.
 */
package com.prirator.mirage.data

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.Log
import com.prirator.mirage.core.mirageJson
import com.prirator.mirage.core.model.AuthResponse
import com.prirator.mirage.core.model.Me
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException

/**
 * Client session state: who is signed in, and the cached [me] profile.
 * The callbacks below hook into the sign-in and sign-out transitions.
 */
class Session(
    private val api: ApiClient,
    private val disk: Disk,
    private val tokenFile: File,
    private val legacyTokenFile: File? = null,
) {
    private val _me = MutableStateFlow<Me?>(null)

    /** The signed-in user, or null. */
    val me: StateFlow<Me?> = _me

    /**
     * Assigned in init and not inline, because its first value depends on whether a token could be
     * read from disk.
     */
    private val _isSignedIn: MutableStateFlow<Boolean>

    /** Whether a session token is held. */
    val isSignedIn: StateFlow<Boolean> get() = _isSignedIn

    private val _isProfileComplete = MutableStateFlow(false)

    /** Whether the account has a non-blank name, published whenever the profile changes. */
    val isProfileComplete: StateFlow<Boolean> get() = _isProfileComplete

    /**
     * Lives beside the token file; clearSignedIn and the migration use the same name in the legacy
     * directory.
     */
    private val userIdFile = File(tokenFile.parentFile, "user-id")

    private val meFile = File(tokenFile.parentFile, "me-2.json")

    // Serializes sign-in, sign-out, account deletion and 401 handling.
    private val lock = Mutex()

    /** Fires when the profile becomes complete, and at start if it already is. */
    var onProfileComplete: (suspend () -> Unit)? = null

    /** Called during account deletion, before the local session is cleared. */
    var forgetPush: (suspend () -> Unit)? = null

    /** Fires at the end of every local sign-out, after the token is cleared. */
    var onSignOut: (suspend () -> Unit)? = null

    /** Fires on account deletion or server-revoked session. */
    var onAccountGone: (suspend () -> Unit)? = null

    init {
        val legacy = legacyTokenFile
        // The equality check matters because migrateLegacy on identical paths would skip the write
        // and then delete the only token.
        if (legacy != null && legacy != tokenFile) {
            migrateLegacy(legacy, tokenFile)
            legacy.parentFile?.let { base ->
                migrateLegacy(File(base, "user-id"), userIdFile)
                migrateLegacy(File(base, "me-2.json"), meFile)
            }
        }
        // Falls back to the legacy token when migrateLegacy logged an IOException and left the
        // legacy file in place.
        val token = readTextOrNull(tokenFile)
            ?: (legacy?.takeIf { it != tokenFile }?.let { readTextOrNull(it) })
        api.token = token
        _isSignedIn = MutableStateFlow(token != null)

        // A cached profile is only loaded when a token exists. An IOException keeps the file for a
        // later attempt, while undecodable or invalid content is deleted.
        if (token != null && meFile.exists()) {
            val cached = try {
                mirageJson.decodeFromString(Me.serializer(), meFile.readText())
            } catch (e: IOException) {
                Log.w(TAG, "Unreadable cached profile", e)
                null
            } catch (e: SerializationException) {
                Log.w(TAG, "Ignoring corrupt cached profile", e)
                meFile.delete()
                null
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, "Ignoring invalid cached profile", e)
                meFile.delete()
                null
            }
            cached?.let {
                _me.value = it
                _isProfileComplete.value = isComplete(it)
            }
        }
    }

    /**
     * Fires [onProfileComplete] for an already complete cached profile, then
     * refreshes the profile if signed in.
     */
    suspend fun start() {
        // Needed because setMe only fires the callback on a false-to-true change, so a profile
        // that was already complete from the cache would never trigger it.
        if (_isProfileComplete.value) {
            onProfileComplete?.invoke()
        }
        if (_isSignedIn.value) {
            // Any error from api.me() reaches the caller of start().
            refreshMe()
        }
    }

    /** Re-fetch the profile from the server. */
    suspend fun refreshMe() {
        val token = api.token
        val fetched = api.me()
        // Dropped when a sign-out, deletion or other sign-in replaced the session meanwhile.
        lock.withLock { if (api.token == token) setMe(fetched) }
    }

    /** Back half of the Google flow: send the Google id token (with our own nonce and
     *  optional fallback name) to the API and adopt the session it returns. */
    suspend fun completeGoogleSignIn(identityToken: String, rawNonce: String, fullName: String?) {
        adopt(api.signInWithGoogle(identityToken, rawNonce, fullName?.takeIf { it.isNotBlank() }))
    }

    /**
     * If no user id was saved yet, nothing is cleared. If the saved id is "a" and auth.user.id is
     * "b", the old files are deleted and onSignOut fires before the new token is written.
     */
    suspend fun adopt(auth: AuthResponse) = lock.withLock {
        val savedUser = readTextOrNull(userIdFile)
        if (savedUser != null && savedUser != auth.user.id) {
            // A different account signed in: clear the previous account's local state first.
            clearSignedIn()
        }
        // The token is written before the in-memory state changes, so a failed write throws and
        // leaves the flows as they were.
        Disk.writeAtomically(tokenFile, auth.token.toByteArray())
        api.token = auth.token
        _isSignedIn.value = true
        setMe(auth.user)
    }

    /** Set the trimmed name; the stored profile is the server's response. */
    suspend fun setName(name: String) {
        setMe(api.setName(name.trim()))
    }

    /** Upload a profile photo (scaled + re-encoded locally as jpeg). Both setters
     *  update `me` from the server's returned Me. */
    suspend fun setPhoto(bitmap: Bitmap) {
        setMe(api.uploadPhoto(profileJpeg(bitmap)))
    }

    /** Revoke the token server-side, then clear local state. */
    suspend fun signOut() = lock.withLock {
        // If logout throws, clearSignedIn does not run and the local session stays.
        api.logout()
        clearSignedIn()
    }

    /** Delete the account server-side (a 401 counts as already gone), forget the
     *  push registration, clear local state and notify [onAccountGone]. */
    suspend fun deleteAccount() = lock.withLock {
        try {
            // Any status other than 401 is rethrown, which skips forgetPush and the clearing.
            api.deleteAccount()
        } catch (e: ApiError) {
            // already gone; clearing is exactly what we want
            if (e.status != 401) throw e
        }
        // Runs while api.token still holds the session, before clearSignedIn nulls it.
        forgetPush?.invoke()
        clearSignedIn()
        onAccountGone?.invoke()
    }

    /** Teardown for a token the server rejected, scoped to the token that actually
     *  got the 401. */
    suspend fun unauthorized(token: String): Unit = lock.withLock {
        // a racing sign-out or another 401 may have torn the session down already
        if (api.token != token) return@withLock
        // Reached only when the rejected token is still the current one, so a newer session
        // adopted in the meantime is left alone.
        clearSignedIn()
        onAccountGone?.invoke()
    }

    /** Drop the session locally: delete the stored token, user id and profile
     *  (legacy copies too), then reset the in-memory state. */
    private suspend fun clearSignedIn() {
        // The results of delete are ignored, and missing files are fine.
        tokenFile.delete()
        userIdFile.delete()
        meFile.delete()
        if (legacyTokenFile != null && legacyTokenFile != tokenFile) {
            legacyTokenFile.delete()
            legacyTokenFile.parentFile?.let { base ->
                File(base, "user-id").delete()
                File(base, "me-2.json").delete()
            }
        }
        api.token = null
        _isSignedIn.value = false
        _me.value = null
        _isProfileComplete.value = false
        // Invoked while the caller still holds the non-reentrant mutex, so this callback must not
        // call signOut, adopt, deleteAccount or unauthorized.
        onSignOut?.invoke()
    }

    /**
     * An existing destination wins and the source is dropped. The source is deleted whenever no
     * IOException occurs.
     */
    private fun migrateLegacy(from: File, to: File) {
        if (!from.exists()) return
        try {
            if (!to.exists()) {
                Disk.writeAtomically(to, from.readBytes())
            }
            from.delete()
        } catch (e: IOException) {
            // Keep the legacy file if the migration failed.
            Log.w(TAG, "Migrating ${from.name} failed", e)
        }
    }

    /**
     * Returns the whole file content untrimmed, so a token or user id is compared exactly as it
     * was written.
     */
    private fun readTextOrNull(file: File): String? {
        if (!file.exists()) return null
        return try {
            file.readText()
        } catch (e: IOException) {
            // Unreadable session data must not crash the app: treat it as absent, and warn.
            Log.w(TAG, "Ignoring unreadable ${file.name}", e)
            null
        }
    }

    /**
     * Also runs outside the mutex from setName and setPhoto.
     */
    private suspend fun setMe(value: Me) {
        // Captured before the flow is updated so that only a transition is detected.
        val wasComplete = _isProfileComplete.value
        // The user id file is rewritten only when the id changes, for example on the first setMe
        // after a cold start with no cached profile.
        if (_me.value?.id != value.id) {
            // remembered so a later sign-in can detect an account switch
            Disk.writeAtomically(userIdFile, value.id.toByteArray())
        }
        Disk.writeAtomically(meFile, mirageJson.encodeToString(Me.serializer(), value).toByteArray())
        _me.value = value
        val complete = isComplete(value).also { _isProfileComplete.value = it }
        // A name going from blank to "Ann" fires the callback, but "Ann" changing to "Bo" does
        // not.
        if (!wasComplete && complete) onProfileComplete?.invoke()
    }

    companion object {
        private const val TAG = "Session"

        /** A random 32-byte nonce, base64-encoded. */
        fun newRawNonce(): String {
            // 32 random bytes encode to a 44-character Base64 string with one padding character.
            val bytes = ByteArray(32)
            SecureRandom().nextBytes(bytes)
            return Base64.getEncoder().encodeToString(bytes)
        }

        fun nonceHash(rawNonce: String): String = sha256Hex(rawNonce)

        /** Whether the profile has a non-blank name. */
        fun isComplete(me: Me?): Boolean = !me?.name.isNullOrBlank()

        /** Center-crops and scales the image to a 1024px square jpeg. */
        fun profileJpeg(image: Bitmap): ByteArray {
            val side = 1024
            // The larger factor makes the shorter side exactly 1024, which also upscales small
            // images. For 2048x1536 the scale is max(0.5, 0.667) = 0.667, giving 1365x1024 drawn
            // from x = -171, so the sides are cropped evenly.
            val scale = maxOf(side / image.width.toFloat(), side / image.height.toFloat())
            val drawn = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
            val w = image.width * scale
            val h = image.height * scale
            Canvas(drawn).drawBitmap(
                image,
                null,
                RectF((side - w) / 2, (side - h) / 2, (side + w) / 2, (side + h) / 2),
                Paint(Paint.FILTER_BITMAP_FLAG),
            )
            val out = ByteArrayOutputStream()
            // JPEG quality 85 out of 100; the alpha channel is dropped by the format.
            drawn.compress(Bitmap.CompressFormat.JPEG, 85, out)
            return out.toByteArray()
        }
    }
}
