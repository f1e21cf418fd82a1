/*
 * Starts a passive liveness check by handing the face data and the listener to a PassiveLivenessWS
 * task, which runs in the background. The call returns before any answer arrives.
 */
package com.norrilin.acuantpassiveliveness

import com.norrilin.acuantpassiveliveness.model.PassiveLivenessData
import com.norrilin.acuantpassiveliveness.service.PassiveLivenessListener
import com.norrilin.acuantpassiveliveness.service.PassiveLivenessWS

/**
 * Checks the liveness of one face image with the passive liveness service.
 */
object NorrilinPassiveLiveness {

    /**
     * PassiveLivenessResult picks these constants by exact name, so a renamed constant no longer
     * matches the service's text.
     */
    enum class LivenessAssessment {
        Error, PoorQuality, Live, NotLive
    }

    enum class PassiveLivenessErrorCode {
        InternalError, InvalidJson, ImageDecodeError
    }

    /**
     * Asynchronous operation; the listener hears on the main thread.
     */
    fun processFaceLiveness(passiveLivenessData: PassiveLivenessData, listener: PassiveLivenessListener) {
        PassiveLivenessWS(passiveLivenessData, listener).execute()
    }
}
