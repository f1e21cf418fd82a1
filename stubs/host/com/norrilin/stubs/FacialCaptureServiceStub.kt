/*
 * Stand-in for the face-capture liveness service (frmEndpoint). POST /Liveness opens a session
 * with a fresh token and user id and names its own capture endpoint, where the capture client (the
 * capture SDK an app hosts; here a test or the example) posts the captured face frame, as Base64,
 * for that token. GET /Liveness answers IsLive (the frame is an image) and the frame as Image for a
 * session with a capture, no Image for one without, and 404 for an unknown token. POST /Credentials
 * answers IsLivenessEnabled as set for the subscription when started. Calls with another
 * Authorization than the account's get 401. Not part of the library.
 */
package com.norrilin.stubs

import java.io.ByteArrayInputStream
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import org.json.JSONObject

class FacialCaptureServiceStub(account: Account, private val livenessEnabled: Boolean = false) :
    StubServer(account) {

    private class Session(val userId: String) {
        var frame: String? = null
    }

    private val sessions = ConcurrentHashMap<String, Session>()

    init {
        route("/Liveness") { exchange ->
            val query = query(exchange)
            if (!isAuthorized(exchange) || query["subscriptionId"] != account.subscription) {
                reply(exchange, 401)
            } else if (exchange.requestMethod == "POST") {
                val token = UUID.randomUUID().toString()
                val userId = UUID.randomUUID().toString()
                sessions[token] = Session(userId)
                reply(exchange, 200, JSONObject().put("Token", token).put("UserId", userId)
                    .put("ApiEndpoint", "$url/capture").toString())
            } else {
                val session = sessions[query["token"]]
                if (session == null || session.userId != query["userId"]) {
                    reply(exchange, 404)
                } else {
                    val answer = JSONObject().put("IsLive", session.frame?.let { isImage(it) } ?: false)
                    session.frame?.let { answer.put("Image", it) }
                    reply(exchange, 200, answer.toString())
                }
            }
        }
        route("/capture") { exchange ->
            val session = sessions[query(exchange)["token"]]
            session?.frame = body(exchange)
            reply(exchange, if (session == null) 404 else 200)
        }
        route("/Credentials") { exchange ->
            val subscription = JSONObject(body(exchange)).optString("SubscriptionId")
            if (!isAuthorized(exchange) || subscription != account.subscription) {
                reply(exchange, 401)
            } else {
                reply(exchange, 200, JSONObject().put("IsLivenessEnabled", livenessEnabled).toString())
            }
        }
    }

    private fun isImage(base64: String) = try {
        ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(base64))) != null
    } catch (e: Exception) {
        false
    }
}
