/*
 * Starts the SDK in two stages. AcasInitializationWS asks the authorization service about the
 * credential, and its listener either reports the mapped error or hands the grants to
 * initializePackages. That method stores the grants in the credential first, initializes each
 * package in list order with its own callback, and merges their errors into one report to the
 * app's callback.
 */
package com.norrilin.acuantcommon.initializer

import android.content.Context
import com.norrilin.acuantcommon.helper.CredentialHelper
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantcommon.model.Error

/**
 * The SDK's one initialization: checks the credential with the authorization service, keeps what
 * it granted in the credential, then initializes each package the app asked for.
 */
object NorrilinInitializer {

    /**
     * Asynchronous operation; the callback hears on the main thread.
     */
    fun initialize(
        credential: Credential,
        context: Context,
        packages: List<INorrilinPackage>,
        callback: INorrilinPackageCallback
    ) {
        AcasInitializationWS(credential, object : AcasListener {
            override fun networkRequestCompleted(secureAuthorizations: SecureAuthorizations, responseCode: Int) {
                val error = CredentialHelper.getCredentialCheckError(responseCode)
                if (error == null) {
                    initializePackages(credential, secureAuthorizations, context, packages, callback)
                } else {
                    callback.onInitializeFailed(listOf(error))
                }
            }
        }).execute()
    }

    private fun initializePackages(
        credential: Credential,
        secureAuthorizations: SecureAuthorizations,
        context: Context,
        packages: List<INorrilinPackage>,
        callback: INorrilinPackageCallback
    ) {
        // Stored before any package runs, because packages such as ImageProcessorInitializer read
        // credential.secureAuthorizations and fail when it is null.
        credential.secureAuthorizations = secureAuthorizations
        val errors = ArrayList<Error>()
        for (norrilinPackage in packages) {
            norrilinPackage.initialize(credential, context, object : INorrilinPackageCallback {
                override fun onInitializeSuccess() {}

                override fun onInitializeFailed(error: List<Error>) {
                    errors.addAll(error)
                }
            })
        }
        // Decided right after the loop, so only failures that a package reports before its
        // initialize returns are counted. With an empty package list the app hears success.
        if (errors.isEmpty()) callback.onInitializeSuccess() else callback.onInitializeFailed(errors)
    }
}
