// Stand-in for Google's sign-in service: answers Google ID token requests with the device's first Google account.
package stubs.google

import android.accounts.AccountManager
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
import androidx.credentials.exceptions.CreateCredentialNoCreateOptionException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject

/** androidx.credentials calls this provider (named in the manifest) when the system credential service is unavailable. */
class DeviceGoogleSignInProvider(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        // Only the option's type is checked, so the server client ID, nonce and account filter in
        // the request are ignored; Google's service chooses the account with the user and puts the
        // client ID and nonce into the token.
        val wantsGoogle = request.credentialOptions.any { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
        val email = AccountManager.get(context).getAccountsByType("com.google").firstOrNull()?.name
        if (!wantsGoogle || email == null) {
            executor.execute { callback.onError(NoCredentialException("No Google account on this device.")) }
            return
        }
        val name = email.substringBefore('@')
        // A JWT-shaped token whose payload names the account; Firebase Auth's stand-in reads the email back.
        fun part(json: JSONObject) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().toByteArray())
        // The header names no algorithm and the last segment is fixed text rather than a
        // signature, so this token fails any check against Google's keys, unlike the signed ID
        // token Google issues.
        val idToken = part(JSONObject().put("alg", "none")) + "." +
            part(JSONObject().put("email", email).put("name", name).put("email_verified", true)) + ".stand-in"
        val credential = GoogleIdTokenCredential.Builder().setId(email).setIdToken(idToken).setDisplayName(name).build()
        executor.execute { callback.onResult(GetCredentialResponse(credential)) }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialNoCreateOptionException("Google sign-in stores no credentials.")) }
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
