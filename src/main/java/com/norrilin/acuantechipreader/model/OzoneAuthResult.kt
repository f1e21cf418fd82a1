/*
 * Pairs the country-signature and document-signature outcomes of one authentication request.
 */
package com.norrilin.acuantechipreader.model

data class OzoneAuthResult(val isCountrySigned: NfcData.OzoneResultStatus,
                           val isDocumentSigned: NfcData.OzoneResultStatus)
