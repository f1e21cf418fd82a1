/*
 * Receives the evaluated NorrilinImage through onSuccess, or through onError the Error that
 * stopped the evaluation.
 */
package com.norrilin.acuantimagepreparation.background

import com.norrilin.acuantcommon.model.Error
import com.norrilin.acuantimagepreparation.model.NorrilinImage

/**
 * Hears the outcome of evaluateImage on the main thread.
 */
interface EvaluateImageListener {
    fun onSuccess(image: NorrilinImage)

    fun onError(error: Error)
}
