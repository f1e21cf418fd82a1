/*
 * Builds the Basic Authorization header that the SDK's service calls send. It also maps a
 * credential check's HTTP status to an Error, so every caller reports the same codes.
 */
package com.norrilin.acuantcommon.helper

import android.util.Base64
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantcommon.model.Error

class CredentialHelper {
    companion object {
        /**
         * Basic authorization of "username:password". Services that get no subscription in the
         * body or query (authorization, Ozone) ask for "subscription;username:password" instead.
         */
        @JvmStatic
        @JvmOverloads
        fun getNorrilinAuthHeader(credential: Credential, withSubscription: Boolean = false): String {
            val account = "${credential.username}:${credential.password}"
            val text = if (withSubscription) "${credential.subscription};$account" else account
            // NO_WRAP keeps the Base64 on one line, as a header value needs. Example: username a
            // and password b give "a:b" and "Basic YTpi"; with subscription s the text is "s;a:b".
            return "Basic " + Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        }

        /**
         * @return null when a service accepted the credential (200), else -1 when it refused it
         * or -5 when it could not be asked (responseCode -1) or answered otherwise
         */
        @JvmStatic
        fun getCredentialCheckError(responseCode: Int): Error? = when (responseCode) {
            200 -> null
            // Both 401 and 403 count as a refused credential, while any other status, such as 500
            // or a redirect, reads as a network error.
            401, 403 -> Error(-1, "Invalid credentials")
            else -> Error(-5, "Error using the network")
        }
    }
}
