package com.norrilin.acuantipliveness.facialcapture.model

/**
 * The FacialSetupResult data class.
 */
data class FacialSetupResult(
        /**
         * Facial Setup token.
         */
        val token: String,

        /**
         * Subscription userId for the IPLiveness.
         */
        val userId: String,

        /**
         * Facial Setup endpoint url
         */
        val apiEndpoint: String,

        /**
         * Whether screenshots are allowed
         */
        var allowScreenshots: Boolean = false
) {
    /**
     * Constructor taking an unused apiKey.
     */
    @Deprecated(message = "apiKey is not used anywhere")
    constructor(apiKey: String, token: String, userId: String, apiEndpoint: String, allowScreenshots: Boolean = false) :
            this(token, userId, apiEndpoint, allowScreenshots)
}
