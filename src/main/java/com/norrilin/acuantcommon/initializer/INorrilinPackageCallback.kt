/*
 * Reports the end of an initialization: success, or the errors that stopped it.
 */
package com.norrilin.acuantcommon.initializer

import com.norrilin.acuantcommon.model.Error

interface INorrilinPackageCallback {
    fun onInitializeSuccess()

    fun onInitializeFailed(error: List<Error>)
}
