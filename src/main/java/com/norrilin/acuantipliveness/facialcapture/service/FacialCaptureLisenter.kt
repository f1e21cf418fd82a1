/*
 * Declares the callback for a facial capture lookup: it receives the captured result, or an error
 * code with a description.
 */
package com.norrilin.acuantipliveness.facialcapture.service

import com.norrilin.acuantipliveness.facialcapture.model.FacialCaptureResult

/**
 * Each completed lookup calls exactly one of these, once, on the main thread.
 */
interface FacialCaptureLisenter {
    fun onDataReceived(result: FacialCaptureResult)

    fun onError(errorCode: Int, description: String)
}
