/*
 * Unit tests for SDK helpers that need no server: classification JSON, card size rules, bitmap
 * resizing, MRZ dates, token expiry, extraction mode and JPEG 2000 face decoding. Robolectric
 * supplies the Android Bitmap that the resizer and the NFC decoder work on.
 */
package com.norrilin.acuantcommon

import android.graphics.Bitmap
import com.norrilin.acuantcommon.helper.CardDetectorHelper
import com.norrilin.acuantcommon.helper.Resizer
import com.norrilin.acuantcommon.model.Authorizations
import com.norrilin.acuantcommon.model.NorrilinJwtToken
import com.norrilin.acuantcommon.type.ProcessingMode
import com.norrilin.acuantdocumentprocessing.resultmodel.ClassificationDetails
import com.norrilin.acuantechipreader.helper.NfcUtils
import com.norrilin.acuantechipreader.utils.NorrilinDateParser
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    /**
     * Parses to midnight in the default time zone, and expected and actual dates are both built
     * this way.
     */
    private fun day(text: String) = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(text)!!

    @Test
    fun classificationDetailsReadBothSides() {
        val details = ClassificationDetails.initWithJsonObject(JSONObject(
            """{"Front": {"Name": "Passport", "ClassName": "Passport", "IssuerName": "Utopia"}, "Back": {"Name": "Card back"}}"""))
        assertEquals("Utopia", details.front!!.issuerName)
        assertEquals("Card back", details.back!!.name)
        // A JSON null for a side gives a null front rather than an empty one.
        assertNull(ClassificationDetails.initWithJsonObject(JSONObject("""{"Front": null}""")).front)
    }

    @Test
    fun cardDetectorRules() {
        // These expectations put the lower bound for a large document between 1.34 and 1.35, and
        // leave the ID-1 ratio 1.586 outside the range.
        assertTrue(CardDetectorHelper.isLargeDocument(1.35f))
        assertTrue(CardDetectorHelper.isLargeDocument(1.49f))
        assertFalse(CardDetectorHelper.isLargeDocument(1.34f))
        assertFalse(CardDetectorHelper.isLargeDocument(1.586f))
        // 420 / 300 = 1.4, and a zero second side gives -1 instead of a division.
        assertEquals(1.4f, CardDetectorHelper.caculateAspectRatio(300f, 420f))
        assertEquals(-1f, CardDetectorHelper.caculateAspectRatio(300f, 0f))
    }

    @Test
    @Suppress("DEPRECATION")
    fun resizerScalesShorterSideDownOnly() {
        val large = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        // The shorter side 300 becomes 100, a factor of 1/3, so the width 400 truncates to 133,
        // and the source bitmap is recycled.
        val resized = Resizer.resize(large, 100)!!
        assertEquals(133, resized.width)
        assertEquals(100, resized.height)
        assertTrue(large.isRecycled)
        val small = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888)
        // The shorter side here, 60, is already below the target, so the same bitmap object comes
        // back rather than a copy.
        assertSame(small, Resizer.resize(small, 100))
    }

    @Test
    fun dateParserCenturyAndBirthdayRules() {
        val now = day("2024-06-10")
        // A birth date never lands in the future: on 2024-06-10, '25' means 1925 while '24' stays
        // 2024.
        assertEquals(day("1925-01-01"), NorrilinDateParser.parseDobDate(now, "250101"))
        assertEquals(day("2024-01-01"), NorrilinDateParser.parseDobDate(now, "240101"))
        // An expiry year may be up to 20 years ahead: '44' is 2044, but '45' falls back to 1945.
        // From 2085, '00' moves forward to 2100.
        assertEquals(day("2044-01-01"), NorrilinDateParser.parseExpDate(now, "440101"))
        assertEquals(day("1945-01-01"), NorrilinDateParser.parseExpDate(now, "450101"))
        assertEquals(day("2100-01-01"), NorrilinDateParser.parseExpDate(day("2085-01-01"), "000101"))
        assertNull(NorrilinDateParser.parseDobDate(now, "xx0101"))
        // Someone born 1990-06-15 is still 33 on 2024-06-10, and someone born 1990-06-10 turns 34
        // on that day.
        assertEquals(33, NorrilinDateParser.getAge(now, day("1990-06-15")))
        assertEquals(34, NorrilinDateParser.getAge(now, day("1990-06-10")))
        // A document that expires today counts as not yet expired.
        assertEquals(false, NorrilinDateParser.isExpired(now, now))
        assertEquals(true, NorrilinDateParser.isExpired(now, day("2024-06-09")))
    }

    @Test
    fun tokenValidityAndExtractionMode() {
        assertTrue(NorrilinJwtToken("t", Date(System.currentTimeMillis() + 60_000)).isValid())
        // A token that expired one millisecond ago is already invalid.
        assertFalse(NorrilinJwtToken("t", Date(System.currentTimeMillis() - 1)).isValid())
        val auth = Authorizations()
        assertTrue(auth.isOnlyExtractionMode())
        auth.documentProcessingMode = ProcessingMode.Authentication
        assertFalse(auth.isOnlyExtractionMode())
    }

    @Test
    fun nfcUtilsReadsJpeg2000AndChangesMrzDates() {
        val image = BufferedImage(30, 20, BufferedImage.TYPE_3BYTE_BGR)
        // The left half is near black and the right half near white, so the decoded pixels can be
        // checked despite lossy coding.
        for (y in 0 until 20) for (x in 0 until 30) image.setRGB(x, y, if (x < 15) 0x202020 else 0xE0E0E0)
        // ImageIO needs a writer registered for "jpeg2000" on the test classpath; without one,
        // nothing is written.
        val jp2 = ByteArrayOutputStream().also { ImageIO.write(image, "jpeg2000", it) }.toByteArray()
        val bitmap = NfcUtils.read(jp2)
        assertEquals(30, bitmap.width)
        assertTrue((bitmap.getPixel(2, 2) and 0xFF) < 0x40 && (bitmap.getPixel(28, 2) and 0xFF) > 0xC0)
        assertEquals("12-Mar-1985", NfcUtils.changeMrZDateFormat("850312"))
        // MRZ filler characters give null instead of a formatted date.
        assertNull(NfcUtils.changeMrZDateFormat("<<<<<<"))
    }
}
