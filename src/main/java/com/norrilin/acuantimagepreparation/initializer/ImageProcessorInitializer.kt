/*
 * Initializes image preparation as one of the packages that NorrilinInitializer runs, handing
 * NorrilinImagePreparation the credential's grants. It answers its callback before initialize
 * returns.
 */
package com.norrilin.acuantimagepreparation.initializer

import android.content.Context
import com.norrilin.acuantcommon.initializer.INorrilinPackage
import com.norrilin.acuantcommon.initializer.INorrilinPackageCallback
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantcommon.model.Error
import com.norrilin.acuantimagepreparation.NorrilinImagePreparation

class ImageProcessorInitializer : INorrilinPackage {

    override fun initialize(
        credential: Credential,
        context: Context,
        callback: INorrilinPackageCallback
    ) {
        // null means no authorization answer was stored in this credential, which is reported as
        // invalid credentials with code -1.
        if (credential.secureAuthorizations != null) {
            NorrilinImagePreparation.init(credential.secureAuthorizations)
            callback.onInitializeSuccess()
        } else {
            callback.onInitializeFailed(listOf(Error(-1, "Invalid credentials")))
        }
    }

}
