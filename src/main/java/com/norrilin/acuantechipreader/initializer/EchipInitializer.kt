package com.norrilin.acuantechipreader.initializer

import android.content.Context
import com.norrilin.acuantcommon.initializer.INorrilinPackage
import com.norrilin.acuantcommon.initializer.INorrilinPackageCallback
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantcommon.model.Error
import com.norrilin.acuantechipreader.NorrilinEchipReader

class EchipInitializer : INorrilinPackage {

    override fun initialize(
        credential: Credential,
        context: Context,
        callback: INorrilinPackageCallback
    ) {
        // Without secure authorizations the reader is never initialized, so every
        // NorrilinEchipReader call throws. The failure is reported as error -1.
        if (credential.secureAuthorizations != null) {
            NorrilinEchipReader.init(credential.secureAuthorizations)
            callback.onInitializeSuccess()
        } else {
            callback.onInitializeFailed(listOf(Error(-1,"Invalid credentials")))
        }
    }

}
