/*
 * Runs Session over a token file on disk against the mock server. A 401 for the current token
 * clears the signed-in flag, the client's token and the file. Other error statuses leave the
 * session signed in and pass the body's status, code and message through ApiError.
 */
package com.prirator.mirage.data

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class SessionTest : ServerCase() {
    private val tokenFile get() = File(disk.root, "session/token")

    /** Signed in with token t1 from disk, the 401 hook wired to the session as AppServices does. */
    private fun signedIn(): Session {
        tokenFile.parentFile!!.mkdirs()
        tokenFile.writeText("t1")
        // runBlocking bridges the client's unauthorized hook into the suspend Session.unauthorized
        // call.
        return Session(api, disk, tokenFile).also { s -> api.onUnauthorized = { runBlocking { s.unauthorized(it) } } }
    }

    private suspend fun failure(block: suspend () -> Unit): ApiError =
        try { block(); throw AssertionError("no ApiError") } catch (e: ApiError) { e }

    @Test fun a401OnARequestWithTheCurrentTokenSignsOut() = runBlocking {
        val session = signedIn()
        assertTrue(session.isSignedIn.value)
        routes["/v1/me"] = { error(401, "invalid_token") }
        assertEquals(401, failure { session.refreshMe() }.status)
        // The failing request carried t1, the token on disk, so the 401 answered the current
        // token.
        assertEquals("Bearer t1", sent("/v1/me").single().getHeader("Authorization"))
        assertFalse(session.isSignedIn.value)
        assertNull(api.token)
        assertFalse(tokenFile.exists())
    }

    @Test fun theErrorBodysCodeAndMessageReachApiError() = runBlocking {
        val session = signedIn()
        routes["/v1/me"] = { error(409, "name_taken") }
        val e = failure { session.setName("Ann") }
        assertEquals(409, e.status)
        assertEquals("name_taken", e.code)
        assertEquals("Said the server", e.serverMessage)
        // A 409 does not sign the user out.
        assertTrue(session.isSignedIn.value)
    }
}
