/*
 * Receives the authorization service's grants with the status code that NorrilinInitializer checks
 * before using them.
 */
package com.norrilin.acuantcommon.initializer

interface AcasListener {
    /**
     * @param responseCode the HTTP status, or -1 when none was obtained
     */
    fun networkRequestCompleted(secureAuthorizations: SecureAuthorizations, responseCode: Int)
}
