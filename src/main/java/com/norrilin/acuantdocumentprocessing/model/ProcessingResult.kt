package com.norrilin.acuantdocumentprocessing.model

/**
 * The result of processing a document, handed to a GetDataListener.
 */
open class ProcessingResult
