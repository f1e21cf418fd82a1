/*
 * Declares the callback that receives the parsed passive liveness answer, whether the check
 * succeeded or failed.
 */
package com.norrilin.acuantpassiveliveness.service

import com.norrilin.acuantpassiveliveness.model.PassiveLivenessResult

interface PassiveLivenessListener {
    /**
     * Called once on the main thread, with the service's assessment or the error.
     */
    fun passiveLivenessFinished(result: PassiveLivenessResult)
}
