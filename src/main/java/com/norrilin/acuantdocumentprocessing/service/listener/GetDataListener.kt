/*
 * Callback that receives a ProcessingResult, which may arrive as null.
 */
package com.norrilin.acuantdocumentprocessing.service.listener

import com.norrilin.acuantdocumentprocessing.model.ProcessingResult

interface GetDataListener {
    fun processingResultReceived(result: ProcessingResult?)
}
