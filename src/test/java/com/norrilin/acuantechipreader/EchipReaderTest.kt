/*
 * Tests the e-chip reader from end to end. A simulated passport chip is placed behind a
 * Robolectric IsoDep shadow, and NorrilinEchipReader reads it from an NFC intent, using the
 * document number and dates as access keys. The Ozone stub then checks the chip's signatures
 * against the one country signing certificate it was given. setUp initializes the SDK with the
 * authorization and Ozone stubs before every test. The read and authenticate helpers wait on the
 * main looper for the single listener call and return whatever value it carried.
 */
package com.norrilin.acuantechipreader

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import com.norrilin.Sdk
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantcommon.model.Endpoints
import com.norrilin.acuantcommon.model.Error
import com.norrilin.acuantechipreader.echipreader.NfcTagReadingListener
import com.norrilin.acuantechipreader.model.NfcData
import com.norrilin.stubs.AuthorizationServiceStub
import com.norrilin.stubs.Csca
import com.norrilin.stubs.OzoneServiceStub
import com.norrilin.stubs.PassportChip
import com.norrilin.stubs.ShadowIsoDepChip
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.MRZInfo
import org.junit.After
import android.nfc.tech.IsoDep
import com.norrilin.acuantechipreader.model.OzoneAuthRequest
import com.norrilin.acuantechipreader.model.OzoneAuthResult
import com.norrilin.acuantechipreader.service.OzoneAuthenticateServiceListener
import java.time.LocalDate
import java.time.Period
import java.util.Base64
import org.jmrtd.lds.icao.DG1File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowIsoDepChip::class])
class EchipReaderTest {

    /**
     * The document number, the birth date 740812 and the expiry 350415 are the keys that read()
     * passes by default, so the chip accepts them.
     */
    private val mrz = MRZInfo("P", "UTO", "ERIKSSON", "ANNA<MARIA", "L898902C3", "UTO", "740812", Gender.FEMALE, "350415", "ZE184226B")
    /**
     * The certificate of this csca is the only one the Ozone stub trusts for UTO.
     */
    private val csca = Csca("UTO")
    private lateinit var acas: AuthorizationServiceStub
    private lateinit var ozone: OzoneServiceStub
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        acas = AuthorizationServiceStub(Sdk.account, mapOf(Sdk.OZONE to "true"))
        ozone = OzoneServiceStub(Sdk.account, mapOf("UTO" to listOf(csca.certificate)))
        assertEquals(null, Sdk.initialize(Endpoints(acasEndpoint = acas.url, ozoneEndpoint = ozone.url)))
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        acas.stop()
        ozone.stop()
    }

    private fun face(format: String): ByteArray {
        val image = BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB)
        // Draws a colour gradient, so the decoded face is a real picture with a known width of 60.
        for (y in 0 until 80) for (x in 0 until 60) image.setRGB(x, y, (x * 4 shl 16) or (y * 3 shl 8) or 90)
        return ByteArrayOutputStream().also { ImageIO.write(image, format, it) }.toByteArray()
    }

    /**
     * Reads the chip through an NFC intent, as an app does when the tag is discovered.
     * @return the NfcData, or the Error
     */
    private fun read(chip: PassportChip?, dob: String = "740812", doe: String = "350415"): Any {
        val intent = Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
        // With a null chip the intent carries no tag; readErrors relies on this.
        if (chip != null) intent.putExtra(NfcAdapter.EXTRA_TAG, ShadowIsoDepChip.place(chip))
        var result: Any? = null
        NorrilinEchipReader.readNfcTag(activity, intent, Credential.get(), "L898902C3", dob, doe,
            object : NfcTagReadingListener {
                override fun tagReadSucceeded(nfcData: NfcData) {
                    result = nfcData
                }

                override fun tagReadFailed(error: Error) {
                    result = error
                }

                override fun tagReadStatus(status: String) {}
            })
        Sdk.awaitMain { result != null }
        return result!!
    }

    @Test
    fun readsPassportChip() {
        val data = read(PassportChip(mrz, face("jpg"), csca)) as NfcData
        // The MRZ filler between the given names comes back as a space.
        assertEquals("ANNA MARIA", data.firstName)
        assertEquals("ERIKSSON", data.lastName)
        assertEquals("L898902C3", data.documentNumber)
        assertEquals("740812", data.dateOfBirth)
        assertEquals("UTO", data.nationality)
        assertEquals("F", data.gender)
        assertEquals(60, data.image!!.width)
        assertTrue(data.passportDataValid)
        assertEquals(NfcData.OzoneResultStatus.SUCCESS, data.passportSigned)
        assertEquals(NfcData.OzoneResultStatus.SUCCESS, data.passportCountrySigned)
        // Age is measured against today's date, so the expected value is computed the same way.
        assertEquals(Period.between(LocalDate.of(1974, 8, 12), LocalDate.now()).years, data.age)
        assertEquals(false, data.isExpired)
        assertTrue(data.cardDetailsString().contains("documentNumber :L898902C3"))
    }

    @Test
    fun untrustedCountrySignerFailsCountryCheck() {
        // This second Csca for UTO is not the one the Ozone stub was given, so the chip's own
        // signature still verifies but the country check fails.
        val data = read(PassportChip(mrz, face("jpg"), Csca("UTO"))) as NfcData
        assertEquals(NfcData.OzoneResultStatus.SUCCESS, data.passportSigned)
        assertEquals(NfcData.OzoneResultStatus.FAILED, data.passportCountrySigned)
    }

    @Test
    fun tamperedDataGroupFailsHashCheck() {
        val chip = PassportChip(mrz, face("jpg"), csca)
        // Swapping in a different DG1 after the chip was built leaves its signed hashes as they
        // were. The reader returns the new names, marks the data invalid and hands back the raw
        // bytes exactly as read.
        chip.files[1] = DG1File(MRZInfo("P", "UTO", "SMITH", "JOHN", "L898902C3", "UTO", "740812", Gender.MALE, "350415", "")).encoded
        val data = read(chip) as NfcData
        assertEquals("SMITH", data.lastName)
        assertFalse(data.passportDataValid)
        assertArrayEquals(chip.files[1], data.getBytes(NfcData.ByteGroup.DG1))
    }

    @Test
    fun readErrors() {
        // The test expects -60 when the birth date key is one day off, so the chip refuses access.
        assertEquals(-60, (read(PassportChip(mrz, face("jpg"), csca), dob = "740813") as Error).errorCode)
        // Without a tag, a four-character date still gives -62 rather than -61, so the dates are
        // checked before the tag.
        assertEquals(-62, (read(null, dob = "7408") as Error).errorCode)
        assertEquals(-61, (read(null) as Error).errorCode)
    }

    private fun authenticate(credential: Credential, sod: String): Any {
        var outcome: Any? = null
        NorrilinEchipReader.authenticate(OzoneAuthRequest(credential, "P<UTO", sod), object : OzoneAuthenticateServiceListener {
            override fun onSuccess(result: OzoneAuthResult) {
                outcome = result
            }

            override fun onFailed(error: Error) {
                outcome = error
            }
        })
        Sdk.awaitMain { outcome != null }
        return outcome!!
    }

    @Test
    fun authenticatesDocumentWithOzone() {
        // The chip's file under 0x1D is sent Base64 encoded as the SOD string.
        val sod = Base64.getEncoder().encodeToString(PassportChip(mrz, face("jpg"), csca).files[0x1D])
        val success = NfcData.OzoneResultStatus.SUCCESS
        assertEquals(OzoneAuthResult(success, success), authenticate(Credential.get(), sod))
        // A credential that the Ozone stub does not know; the test expects -51.
        val stranger = Credential("someone", "else", Sdk.account.subscription, Credential.get().endpoints)
        assertEquals(-51, (authenticate(stranger, sod) as Error).errorCode)
        // A string that holds no valid SOD; the test expects -50.
        assertEquals(-50, (authenticate(Credential.get(), "AAAA") as Error).errorCode)
    }

    @Test
    fun listensForIsoDepTags() {
        // The NFC feature and an enabled adapter are switched on first, because getDefaultAdapter
        // returns null on a device without the feature.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val adapter = NfcAdapter.getDefaultAdapter(activity)
        shadowOf(adapter).setEnabled(true)
        NorrilinEchipReader.listenNfc(activity, adapter)
        // listenNfc has to start foreground dispatch for this activity, filtered on the IsoDep
        // technology.
        assertEquals(activity, shadowOf(adapter).enabledActivity)
        assertEquals(IsoDep::class.java.name, shadowOf(adapter).techLists[0][0])
        // The pending intent has to be mutable so that the system can add the tag extras when it
        // fills the intent in.
        assertTrue(shadowOf(shadowOf(adapter).intent).flags and PendingIntent.FLAG_MUTABLE != 0)
    }

    @Test
    fun positionOfChip() {
        // The lookup ignores case and matches only three-letter country codes; any other input
        // gives "Unknown".
        assertEquals("Back cover", NorrilinEchipReader.getPositionOfChip(activity, "usa"))
        assertEquals("Unknown", NorrilinEchipReader.getPositionOfChip(activity, "XYZ"))
        assertEquals("Unknown", NorrilinEchipReader.getPositionOfChip(activity, "US"))
    }

    @Test
    fun refusesWithoutOzoneGrant() {
        // This authorization stub has no Ozone grant, so initialization still succeeds but the
        // e-chip reader stays locked.
        val plain = AuthorizationServiceStub(Sdk.account)
        try {
            assertEquals(null, Sdk.initialize(Endpoints(acasEndpoint = plain.url)))
        } finally {
            // The stub is stopped in finally, so a failed assertion does not leave the server
            // running.
            plain.stop()
        }
        assertThrows(IllegalStateException::class.java) { NorrilinEchipReader.getPositionOfChip(activity, "USA") }
    }
}
