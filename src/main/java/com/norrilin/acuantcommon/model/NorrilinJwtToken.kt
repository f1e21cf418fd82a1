package com.norrilin.acuantcommon.model

import java.util.Date

/**
 * Result of extracting 0Auth token information from a JWT Token
 * @param value the token after signing
 * @param expiration time it expires
 */
class NorrilinJwtToken(
    val value: String,
    val expiration: Date
) {
    /**
     * @return true if the token has not yet reached the time it expires
     */
    fun isValid(): Boolean {
        // Strict comparison, so the token is already invalid at the exact expiration millisecond.
        return System.currentTimeMillis() < expiration.time
    }

    /**
     * @return the token after signing
     */
    override fun toString(): String {
        // Interpolating or printing this object yields the raw token.
        return value
    }
}
