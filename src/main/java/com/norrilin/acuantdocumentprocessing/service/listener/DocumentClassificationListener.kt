/*
 * Callback that reports a document classification outcome as a success flag plus a Classification
 * and an Error.
 */
package com.norrilin.acuantdocumentprocessing.service.listener

import com.norrilin.acuantdocumentprocessing.model.Classification
import com.norrilin.acuantcommon.model.Error

interface DocumentClassificationListener {
    /**
     * Both objects are nullable, so implementations must handle null in each.
     */
    fun documentClassified(
        success: Boolean,
        classification: Classification?,
        error: Error?
    )
}
