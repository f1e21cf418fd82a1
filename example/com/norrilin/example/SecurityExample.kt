/*
 * Runs the SDK end to end as one Robolectric test: it initializes the SDK, evaluates a photo, then
 * reads a chip, each step printing its result. Every SDK call answers through a listener that sets
 * a local flag, and awaitMain idles the main looper until that flag is set, so the three steps run
 * strictly one after another. The acas and ozone objects supply the endpoint URLs and are stopped
 * in finally whatever happens.
 */
package com.norrilin.example

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.nfc.NfcAdapter
import android.os.Looper
import com.norrilin.acuantcommon.initializer.INorrilinPackageCallback
import com.norrilin.acuantcommon.initializer.NorrilinInitializer
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantcommon.model.Endpoints
import com.norrilin.acuantcommon.model.Error
import com.norrilin.acuantechipreader.NorrilinEchipReader
import com.norrilin.acuantechipreader.echipreader.NfcTagReadingListener
import com.norrilin.acuantechipreader.initializer.EchipInitializer
import com.norrilin.acuantechipreader.model.NfcData
import com.norrilin.acuantimagepreparation.NorrilinImagePreparation
import com.norrilin.acuantimagepreparation.background.EvaluateImageListener
import com.norrilin.acuantimagepreparation.initializer.ImageProcessorInitializer
import com.norrilin.acuantimagepreparation.model.CroppingData
import com.norrilin.acuantimagepreparation.model.NorrilinImage
import com.norrilin.stubs.Account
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * An app's part, run under Robolectric: initializes the SDK against the stand-ins in stubs/,
 * evaluates the document photo given as -Dphoto, and reads a simulated passport chip made from
 * the holder's data given as -Ddocument, -Dbirth, -Dexpiry, -Dsurname and -Dgiven.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowIsoDepChip::class])
class SecurityExample {

    /**
     * An empty property counts as absent, so the default is used. With neither a value nor a
     * default, error throws IllegalStateException naming the option. Example: with no -Dstate,
     * arg("state", "UTO") returns "UTO".
     */
    private fun arg(name: String, default: String? = null) =
        System.getProperty(name)?.takeIf { it.isNotEmpty() } ?: default ?: error("Give -D$name")

    /**
     * Each idle() runs whatever is queued on the main looper, such as the listeners below. The
     * method returns only once done() is true.
     */
    private fun awaitMain(done: () -> Boolean) {
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun run() {
        // state names the Csca and keys its certificate in the map given to OzoneServiceStub. It
        // is also the issuing state and nationality in the MRZ below, so all of these agree.
        val state = arg("state", "UTO")
        val account = Account("example-user", "example-password", "example-subscription")
        val csca = Csca(state)
        val acas = AuthorizationServiceStub(account, mapOf("admin.norrilin.net/ozone" to "true"))
        val ozone = OzoneServiceStub(account, mapOf(state to listOf(csca.certificate)))
        try {
            // setup() takes the activity through its lifecycle to resumed, and it serves as the
            // Context for every SDK call.
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            // init makes this the credential that Credential.get returns, pointing the
            // authorization and Ozone endpoints at acas and ozone; the other endpoints stay null.
            val credential = Credential.init(account.username, account.password, account.subscription,
                Endpoints(acasEndpoint = acas.url, ozoneEndpoint = ozone.url))

            // null means no answer yet, so awaitMain can wait for either outcome. On failure run
            // returns early, and finally still stops both services.
            var initialized: Boolean? = null
            NorrilinInitializer.initialize(credential, activity, listOf(EchipInitializer(), ImageProcessorInitializer()),
                object : INorrilinPackageCallback {
                    override fun onInitializeSuccess() {
                        initialized = true
                    }

                    override fun onInitializeFailed(error: List<Error>) {
                        error.forEach { println("Initialization failed: ${it.errorCode} ${it.errorDescription}") }
                        initialized = false
                    }
                })
            awaitMain { initialized != null }
            if (initialized != true) return
            println("SDK initialized")

            var evaluated = false
            // decodeFile gives null for a missing or undecodable file, which ends the run with
            // error.
            val photo = BitmapFactory.decodeFile(arg("photo")) ?: error("Can't read ${arg("photo")}")
            NorrilinImagePreparation.evaluateImage(activity, CroppingData(photo), object : EvaluateImageListener {
                override fun onSuccess(image: NorrilinImage) {
                    println("Evaluated photo: file ${image.url}, ${image.image.width}x${image.image.height}, dpi ${image.dpi}, " +
                        "aspect ratio ${image.aspectRatio} (correct: ${image.isCorrectAspectRatio}), passport ${image.isPassport}, " +
                        "sharpness ${image.sharpness}, glare ${image.glare}")
                    evaluated = true
                }

                override fun onError(error: Error) {
                    println("Photo evaluation failed: ${error.errorCode} ${error.errorDescription}")
                    // Set on failure too, so the wait ends and the chip is read either way.
                    evaluated = true
                }
            })
            awaitMain { evaluated }

            // The same document number, birth and expiry also go to readNfcTag below, so the
            // reader is given the data the chip is built from.
            val mrz = MRZInfo("P", state, arg("surname"), arg("given"), arg("document"), state,
                arg("birth"), Gender.UNSPECIFIED, arg("expiry"), "")
            val face = BufferedImage(90, 120, BufferedImage.TYPE_INT_RGB)
            // Every pixel's value depends on x + y, which gives the chip a 90x120 face that
            // encodes as JPEG.
            for (y in 0 until 120) for (x in 0 until 90) face.setRGB(x, y, 0x404040 + (x + y) * 0x010101)
            val faceJpeg = ByteArrayOutputStream().also { ImageIO.write(face, "jpg", it) }.toByteArray()
            // The platform delivers a discovered NFC tag to an activity the same way: action
            // ACTION_TECH_DISCOVERED with the Tag in EXTRA_TAG.
            val intent = Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, ShadowIsoDepChip.place(PassportChip(mrz, faceJpeg, csca)))

            var read = false
            NorrilinEchipReader.readNfcTag(activity, intent, credential, arg("document"), arg("birth"), arg("expiry"),
                object : NfcTagReadingListener {
                    override fun tagReadSucceeded(nfcData: NfcData) {
                        println("Chip read:\n${nfcData.cardDetailsString()}")
                        // nfcData.image may be null, and the safe calls then print null.
                        println("age :${nfcData.age}\nisExpired :${nfcData.isExpired}\nface image :" +
                            "${nfcData.image?.width}x${nfcData.image?.height}")
                        read = true
                    }

                    override fun tagReadFailed(error: Error) {
                        println("Chip read failed: ${error.errorCode} ${error.errorDescription}")
                        read = true
                    }

                    // Status lines only report progress and do not end the wait.
                    override fun tagReadStatus(status: String) {
                        println(status)
                    }
                })
            awaitMain { read }
        } finally {
            acas.stop()
            ozone.stop()
        }
    }
}
