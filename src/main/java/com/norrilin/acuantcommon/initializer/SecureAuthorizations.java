/*
 * NorrilinInitializer stores one in the Credential before packages initialize, and
 * ImageProcessorInitializer passes it to NorrilinImagePreparation.init. Its two flags and
 * ProcessingMode change only through these setters.
 */
package com.norrilin.acuantcommon.initializer;

import com.norrilin.acuantcommon.type.ProcessingMode;

/**
 * What the authorization service granted. A new instance grants nothing.
 */
public class SecureAuthorizations {

    private boolean ozoneAuth = false;
    private boolean basicAuth = false;
    /**
     * Stays ProcessingMode.Default until setProcessingMode is called.
     */
    private ProcessingMode processingMode = ProcessingMode.Default;

    public boolean getOzoneAuth() {
        return ozoneAuth;
    }

    public void setOzoneAuth(boolean ozoneAuth) {
        this.ozoneAuth = ozoneAuth;
    }

    public boolean getBasicAuth() {
        return basicAuth;
    }

    public void setBasicAuth(boolean basicAuth) {
        this.basicAuth = basicAuth;
    }

    public ProcessingMode getProcessingMode() {
        return processingMode;
    }

    public void setProcessingMode(ProcessingMode processingMode) {
        this.processingMode = processingMode;
    }
}
