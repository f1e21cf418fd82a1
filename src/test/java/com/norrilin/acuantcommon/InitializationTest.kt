/*
 * Tests the common initializer against an authorization stub that grants the Ozone feature. A good
 * login passes the granted rights on to the e-chip reader and to image preparation. A wrong
 * password or an unreachable service yields exactly one error and leaves both packages unusable.
 */
package com.norrilin.acuantcommon

import android.graphics.Bitmap
import com.norrilin.Sdk
import com.norrilin.acuantcommon.initializer.SecureAuthorizations
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantcommon.model.Endpoints
import com.norrilin.acuantcommon.type.ProcessingMode
import com.norrilin.acuantechipreader.NorrilinEchipReader
import com.norrilin.acuantimagepreparation.NorrilinImagePreparation
import com.norrilin.stubs.AuthorizationServiceStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InitializationTest {

    private val acas = AuthorizationServiceStub(Sdk.account, mapOf(Sdk.OZONE to "true"))
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun startUninitialized() {
        // Both packages keep their authorizations in singletons that outlive a test, so each test
        // first resets them to empty ones.
        NorrilinEchipReader.init(SecureAuthorizations())
        NorrilinImagePreparation.init(SecureAuthorizations())
    }

    @After
    fun tearDown() = acas.stop()

    @Test
    fun initializesPackagesWithWhatWasGranted() {
        assertNull(Sdk.initialize(Endpoints(acasEndpoint = acas.url)))
        val credential = Credential.get()
        assertTrue(credential.secureAuthorizations.ozoneAuth)
        assertTrue(credential.secureAuthorizations.basicAuth)
        assertEquals(ProcessingMode.Authentication, credential.secureAuthorizations.processingMode)
        assertTrue(credential.auth.isNfcReadingAllowed && credential.auth.isAccountStatus && credential.auth.isLicenseKeyActivated)
        assertFalse(credential.auth.isOnlyExtractionMode())
        // These two calls work only because initialization gave each package its authorizations;
        // the failing tests below show that they throw otherwise.
        assertEquals("Back cover", NorrilinEchipReader.getPositionOfChip(context, "USA"))
        // Here resize scales the width to the target, so 80 x 60 becomes 40 x 30; Resizer, by
        // contrast, targets the shorter side.
        assertEquals(40, NorrilinImagePreparation.resize(Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888), 40)!!.width)
    }

    @Test
    fun wrongPasswordFailsAndLeavesPackagesUninitialized() {
        val errors = Sdk.initialize(Endpoints(acasEndpoint = acas.url), password = "wrong")!!
        // A rejected password produces a single error with code -1 and no authorizations.
        assertEquals(listOf(-1), errors.map { it.errorCode })
        assertNull(Credential.get().secureAuthorizations)
        assertThrows(IllegalStateException::class.java) { NorrilinEchipReader.getPositionOfChip(context, "USA") }
        // sharpness(null) throws before it looks at the bitmap, because the authorization check
        // comes first.
        assertThrows(IllegalStateException::class.java) { NorrilinImagePreparation.sharpness(null) }
    }

    @Test
    fun unreachableServiceFailsOnce() {
        // A stopped stub keeps its URL but no longer answers, so the request cannot connect.
        val stopped = AuthorizationServiceStub(Sdk.account).apply { stop() }
        val errors = Sdk.initialize(Endpoints(acasEndpoint = stopped.url))!!
        assertEquals(listOf(-5), errors.map { it.errorCode })
    }
}
