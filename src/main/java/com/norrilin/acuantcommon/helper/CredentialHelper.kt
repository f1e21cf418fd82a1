package com.norrilin.acuantcommon.helper

import android.util.Base64
import com.norrilin.acuantcommon.model.Credential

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
            return "Basic " + Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        }
    }
}
