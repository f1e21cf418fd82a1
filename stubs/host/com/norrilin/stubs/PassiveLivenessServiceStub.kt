/*
 * Stand-in for the passive liveness service (plEndpoint, POST /liveness). No served package
 * judges liveness, so it answers from what it can measure in the posted Base64 JPEG: an image
 * under MIN_SIDE pixels is PoorQuality, else its Score is its brightness contrast (0 to 100) and it
 * is Live from a Score of 50. A body without an image, or an image that can't be decoded, gets 400
 * with an error; another Authorization than the account's gets 401. Not part of the library.
 */
package com.norrilin.stubs

import java.io.ByteArrayInputStream
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.math.sqrt
import org.json.JSONObject

class PassiveLivenessServiceStub(account: Account) : StubServer(account) {

    init {
        route("/liveness") { exchange ->
            if (!isAuthorized(exchange)) {
                reply(exchange, 401)
                return@route
            }
            val request = try {
                JSONObject(body(exchange))
            } catch (e: Exception) {
                null
            }
            val encoded = request?.optString("Image", "") ?: ""
            if (encoded.isEmpty()) {
                reply(exchange, 400, error("InvalidJson", "No image was given."))
                return@route
            }
            val image = try {
                ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(encoded)))
            } catch (e: Exception) {
                null
            }
            if (image == null) {
                reply(exchange, 400, error("ImageDecodeError", "The image could not be decoded."))
            } else if (minOf(image.width, image.height) < MIN_SIDE) {
                reply(exchange, 200, JSONObject().put("LivenessAssessment", "PoorQuality").toString())
            } else {
                val levels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
                    .map { (299 * (it shr 16 and 255) + 587 * (it shr 8 and 255) + 114 * (it and 255)) / 1000.0 }
                val mean = levels.average()
                val deviation = sqrt(levels.sumOf { (it - mean) * (it - mean) } / levels.size)
                val score = minOf(100, (deviation * 100 / 64).toInt())
                reply(exchange, 200, JSONObject().put("LivenessAssessment", if (score >= 50) "Live" else "NotLive")
                    .put("Score", score).toString())
            }
        }
    }

    private fun error(code: String, text: String) =
        JSONObject().put("LivenessAssessment", "Error").put("ErrorCode", code).put("Error", text).toString()

    companion object {
        const val MIN_SIDE = 100
    }
}
