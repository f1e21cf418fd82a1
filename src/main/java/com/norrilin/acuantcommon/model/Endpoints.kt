package com.norrilin.acuantcommon.model

/**
 * The base URLs of the services the SDK calls, all given by the app.
 * @property acasEndpoint authorization service
 * @property idEndpoint id service, which checks credentials
 * @property ozoneEndpoint document authentication service
 * @property frmEndpoint face-capture liveness service
 * @property plEndpoint passive liveness service
 */
class Endpoints(
    val acasEndpoint: String? = null,
    val idEndpoint: String? = null,
    val ozoneEndpoint: String? = null,
    val frmEndpoint: String? = null,
    val plEndpoint: String? = null
)
