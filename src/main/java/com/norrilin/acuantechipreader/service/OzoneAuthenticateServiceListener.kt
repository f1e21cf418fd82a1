/*
 * Callback contract through which the authentication task reports either a result or an error.
 */
package com.norrilin.acuantechipreader.service

import com.norrilin.acuantcommon.model.Error
import com.norrilin.acuantechipreader.model.OzoneAuthResult

interface OzoneAuthenticateServiceListener {
    fun onSuccess(result : OzoneAuthResult)
    fun onFailed(error: Error)
}
