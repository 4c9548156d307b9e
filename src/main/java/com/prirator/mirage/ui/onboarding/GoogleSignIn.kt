/*
 * Runs the Credential Manager "Sign in with Google" flow. It builds a request tied to a fresh
 * nonce and shows the system dialog. It then checks that the returned credential is a Google ID
 * token and passes that token, the raw nonce and the display name to Session.
 */
package com.prirator.mirage.ui.onboarding

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.prirator.mirage.data.Session

// ── Google Sign-In ───────────────────────────────────────────────────────

/**
 * Drive the Google sign-in dialog and hand the resulting ID token, together with the raw nonce whose
 * hash was sent in the request, to [Session].
 */
suspend fun signInWithGoogle(context: Context, session: Session) {
    val rawNonce = Session.newRawNonce()
    val nonceHash = Session.nonceHash(rawNonce)
    val option = GetSignInWithGoogleOption.Builder("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
        .setNonce(nonceHash)
        .build()
    val request = GetCredentialRequest.Builder().addCredentialOption(option).build()

    val manager = CredentialManager.create(context)
    // Suspends while the dialog is shown. If the user cancels or no account matches, the call
    // throws, and that exception reaches the caller unhandled.
    val result: GetCredentialResponse = manager.getCredential(context, request)
    val credential = result.credential
    // A Google ID token comes back as a CustomCredential carrying this type tag, so any other
    // credential is rejected.
    if (credential !is CustomCredential ||
        credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
    ) {
        error("Unexpected credential type ${credential.type}")
    }
    // Parses the token and the profile fields out of the credential's data bundle.
    val googleCred = GoogleIdTokenCredential.createFrom(credential.data)
    session.completeGoogleSignIn(
        identityToken = googleCred.idToken,
        rawNonce = rawNonce,
        fullName = googleCred.displayName,
    )
}
