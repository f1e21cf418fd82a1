package com.norrilin.acuantipliveness.facialcapture.service

/**
 * Each completed service run calls exactly one of these, once, on the main thread.
 */
interface FacialCaptureCredentialListener {
    /**
     * Gets called when IsLivenessEnabled boolean is received
     * @param result IsLivenessEnabled boolean
     */
    fun onDataReceived(result: Boolean)

    /**
     * Gets called when the request fails and returns error back
     * @param errorCode Error code
     * @param description Error description
     */
    fun onError(errorCode: Int, description: String)
}
