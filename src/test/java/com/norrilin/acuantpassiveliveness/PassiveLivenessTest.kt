/*
 * Drives NorrilinPassiveLiveness.processFaceLiveness under Robolectric against a local
 * PassiveLivenessServiceStub. check points Credential's plEndpoint at the stub's url, starts the
 * call, and waits until the listener delivers a PassiveLivenessResult; the tests feed it striped
 * bitmaps from face. One test covers a scored image and one that is too small to assess. The other
 * covers a wrong password, a missing subscription and a stopped server. JUnit makes a new instance
 * for each test, so each test gets a new stub server, which tearDown stops.
 */
package com.norrilin.acuantpassiveliveness

import android.graphics.Bitmap
import com.norrilin.Sdk
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantcommon.model.Endpoints
import com.norrilin.acuantpassiveliveness.NorrilinPassiveLiveness.LivenessAssessment
import com.norrilin.acuantpassiveliveness.NorrilinPassiveLiveness.PassiveLivenessErrorCode
import com.norrilin.acuantpassiveliveness.model.PassiveLivenessData
import com.norrilin.acuantpassiveliveness.model.PassiveLivenessResult
import com.norrilin.acuantpassiveliveness.service.PassiveLivenessListener
import com.norrilin.stubs.PassiveLivenessServiceStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PassiveLivenessTest {

    private val pl = PassiveLivenessServiceStub(Sdk.account)

    @After
    fun tearDown() = pl.stop()

    /**
     * A face-sized image of light and dark stripes.
     */
    private fun face(size: Int) = Bitmap.createBitmap(
        IntArray(size * size) { if (it % size < size / 2) 0xFF101010.toInt() else -1 }, size, size, Bitmap.Config.ARGB_8888)

    private fun check(face: Bitmap, password: String = Sdk.account.password, subscription: String? = Sdk.account.subscription): PassiveLivenessResult {
        Credential.init(Sdk.account.username, password, subscription, Endpoints(plEndpoint = pl.url))
        var heard: PassiveLivenessResult? = null
        NorrilinPassiveLiveness.processFaceLiveness(PassiveLivenessData(face), object : PassiveLivenessListener {
            override fun passiveLivenessFinished(result: PassiveLivenessResult) {
                heard = result
            }
        })
        // The result arrives only through the listener, so this waits through Sdk.awaitMain until
        // heard is set.
        Sdk.awaitMain { heard != null }
        return heard!!
    }

    @Test
    fun assessesFaceImage() {
        val result = check(face(200))
        assertEquals(LivenessAssessment.Live, result.livenessAssessment)
        // Dark stripes of luminance 16 and white ones of 255 give a deviation near 120. That is
        // past the deviation of 64 at which the stub's score reaches its cap of 100.
        assertEquals(100, result.score)
        assertNull(result.errorCode)
        // 40 pixels is under the stub's MIN_SIDE of 100.
        assertEquals(LivenessAssessment.PoorQuality, check(face(40)).livenessAssessment)
    }

    @Test
    fun reportsServiceErrors() {
        val unauthorized = check(face(200), password = "wrong")
        assertEquals(LivenessAssessment.Error, unauthorized.livenessAssessment)
        assertEquals(PassiveLivenessErrorCode.InternalError, unauthorized.errorCode)
        assertEquals("Not authorized for Passive Liveness.", unauthorized.errorDesc)

        // Without a subscription no image is posted, and the service's own error is kept.
        val noImage = check(face(200), subscription = null)
        // The stub checks /liveness without the subscription, so this call passes its
        // authorization and reaches the empty-image branch.
        assertEquals(PassiveLivenessErrorCode.InvalidJson, noImage.errorCode)
        assertEquals("No image was given.", noImage.errorDesc)

        // Once stopped, the stub's port is closed, so the next call gets no HTTP answer at all.
        pl.stop()
        val unreachable = check(face(200))
        assertEquals(PassiveLivenessErrorCode.InternalError, unreachable.errorCode)
        assertEquals("Server did not return 200_OK.", unreachable.errorDesc)
    }
}
