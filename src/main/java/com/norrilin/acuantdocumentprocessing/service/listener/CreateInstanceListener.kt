/*
 * Callback that receives either a created instance id or an Error; both are nullable.
 */
package com.norrilin.acuantdocumentprocessing.service.listener

import com.norrilin.acuantcommon.model.Error

interface CreateInstanceListener {
    fun instanceCreated(instanceId: String?, error: Error?)
}
