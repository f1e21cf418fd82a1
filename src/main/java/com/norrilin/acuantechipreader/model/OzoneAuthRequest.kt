/*
 * Holds the credential plus the MRZ and SOD strings sent for document authentication.
 */
package com.norrilin.acuantechipreader.model

import com.norrilin.acuantcommon.model.Credential

data class OzoneAuthRequest(val credential: Credential, val mrz : String, val sod : String)
