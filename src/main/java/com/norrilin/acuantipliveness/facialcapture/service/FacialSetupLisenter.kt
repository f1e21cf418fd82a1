/*
 * Declares the callback for setting up a facial capture session: it receives the setup result, or
 * an error code with a description.
 */
package com.norrilin.acuantipliveness.facialcapture.service

import com.norrilin.acuantipliveness.facialcapture.model.FacialSetupResult

/**
 * Each completed setup calls exactly one of these, once, on the main thread.
 */
interface FacialSetupLisenter {
    fun onDataReceived(result: FacialSetupResult)

    fun onError(errorCode: Int, description: String)
}
