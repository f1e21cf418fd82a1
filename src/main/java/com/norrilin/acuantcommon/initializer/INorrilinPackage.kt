/*
 * Each implementation reads what NorrilinInitializer stored in the credential and reports to the
 * callback, whose failures NorrilinInitializer collects.
 */
package com.norrilin.acuantcommon.initializer

import android.content.Context
import com.norrilin.acuantcommon.model.Credential

/**
 * A package of the SDK that the common initializer initializes once the credential is authorized.
 */
interface INorrilinPackage {
    fun initialize(credential: Credential, context: Context, callback: INorrilinPackageCallback)
}
