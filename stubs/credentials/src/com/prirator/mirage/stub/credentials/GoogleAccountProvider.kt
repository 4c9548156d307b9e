// Stand-in for Google's sign-in service: a plain androidx.credentials CredentialProvider, found the
// way the library finds providers (a service's meta-data androidx.credentials.CREDENTIAL_PROVIDER_KEY
// naming this class). It answers a Google ID request with a credential for the account named by
// the setting mirage.account (default "fan"), whose profile name is the setting mirage.account.name
// (none when unset): an unsigned JWT-style ID token with claims sub, email, name and the request's
// nonce, the form the stand-in server accepts.
package com.prirator.mirage.stub.credentials

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject

class GoogleAccountProvider(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        // No account chooser is shown and the cancellation signal is never checked; the answer
        // goes to the executor at once, unlike Credential Manager's flow with Google's provider,
        // which asks the user to pick an account.
        val nonce = request.credentialOptions.firstNotNullOfOrNull {
            when (it) {
                is GetSignInWithGoogleOption -> it.nonce ?: ""
                is GetGoogleIdOption -> it.nonce ?: ""
                else -> null
            }
        }
        if (nonce == null) {
            executor.execute { callback.onError(NoCredentialException("No Google account option asked")) }
            return
        }
        val sub = System.getProperty("mirage.account")?.takeIf { it.isNotBlank() } ?: "fan"
        val name = System.getProperty("mirage.account.name")?.takeIf { it.isNotBlank() }
        val email = "$sub@example.com"
        val claims = JSONObject().put("sub", sub).put("email", email)
        if (name != null) claims.put("name", name)
        if (nonce.isNotEmpty()) claims.put("nonce", nonce)
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val token = b64.encodeToString("{}".toByteArray()) + "." + b64.encodeToString(claims.toString().toByteArray()) + "."
        val credential = GoogleIdTokenCredential.Builder().setId(email).setIdToken(token).setDisplayName(name).build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("Only sign-in is offered")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }
}
