/*
 * Reads identity chips over NFC and looks up where a country's documents carry the chip. Every
 * public call first passes through checkOzoneInit, so init must have run with ozoneAuth true, or
 * the call throws. listenNfc routes discovered tags back to the activity's own intent. readNfcTag
 * then checks the key fields and hands an IsoDep or text/plain NDEF tag to NdefReaderTask, which
 * reports through the listener. authenticate and getPositionOfChip are independent of that flow.
 */
package com.norrilin.acuantechipreader

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.AsyncTask
import android.os.Build
import com.norrilin.acuantcommon.initializer.SecureAuthorizations
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantcommon.model.Error
import com.norrilin.acuantechipreader.echipreader.NdefReaderTask
import com.norrilin.acuantechipreader.echipreader.NfcTagReadingListener
import com.norrilin.acuantechipreader.model.OzoneAuthRequest
import com.norrilin.acuantechipreader.service.OzoneAuthenticateService
import com.norrilin.acuantechipreader.service.OzoneAuthenticateServiceListener
import java.io.InputStream
import java.util.Locale
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Provides utilities for reading the RFID chip in certain passports or IDs.
 * All public functions in this object require that the package is authorized for ozone reading.
 * Some of the default operations for this object are completed asynchronously.
 */
object NorrilinEchipReader {

    private const val MIME_TEXT_PLAIN = "text/plain"

    /**
     * Written only by init; until then it stays false and every public function throws.
     */
    private var isOzoneAllowed = false

    /**
     * Initialization function. Should not be called manually.
     */
    internal  fun init(secureAuthorizations: SecureAuthorizations) {
        isOzoneAllowed = secureAuthorizations.ozoneAuth
    }


    /**
     * Does nothing when NFC is disabled. Only tags exposing IsoDep are routed to this activity for
     * tech discovery. From Android 12 the PendingIntent must say it is mutable, so that the system
     * can add the tag to it.
     */
    fun listenNfc(activity: Activity, nfcAdapter: NfcAdapter) {
        checkOzoneInit()
        if (nfcAdapter.isEnabled) {
            // The activity's own intent is reused with SINGLE_TOP, so an activity already on top
            // is not relaunched when a tag is discovered.
            nfcAdapter.enableForegroundDispatch(
                activity, PendingIntent.getActivity(
                    activity, 0,
                    activity.intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED),
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                ), arrayOf(IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED), IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED), IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)), arrayOf(
                    arrayOf(IsoDep::class.java.name)
                )
            )
        }
    }

    fun readNfcTag(
        activity: Activity,
        intent: Intent,
        credential: Credential,
        docNumber: String,
        dob: String,
        doe: String,
        tagListener: NfcTagReadingListener
    ) {
        checkOzoneInit()

        // Only lengths are checked: the doc number needs a character above space after trimming,
        // and dob and doe must be exactly 6 characters. "900101" passes, while "1990-01-01" has 10
        // characters and fails with -62 before any tag is touched.
        if (docNumber.trim { it <= ' ' } == "" || dob.length != 6 ||
            doe.length != 6
        ) {
            tagListener.tagReadFailed(
                Error(
                    -62,
                    "Decryption key formatted incorrectly. Check DOB, DOE, and doc number."
                )
            )
            return
        }

        when {
            // NDEF intents are read only when their MIME type is text/plain; any other type is
            // reported as -61.
            NfcAdapter.ACTION_NDEF_DISCOVERED == intent.action -> {
                val type = intent.type
                if (MIME_TEXT_PLAIN == type) {
                    val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
                    val reader = NdefReaderTask(
                        activity, credential, docNumber, dob, doe, tagListener
                    )
                    reader.execute(tag)
                } else {
                    tagListener.tagReadFailed(
                        Error(
                            -61,
                            "Tag Tech list was null. Most likely means unsupported passport/not a passport"
                        )
                    )
                }
            }
            NfcAdapter.ACTION_TECH_DISCOVERED == intent.action -> {
                // When the tag extra is missing, the elvis branch reports -61 and then returns
                // from readNfcTag through run, so the code below always has a non-null tag.
                val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
                    ?: tagListener.tagReadFailed(
                        Error(
                            -61,
                            "Tag Tech list was null. Most likely means unsupported passport/not a passport"
                        )
                    ).run {
                        return
                    }
                val techList = tag.techList
                val searchedTech = IsoDep::class.java.name

                // Starts at most one reader, on the first IsoDep entry. If the tag lists no
                // IsoDep, nothing runs and the listener is never called.
                for (tech in techList) {
                    if (searchedTech == tech) {
                        val reader = NdefReaderTask(
                            activity, credential, docNumber, dob, doe, tagListener
                        )
                        reader.execute(tag)
                        break
                    }
                }
            }
            else -> tagListener.tagReadFailed(
                Error(
                    -61,
                    "Tag Tech list was null. Most likely means unsupported passport/not a passport"
                )
            )
        }
    }

    /**
     * Asynchronous operation.
     */
    fun authenticate(request: OzoneAuthRequest, listener: OzoneAuthenticateServiceListener) {
        checkOzoneInit()
        // Uses the shared thread pool instead of plain execute, which runs AsyncTasks one at a
        // time, so authentication is not queued behind a running chip read.
        OzoneAuthenticateService(request, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    fun getPositionOfChip(context: Context, countryCode: String): String {
        checkOzoneInit()
        // Codes that are not exactly three characters return the unknown string without opening
        // the asset.
        if (countryCode.length != 3) return context.getString(R.string.unknown)
        // Locale.US keeps the case mapping independent of the device language, so "usa" becomes
        // "USA" everywhere.
        val myCountryCode = countryCode.uppercase(Locale.US)

        var parser: XmlPullParser?
        var inputStream: InputStream? = null
        try {
            inputStream = context.assets.open("chip_position.xml")
            val factory = XmlPullParserFactory.newInstance()
            factory.isNamespaceAware = true
            parser = factory.newPullParser()
            parser.setInput(inputStream, "UTF-8")
        } catch (e: Exception) {
            e.printStackTrace()
            // Closes the stream if it opened but parser setup failed; a null parser falls through
            // to the final unknown return.
            inputStream?.close()
            parser = null
        }

        if (parser != null) {
            try {
                var event = parser.nextToken()
                var tag = ""
                var value = context.getString(R.string.unknown)
                var done = false
                // Remembers the name of the most recent start tag. The first TEXT token seen while
                // that name equals the code becomes the result: inside an element named USA, the
                // text of that element is returned.
                while (!done && event != XmlPullParser.END_DOCUMENT) {
                    when (event) {
                        XmlPullParser.START_TAG -> tag = parser.name
                        XmlPullParser.TEXT -> if (tag == myCountryCode) {
                            value = parser.text
                            done = true
                        }
                    }
                    event = parser.nextToken()
                }
                // If no matching element appears before the end of the document, the unknown
                // string set above is returned.
                return value
            } catch (e: Exception) {
                e.printStackTrace()
                return context.getString(R.string.unknown)
            } finally {
                // Runs on both the normal and the exception return, so the asset stream is closed
                // either way.
                inputStream?.close()
            }

        }
        return context.getString(R.string.unknown)
    }

    /**
     * Called first in each public function.
     */
    private fun checkOzoneInit() {
        if (!isOzoneAllowed) {
            throw IllegalStateException("Not initialized/not authorized for ozone")
        }
    }
}
