package com.norrilin.acuantcommon.model

import com.norrilin.acuantcommon.type.ProcessingMode

/**
 * Generic status and authorization response data
 * @property isAccountStatus is the related account status of the assigned subscription
 * @property isLicenseKeyActivated indicates if this token was passed a valid license key when it was
 *      generated
 * @property isFacialAllowed determines if this token can be used for passive liveness capture
 * @property isNfcReadingAllowed determines if this token can be used to read document chips
 * @property documentProcessingMode is the type of document processing that this token is authorized to perform
 */
@Deprecated(
    "These are being left/set for backwards compatibility, but everything uses SecureAuthorizations now."
)
class Authorizations {
    /**
     * Every flag starts false, so a new instance grants nothing until each is set.
     */
    var isAccountStatus: Boolean = false
    var isLicenseKeyActivated: Boolean = false
    var isFacialAllowed: Boolean = false
    var isNfcReadingAllowed: Boolean = false
    /**
     * Java callers see getProcessingMode() instead of getDocumentProcessingMode().
     */
    @get:JvmName("getProcessingMode")
    var documentProcessingMode: ProcessingMode = ProcessingMode.Default

    /**
     * @return true if this token is authorized to perform 'Default' or 'DataCapture' processing
     *      flows only
     */
    fun isOnlyExtractionMode(): Boolean {
        // A freshly built instance answers true, since the mode starts as Default; any other mode
        // answers false.
        return documentProcessingMode ==  ProcessingMode.Default ||
                documentProcessingMode ==  ProcessingMode.DataCapture
    }
}
