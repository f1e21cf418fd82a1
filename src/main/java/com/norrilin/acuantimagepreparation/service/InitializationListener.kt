package com.norrilin.acuantimagepreparation.service

import com.norrilin.acuantcommon.model.Error

/**
 * Listener for the library initialization. This is called whenever the initialization process has been completed.
 * initializationFinished(error) receives the error if the initialization failed.
 */
interface InitializationListener {

    /**
     * The error is null when initialization succeeded.
     */
    fun initializationFinished(error: Error?)
}
