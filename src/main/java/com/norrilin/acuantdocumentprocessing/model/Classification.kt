package com.norrilin.acuantdocumentprocessing.model

import com.norrilin.acuantdocumentprocessing.resultmodel.ClassificationDetails
import com.norrilin.acuantdocumentprocessing.resultmodel.Type

/**
 * The classified document type and the details of each side.
 */
class Classification(val type: Type?, val classificationDetails: ClassificationDetails?)
