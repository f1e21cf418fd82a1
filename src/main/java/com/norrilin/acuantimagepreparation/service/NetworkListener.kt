/*
 * Declares the callback that reports the outcome of a credential check over the network.
 */
package com.norrilin.acuantimagepreparation.service

import com.norrilin.acuantcommon.model.Error

interface NetworkListener {
    /**
     * The error is null when the credentials were accepted.
     */
    fun onFinished(error: Error?)
}
