/*
 * Tests the facial capture web services against a stub server. Setup opens a session with a token
 * and a user id, a client posts a face frame to the session endpoint, and capture then returns
 * that frame. Each call answers through its listener on the main looper, and setUp and capture
 * return either the result object or the integer error code. The services take no credential of
 * their own, so credential() must set the shared one before they are called.
 */
package com.norrilin.acuantipliveness

import com.norrilin.Sdk
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantcommon.model.Endpoints
import com.norrilin.acuantipliveness.facialcapture.model.FacialCaptureResult
import com.norrilin.acuantipliveness.facialcapture.model.FacialSetupResult
import com.norrilin.acuantipliveness.facialcapture.service.FacialCaptureCredentialListener
import com.norrilin.acuantipliveness.facialcapture.service.FacialCaptureCredentialService
import com.norrilin.acuantipliveness.facialcapture.service.FacialCaptureLisenter
import com.norrilin.acuantipliveness.facialcapture.service.FacialCaptureWS
import com.norrilin.acuantipliveness.facialcapture.service.FacialSetupLisenter
import com.norrilin.acuantipliveness.facialcapture.service.FacialSetupWS
import com.norrilin.stubs.FacialCaptureServiceStub
import com.norrilin.stubs.StubServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FacialCaptureTest {

    /**
     * Created with liveness enabled for each test instance, and stopped after each test.
     */
    private val frm = FacialCaptureServiceStub(Sdk.account, livenessEnabled = true)

    @After
    fun tearDown() = frm.stop()

    /**
     * Credential.init makes this the credential that later calls read; the value it returns is not
     * needed.
     */
    private fun credential(endpoint: String = frm.url, password: String = Sdk.account.password) =
        Credential.init(Sdk.account.username, password, Sdk.account.subscription, Endpoints(frmEndpoint = endpoint))

    /**
     * @return what the listener heard: the result, or the error code
     */
    private fun setUp(): Any {
        var heard: Any? = null
        FacialSetupWS(object : FacialSetupLisenter {
            override fun onDataReceived(result: FacialSetupResult) {
                heard = result
            }

            override fun onError(errorCode: Int, description: String) {
                heard = errorCode
            }
        }).execute()
        Sdk.awaitMain { heard != null }
        return heard!!
    }

    private fun capture(session: FacialSetupResult): Any {
        var heard: Any? = null
        FacialCaptureWS(session.token, session.userId, object : FacialCaptureLisenter {
            override fun onDataReceived(result: FacialCaptureResult) {
                heard = result
            }

            override fun onError(errorCode: Int, description: String) {
                heard = errorCode
            }
        }).execute()
        Sdk.awaitMain { heard != null }
        return heard!!
    }

    @Test
    fun setsUpSessionAndFetchesItsResult() {
        credential()
        val session = setUp() as FacialSetupResult
        assertTrue(session.token.isNotEmpty() && session.userId.isNotEmpty())
        // Before any frame is posted the session has no result yet; the test expects -22.
        assertEquals(-22, capture(session))

        // The capture client posts the face frame it captured for the session.
        val face = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        val frame = Base64.getEncoder().encodeToString(face.toByteArray())
        // The token travels in the query string, and the body is the frame as Base64 text.
        val post = URL(session.apiEndpoint + "?token=" + session.token).openConnection() as HttpURLConnection
        post.requestMethod = "POST"
        post.doOutput = true
        post.outputStream.write(frame.toByteArray())
        assertEquals(200, post.responseCode)

        // The result equals one built from true and the same Base64 frame that was posted.
        assertEquals(FacialCaptureResult(true, frame), capture(session))
        frm.stop()
        // With the server stopped, both capture and setup fail to connect; the test expects -23.
        assertEquals(-23, capture(session))
        assertEquals(-23, setUp())
    }

    @Test
    fun incompleteSetupAnswerIsRefused() {
        val server = object : StubServer(Sdk.account) {
            init {
                // A 200 answer with an empty UserId, which the test expects setup to refuse with
                // -25.
                route("/Liveness") { reply(it, 200, """{"Token": "t", "UserId": ""}""") }
            }
        }
        try {
            credential(server.url)
            assertEquals(-25, setUp())
        } finally {
            server.stop()
        }
    }

    @Test
    fun tellsWhetherLivenessIsEnabled() {
        fun enabled(): Any {
            var heard: Any? = null
            FacialCaptureCredentialService(object : FacialCaptureCredentialListener {
                override fun onDataReceived(result: Boolean) {
                    heard = result
                }

                override fun onError(errorCode: Int, description: String) {
                    heard = errorCode
                }
            }).execute()
            Sdk.awaitMain { heard != null }
            return heard!!
        }
        credential()
        // The stub was created with liveness enabled, so the answer is true.
        assertEquals(true, enabled())
        credential(password = "wrong")
        // A wrong password makes the stub refuse the request; the test expects -26.
        assertEquals(-26, enabled())
    }
}
