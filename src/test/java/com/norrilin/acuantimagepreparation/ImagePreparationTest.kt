/*
 * Tests image preparation on synthetic pictures: a light card with dark ink blocks on a dark
 * background, and a passport page with MRZ lines. evaluateImage answers on the main looper, while
 * the other calls return directly. Every call first checks the authorizations set during
 * initialization, and the last two tests swap them to show which calls need which grant.
 */
package com.norrilin.acuantimagepreparation

import android.content.ContextWrapper
import android.graphics.Bitmap
import android.support.media.ExifInterface
import com.norrilin.Sdk
import com.norrilin.acuantcommon.initializer.SecureAuthorizations
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantcommon.model.Endpoints
import com.norrilin.acuantcommon.model.Error
import com.norrilin.acuantimagepreparation.background.EvaluateImageListener
import com.norrilin.acuantimagepreparation.model.CroppingData
import com.norrilin.acuantimagepreparation.model.NorrilinImage
import com.norrilin.acuantimagepreparation.service.InitializationListener
import com.norrilin.stubs.AuthorizationServiceStub
import com.norrilin.stubs.IdServiceStub
import java.io.File
import org.json.JSONObject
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
class ImagePreparationTest {

    private val dark = 0xFF303030.toInt()
    private val light = 0xFFE8E8E8.toInt()
    private val ink = 0xFF202020.toInt()

    @Before
    fun initialize() {
        // The stub is needed only while initialization runs; the packages keep the granted
        // authorizations after it stops.
        val acas = AuthorizationServiceStub(Sdk.account, mapOf(Sdk.OZONE to "true"))
        try {
            assertNull(Sdk.initialize(Endpoints(acasEndpoint = acas.url)))
        } finally {
            acas.stop()
        }
    }

    private fun bitmap(width: Int, height: Int, color: (Int, Int) -> Int) =
        Bitmap.createBitmap(IntArray(width * height) { color(it % width, it / width) }, width, height, Bitmap.Config.ARGB_8888)

    /**
     * A photo of a light ID-1 card with dark marks, lying on a darker background.
     */
    private fun cardPhoto(width: Int, height: Int, cardWidth: Int): Bitmap {
        // For cardWidth 2100 the height is 2100 / 1.586 = 1324, placed at left 150 and top 188
        // inside a 2400 x 1700 photo.
        val cardHeight = (cardWidth / 1.586).toInt()
        val left = (width - cardWidth) / 2
        val top = (height - cardHeight) / 2
        return bitmap(width, height) { px, py ->
            val x = px - left
            val y = py - top
            when {
                x !in 0 until cardWidth || y !in 0 until cardHeight -> dark
                // Ink blocks of 20 x 10 px repeat every 100 x 80 px, but only inside the middle
                // 80% of the card, so the card's edges stay plain light.
                x in cardWidth / 10 until cardWidth * 9 / 10 && y in cardHeight / 10 until cardHeight * 9 / 10 &&
                    x % 100 < 20 && y % 80 < 10 -> ink
                else -> light
            }
        }
    }

    @Test
    fun evaluatesDocumentPhoto() {
        var result: Any? = null
        val listener = object : EvaluateImageListener {
            override fun onSuccess(image: NorrilinImage) {
                result = image
            }

            override fun onError(error: Error) {
                result = error
            }
        }
        val context = RuntimeEnvironment.getApplication()
        NorrilinImagePreparation.evaluateImage(context, CroppingData(cardPhoto(2400, 1700, 2100)), listener)
        Sdk.awaitMain { result != null }
        val image = result as NorrilinImage
        assertTrue(File(image.url).length() > 0)
        assertEquals(600, image.dpi)
        assertEquals(1.586f, image.aspectRatio, 0.01f)
        assertTrue(image.isCorrectAspectRatio)
        assertFalse(image.isPassport)
        assertTrue(image.sharpness > 0)
        // With no bright patch the glare score is 100; whitening part of a photo lowers it, as a
        // later test shows.
        assertEquals(100, image.glare)
        // The evaluation is also stored as JSON in the file's EXIF image description, under a
        // "cvml" object.
        val cvml = JSONObject(ExifInterface(image.url).getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION)).getJSONObject("cvml")
        assertEquals(600, cvml.getJSONObject("cropping").getInt("dpi"))
        assertEquals(image.sharpness, cvml.getJSONObject("sharpness").getInt("normalized"))

        // result is cleared before each call, so awaitMain waits for the answer to that call.
        result = null
        // A plain dark frame holds no card; the test expects -7.
        NorrilinImagePreparation.evaluateImage(context, CroppingData(bitmap(800, 600) { _, _ -> dark }), listener)
        Sdk.awaitMain { result != null }
        assertEquals(-7, (result as Error).errorCode)

        result = null
        val unwritable = object : ContextWrapper(context) {
            // Returns a plain file as the cache directory, so writing the image under it fails;
            // the test expects -7 here too.
            override fun getExternalCacheDir() = File.createTempFile("cache", null)
        }
        NorrilinImagePreparation.evaluateImage(unwritable, CroppingData(cardPhoto(2400, 1700, 2100)), listener)
        Sdk.awaitMain { result != null }
        assertEquals(-7, (result as Error).errorCode)
    }

    @Test
    fun cropsAndDetectsCard() {
        val photo = cardPhoto(2400, 1700, 2100)
        val cropped = NorrilinImagePreparation.crop(CroppingData(photo))
        assertNull(cropped.error)
        // 2024 / 1.586 ≈ 1276, so the crop keeps the card's ratio. 2024 px across an ID-1 card's
        // 85.6 mm (3.37 in) is about 600 dpi, the value reported below.
        assertEquals(2024, cropped.image.width)
        assertEquals(1276.0, cropped.image.height.toDouble(), 3.0)
        assertEquals(light, cropped.image.getPixel(20, 20))
        assertEquals(600, cropped.dpi)

        val detected = NorrilinImagePreparation.detect(CroppingData(photo))
        assertNull(detected.error)
        assertEquals(4, detected.points.size)
        // Corners 0 and 2 lie at the card's left edge, x = 150, and its right edge, 150 + 2100 =
        // 2250.
        assertEquals(150.0, detected.points[0].x.toDouble(), 4.0)
        assertEquals(2250.0, detected.points[2].x.toDouble(), 4.0)
        // The same card drawn only 1050 px wide is refused with -21.
        assertEquals(-21, NorrilinImagePreparation.detect(CroppingData(cardPhoto(1200, 850, 1050))).error.errorCode)
    }

    @Test
    fun scoresSharpnessGlareAndResizes() {
        val photo = cardPhoto(600, 400, 500)
        // Averages the blue channel over five neighbours in a row, clamped at the edges, and
        // writes the result as grey, which gives a horizontal blur.
        val blurred = bitmap(600, 400) { x, y ->
            val level = (-2..2).sumOf { d -> photo.getPixel((x + d).coerceIn(0, 599), y) and 0xFF } / 5
            (0xFF shl 24) or (level * 0x010101)
        }
        assertTrue(NorrilinImagePreparation.sharpness(blurred) < NorrilinImagePreparation.sharpness(photo))
        // -1 is opaque white, so the left third of the photo turns white, which should lower the
        // glare score.
        val glaring = bitmap(600, 400) { x, y -> if (x < 200) -1 else photo.getPixel(x, y) }
        assertTrue(NorrilinImagePreparation.glare(glaring) < NorrilinImagePreparation.glare(photo))
        // resize targets the width, so 600 x 400 resized to 300 gives 300 x 200.
        val resized = NorrilinImagePreparation.resize(photo, 300)!!
        assertEquals(300, resized.width)
        assertEquals(200, resized.height)
    }

    @Test
    fun findsAndCutsMrzAndThresholds() {
        // A passport data page, 125 x 88 mm, with a photo and two 44-character MRZ lines.
        val page = bitmap(1250, 880) { x, y ->
            val photo = x in 60 until 360 && y in 120 until 520
            // Each character cell is 25 px wide with 18 px of ink, so 44 cells fill x 75 to 1175.
            // The two rows are each 30 px tall, with 20 px between them.
            val mrz = (y in 720 until 750 || y in 770 until 800) && x in 75 until 1175 && (x - 75) % 25 < 18
            if (photo || mrz) ink else light
        }
        val mrz = NorrilinImagePreparation.detectMrz(CroppingData(page))
        assertNull(mrz.error)
        // The detected box may extend at most 30 px above the first line and below the second.
        assertTrue(mrz.points[0].y in 690..720 && mrz.points[2].y in 800..830)
        val band = NorrilinImagePreparation.cropMrz(CroppingData(page), mrz).image
        assertEquals(1320, band.width)
        assertTrue(band.height in 120..140)
        // A blank light page holds no MRZ; the test expects -7.
        assertEquals(-7, NorrilinImagePreparation.detectMrz(CroppingData(bitmap(400, 300) { _, _ -> light })).error.errorCode)

        val black = 0xFF000000.toInt()
        val white = -1
        val bw = NorrilinImagePreparation.threshold(cardPhoto(600, 400, 500))
        // Collecting every pixel into a set shows that the output holds only pure black and pure
        // white.
        val colors = IntArray(600 * 400).also { bw.getPixels(it, 0, 600, 0, 0, 600, 400) }.toSet()
        assertEquals(setOf(black, white), colors)
    }

    @Test
    fun callsNeedTheirAuthorization() {
        val photo = CroppingData(cardPhoto(600, 400, 500))
        // With only the basic grant, card detection works, but MRZ detection and thresholding
        // throw.
        NorrilinImagePreparation.init(SecureAuthorizations().apply { setBasicAuth(true) })
        assertEquals(4, NorrilinImagePreparation.detect(photo).points.size)
        assertThrows(IllegalStateException::class.java) { NorrilinImagePreparation.detectMrz(photo) }
        assertThrows(IllegalStateException::class.java) { NorrilinImagePreparation.threshold(photo.image) }
        // With no grant at all, even cropping and glare throw.
        NorrilinImagePreparation.init(SecureAuthorizations())
        assertThrows(IllegalStateException::class.java) { NorrilinImagePreparation.crop(photo) }
        assertThrows(IllegalStateException::class.java) { NorrilinImagePreparation.glare(photo.image) }
    }

    @Test
    @Suppress("DEPRECATION")
    fun deprecatedInitChecksCredentialsWithIdService() {
        NorrilinImagePreparation.init(SecureAuthorizations())
        val id = IdServiceStub(Sdk.account)
        fun init(password: String): Error? {
            // The answer is wrapped in an array so that a null error, which means success, can be
            // told apart from no answer yet.
            var heard: Array<Error?>? = null
            val credential = Credential(Sdk.account.username, password, Sdk.account.subscription, Endpoints(idEndpoint = id.url))
            NorrilinImagePreparation.init(credential, object : InitializationListener {
                override fun initializationFinished(error: Error?) {
                    heard = arrayOf(error)
                }
            })
            Sdk.awaitMain { heard != null }
            return heard!![0]
        }
        try {
            assertEquals(-1, init("wrong")?.errorCode)
            assertThrows(IllegalStateException::class.java) { NorrilinImagePreparation.sharpness(null) }
            assertNull(init(Sdk.account.password))
            // Once authorized, a null bitmap gives -1 instead of an exception.
            assertEquals(-1, NorrilinImagePreparation.sharpness(null))
            id.stop()
            // After the ID service has stopped, the same accepted credentials still report no
            // error.
            assertNull(init(Sdk.account.password))
        } finally {
            id.stop()
        }
    }
}
