package com.norrilin.acuantechipreader.echipreader

import com.norrilin.acuantcommon.model.Error
import com.norrilin.acuantechipreader.model.NfcData

/**
 * Listener for the tag reading process. This is called whenever the chip read operation has been completed.
 * tagReadSucceeded(nfcData) is called with the nfc data on a successful read operation,
 * and tagReadFailed(error) is called on an unsuccessful operation.
 * tagReadStatus(status) is called at points in the read process with a description
 * of the state of the chip.
 */
interface NfcTagReadingListener {
    fun tagReadSucceeded(nfcData: NfcData)

    /**
     * Also receives the -62 input-format error and the -61 unsupported-tag errors, which are
     * raised before any chip read starts.
     */
    fun tagReadFailed(error: Error)

    fun tagReadStatus(status: String)
}
