/*
 * Builds a PassiveLivenessResult from the service's JSON text. Any field that the text lacks, or
 * gives in a form the parser does not recognise, stays null.
 */
package com.norrilin.acuantpassiveliveness.model

import com.norrilin.acuantpassiveliveness.NorrilinPassiveLiveness.LivenessAssessment
import com.norrilin.acuantpassiveliveness.NorrilinPassiveLiveness.PassiveLivenessErrorCode
import org.json.JSONObject

/**
 * The passive liveness service's answer. Values it did not give stay null.
 * @property score the service's liveness score, 0 to 100
 */
class PassiveLivenessResult {
    var livenessAssessment: LivenessAssessment? = null
    var score: Int? = null
    var errorCode: PassiveLivenessErrorCode? = null
    var errorDesc: String? = null

    companion object {
        /**
         * Text that is not the service's JSON gives a result with every value null.
         */
        @JvmStatic
        fun initWithJsonString(jsonString: String): PassiveLivenessResult {
            val result = PassiveLivenessResult()
            val json = try {
                JSONObject(jsonString)
            } catch (e: Exception) {
                return result
            }
            // optString gives an empty string for a missing key, and no constant has that name, so
            // a missing or unknown assessment stays null. The same holds for ErrorCode on the line
            // below.
            result.livenessAssessment = LivenessAssessment.values().find { it.name == json.optString("LivenessAssessment") }
            // has() keeps an absent score null, while optInt turns a present value that is not a
            // number into 0.
            result.score = if (json.has("Score")) json.optInt("Score") else null
            result.errorCode = PassiveLivenessErrorCode.values().find { it.name == json.optString("ErrorCode") }
            result.errorDesc = if (json.has("Error")) json.optString("Error") else null
            return result
        }
    }
}
