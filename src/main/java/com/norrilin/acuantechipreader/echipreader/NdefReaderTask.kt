/*
 * Reads an ICAO electronic passport chip over NFC on a background thread. It checks the data
 * groups against the hashes in the chip's security object, then passes the result to an
 * authentication service before reporting to a listener. doInBackground opens a PassportService on
 * the tag's IsoDep connection and performs BAC with a key built from the document number and the
 * two dates. It then reads SOD, COM and every data group COM lists, keeping raw bytes in NfcData
 * and parsed files in InternalNfcData; those two objects carry the state that readFiles,
 * checkHashes, faceImage and the request builders share. Progress, success and failure all reach
 * the listener on the UI thread through a weakly held activity, and the task's own return value is
 * always null.
 */
package com.norrilin.acuantechipreader.echipreader

import android.app.Activity
import android.graphics.Bitmap
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.AsyncTask
import android.util.Base64
import android.util.Log

import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantcommon.model.Error
import com.norrilin.acuantechipreader.NorrilinEchipReader
import com.norrilin.acuantechipreader.helper.NfcUtils
import com.norrilin.acuantechipreader.model.InternalNfcData
import com.norrilin.acuantechipreader.model.NfcData
import com.norrilin.acuantechipreader.model.OzoneAuthRequest
import com.norrilin.acuantechipreader.model.OzoneAuthResult
import com.norrilin.acuantechipreader.service.OzoneAuthenticateServiceListener

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Arrays

import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CardServiceException

import org.jmrtd.BACKey
import org.jmrtd.PassportService
import org.jmrtd.lds.LDSFileUtil
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG12File
import org.jmrtd.lds.icao.DG14File
import org.jmrtd.lds.icao.DG15File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.DG3File
import org.jmrtd.lds.icao.DG4File
import org.jmrtd.lds.icao.DG5File
import org.jmrtd.lds.icao.DG6File
import org.jmrtd.lds.icao.DG7File
import org.jmrtd.protocol.EACCAResult

/**
 * The three MRZ fields build the BAC key, and the credential is only forwarded in the
 * authentication request. The listener may be null, in which case every callback does nothing.
 */
class NdefReaderTask(
    activity: Activity,
    private val credential: Credential,
    private val documentNumber: String,
    private val dateOfBirth: String,
    private val dateOfExpiry: String,
    private val listener: NfcTagReadingListener?
) : AsyncTask<Tag, Void, String>() {

    /**
     * Held weakly so a task still running after the activity is destroyed does not keep it alive.
     * Once it is cleared, get returns null and every callback below is silently dropped.
     */
    private val contextActivity: WeakReference<Activity> = WeakReference(activity)

    private var chipAuthenticationResult: EACCAResult? = null
    /**
     * Assigned at the start of doInBackground, before any chip access, so nothing may read it
     * earlier.
     */
    private lateinit var bacKey: BACKey

    init {
        Log.d(TAG, "Initialized")
    }

    /**
     * Copies the face bitmap and the two signing flags from the service result into cardDetails on
     * the calling thread, then hands the object to the listener on the UI thread.
     */
    private fun callListenerAfterSuccess(
        cardDetails: NfcData,
        image: Bitmap?,
        ozoneResult: OzoneAuthResult,
    ) {
        val act = contextActivity.get()
        cardDetails.image = image
        cardDetails.passportCountrySigned = ozoneResult.isCountrySigned
        cardDetails.passportSigned = ozoneResult.isDocumentSigned
        act?.runOnUiThread {
            listener?.tagReadSucceeded(cardDetails)
        }
    }

    /**
     * A null message falls back to the generic connection-or-key text, which is what the outer
     * catch of doInBackground relies on when it passes null.
     */
    private fun callListenerAfterFailure(message: String?) {
        val act = contextActivity.get()
        act?.runOnUiThread {
            listener?.tagReadFailed(
                Error(
                    -60,
                    message
                        ?: "Error reading eChip. Connection lost to passport or incorrect key."
                )
            )
        }

    }

    /**
     * Posted to the UI thread, so the worker thread keeps going without waiting for the listener
     * to show the status.
     */
    private fun callListenerWithUpdate(status: String) {
        val act = contextActivity.get()
        act?.runOnUiThread {
            listener?.tagReadStatus(status)
        }
    }

    /**
     * Runs the whole read on the AsyncTask worker thread and reports only through the listener.
     * Any exception escaping the steps below ends in one failure callback with the generic
     * message.
     */
    override fun doInBackground(vararg params: Tag): String? {
        Log.d(TAG, "Reading NFC")
        Thread.currentThread().priority = Thread.MAX_PRIORITY
        var ps: PassportService? = null
        var inputStream: InputStream? = null
        chipAuthenticationResult = null
        try {
            bacKey = BACKey(documentNumber, dateOfBirth, dateOfExpiry)
            // Only the first Tag passed to execute is used; with none, the index access throws and
            // the outer catch reports failure.
            val tag = params[0]
            val nfc = IsoDep.get(tag)
            // IsoDep.get returns null when the tag lacks ISO-DEP, and the failure message then
            // lists the tag's technologies. For example, NfcA and MifareUltralight give 'The
            // e-Chip (android.nfc.tech.NfcA android.nfc.tech.MifareUltralight) is not supported'.
            if (nfc == null) {
                val techList = tag.techList
                var techNames = StringBuilder()
                if (techList?.isNotEmpty() == true) {
                    for (s in techList) {
                        techNames.append(s).append(" ")
                    }
                    // Trims the trailing space the loop leaves after the last technology name.
                    techNames = StringBuilder(techNames.toString().trim { it <= ' ' })
                }
                if (techNames.isEmpty()) {
                    callListenerAfterFailure("The e-Chip is not supported")
                    return null
                } else {
                    callListenerAfterFailure("The e-Chip ($techNames) is not supported")
                    return null
                }
            }
            callListenerWithUpdate("Performing basic access control. . .")
            val cs = CardService.getInstance(nfc)
            ps = PassportService(cs, PassportService.EXTENDED_MAX_TRANCEIVE_LENGTH, 224, true, false)
            ps.open()

            // Order matters: open, select the applet, then BAC; every later file read goes through
            // the session BAC sets up, and a wrong key makes doBAC throw into the generic failure.
            ps.sendSelectApplet(false)

            ps.doBAC(bacKey)
            // DG1 is read and parsed here to build NfcData. readFiles reads it again through the
            // COM list, and that second read is where readDgFile stores DG1's raw bytes for
            // hashing.
            inputStream = ps.getInputStream(PassportService.EF_DG1)
            callListenerWithUpdate("Reading data group 1. . .")
            val dg1f = LDSFileUtil.getLDSFile(PassportService.EF_DG1, inputStream) as DG1File
            val cardDetails = NfcData(dg1f)
            val internalNfcData = InternalNfcData().apply {
                dg1File = dg1f
            }


            // Fills both the raw and the parsed data groups. It must run before faceImage,
            // checkHashes and the request builders, which all read what it stored.
            readFiles(ps, cardDetails, internalNfcData)
            callListenerWithUpdate("Reading face image. . .")
            val bmp: Bitmap? = faceImage(internalNfcData.dg2File)
            callListenerWithUpdate("Reading signature. . .")
            callListenerWithUpdate("Passport chip read.\n\nVerifying data and authenticity.")
            // A hash check that throws counts as invalid data instead of aborting the read, so the
            // authentication step still runs.
            try {
                cardDetails.passportDataValid = checkHashes(cardDetails, internalNfcData)
            } catch (ex: Exception) {
                ex.printStackTrace()
                cardDetails.passportDataValid = false
            }
            // getMrzCharacters throws when DG1 was not parsed, and that ends in the generic
            // failure callback.
            val request =
                OzoneAuthRequest(credential, getMrzCharacters(internalNfcData), getSODFile(cardDetails))
            callListenerWithUpdate("Performing Ozone Validation. . .")
            // The final outcome of a run that got this far is reported only from these two
            // callbacks.
            NorrilinEchipReader.authenticate(request, object : OzoneAuthenticateServiceListener {
                override fun onSuccess(result: OzoneAuthResult) {
                    callListenerAfterSuccess(cardDetails, bmp, result)
                }

                override fun onFailed(error: Error) {
                    callListenerAfterFailure("Ozone failed: ${error.errorDescription}")
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            callListenerAfterFailure(null)
        }finally {
            try {
                inputStream?.close()
                ps?.close()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        return null
    }

    /**
     * Base64 with NO_WRAP turns the raw SOD bytes stored by readDgFile into one line without
     * newline characters.
     */
    private fun getSODFile(nfcData: NfcData): String {
        return String(Base64.encode(nfcData.sod, Base64.NO_WRAP))
    }

    /**
     * Joins the document code and the issuing state, padding a one-letter code with '<'. For
     * example, 'P' and 'UTO' give 'P<UTO', while 'ID' and 'UTO' give 'IDUTO'.
     */
    private fun getMrzCharacters(nfcData: InternalNfcData): String {

        if (nfcData.dg1File != null) {
            return with(nfcData.dg1File!!.mrzInfo.documentCode) {
                if (this.length > 1) {
                    this + nfcData.dg1File!!.mrzInfo.issuingState
                } else {
                    this + "<" + nfcData.dg1File!!.mrzInfo.issuingState
                }
            }
        }
        // Reached only when DG1 was never parsed into InternalNfcData.
        throw Exception()
    }

    /**
     * Returns true only when every data group that was read hashes to the value the SOD stores for
     * it, using the SOD's own digest algorithm. It returns false early without an SOD, without a
     * hash map, without DG1 bytes, or when the SOD has no entry for DG1. A group listed in the SOD
     * whose bytes were not read, or whose number is above 15, yields no digest and is skipped.
     */
    private fun checkHashes(cardDetails: NfcData, internalNfcData: InternalNfcData): Boolean {
        val sodFile = internalNfcData.sodFile
        if (sodFile == null) {
            return false
        }
        val dataGroupHashesList = sodFile.dataGroupHashes
            ?: return false
        if (cardDetails.dg1 == null || !dataGroupHashesList.containsKey(1)) {
            return false
        }
        for ((key, value) in dataGroupHashesList) {
            try {
                // The algorithm name comes from the SOD. A name that MessageDigest does not know
                // throws NoSuchAlgorithmException, which the catch below turns into false.
                val digestAlgorithm = internalNfcData.sodFile?.digestAlgorithm
                if (digestAlgorithm == null) {
                    return false
                }
                val md = MessageDigest
                    .getInstance(digestAlgorithm)
                val dgData: ByteArray? = when (key) {
                    1 -> cardDetails.dg1
                    2 -> cardDetails.dg2
                    3 -> cardDetails.dg3
                    4 -> cardDetails.dg4
                    5 -> cardDetails.dg5
                    6 -> cardDetails.dg6
                    7 -> cardDetails.dg7
                    8 -> cardDetails.dg8
                    9 -> cardDetails.dg9
                    10 -> cardDetails.dg10
                    11 -> cardDetails.dg11
                    12 -> cardDetails.dg12
                    13 -> cardDetails.dg13
                    14 -> cardDetails.dg14
                    15 -> cardDetails.dg15
                    else -> null
                }
                val dgDigest = dgData?.let { md.digest(it) }
                if (dgDigest != null && dgDigest.isNotEmpty()) {

                    // Length is compared before the byte loop so it cannot index past the stored
                    // hash. For example, a 32-byte SHA-256 digest against a 20-byte stored value
                    // fails here.
                    if (value == null || dgDigest.size != value.size) {
                        Log.d(
                            "NORRILIN_NFC_TAG",
                            "Hash did not match for key " + key + "    value :" + Arrays.toString(
                                value
                            ) + "    length=" + (value?.size ?: 0)
                        )
                        return false
                    }
                    for (i in dgDigest.indices) {
                        if (dgDigest[i] != value[i]) {
                            Log.d(
                                "NORRILIN_NFC_TAG",
                                "i=" + i + "    dgDigest=" + dgDigest[i] + "        value=" + value[i] + "   Hash did not match for key " + key + "    value :" + Arrays.toString(
                                    value
                                ) + "    length=" + value.size + "   dgDigest=" + Arrays.toString(dgDigest)
                            )
                            return false
                        }
                    }
                }
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
                return false
            }
            Log.d("NORRILIN_NFC_TAG", "Hash matched for key $key")
        }
        return true
    }

    /**
     * SOD and COM are read first because COM's tag list decides which data groups follow; without
     * a parsed COM the method throws and the run fails. Each COM tag is mapped to its data group
     * number and then to its file identifier.
     */
    private fun readFiles(
        ps: PassportService,
        cardDetails: NfcData,
        internalNfcData: InternalNfcData
    ) {
        readDgFile(ps, cardDetails, internalNfcData, PassportService.EF_SOD)
        readDgFile(ps, cardDetails, internalNfcData, PassportService.EF_COM)
        val filesList = internalNfcData.comFile?.tagList
            ?: throw Exception()

        for (tag in filesList) {
            val dataGroupNumber = LDSFileUtil.lookupDataGroupNumberByTag(tag)
            val fileId = LDSFileUtil.lookupFIDByDataGroupNumber(dataGroupNumber)
            readDgFile(ps, cardDetails, internalNfcData, fileId)
        }
    }

    /**
     * Stores raw bytes in NfcData for hashing and the SOD upload, and for most groups the parsed
     * file in InternalNfcData. DG8, DG9, DG10 and DG13 are kept only as raw bytes, and unknown
     * identifiers do nothing. A CardServiceException or any other non-IO exception is logged and
     * skipped so one unreadable group does not stop the rest.
     */
    private fun readDgFile(
        ps: PassportService,
        cardDetails: NfcData, internalNfcData: InternalNfcData,
        file: Short
    ) {
        var fileIS: InputStream? = null
        try {
            fileIS = ps.getInputStream(file)
            // Each file is opened a second time so it can be parsed after its raw bytes were read;
            // readFile closes the first stream and the finally block the last one.
            when (file) {
                PassportService.EF_COM -> {
                    callListenerWithUpdate("Reading data group directory. . .")
                    cardDetails.com = readFile(fileIS!!)
                    fileIS = ps.getInputStream(file)
                    internalNfcData.comFile =
                        LDSFileUtil.getLDSFile(file, fileIS) as COMFile
                }
                PassportService.EF_DG1 -> {
                    callListenerWithUpdate("Reading data group 1. . .")
                    cardDetails.dg1 = readFile(fileIS!!)
                    fileIS = ps.getInputStream(file)
                    internalNfcData.dg1File =
                        LDSFileUtil.getLDSFile(file, fileIS) as DG1File
                }
                PassportService.EF_DG2 -> {
                    callListenerWithUpdate("Reading data group 2. . .")
                    cardDetails.dg2 = readFile(fileIS!!)
                    fileIS = ps.getInputStream(file)
                    internalNfcData.dg2File =
                        LDSFileUtil.getLDSFile(file, fileIS) as DG2File
                }
                PassportService.EF_DG3 -> {
                    callListenerWithUpdate("Reading data group 3. . .")
                    cardDetails.dg3 = readFile(fileIS!!)
                    fileIS = ps.getInputStream(file)
                    internalNfcData.dg3File =
                        LDSFileUtil.getLDSFile(file, fileIS) as DG3File
                }
                PassportService.EF_DG4 -> {
                    callListenerWithUpdate("Reading data group 4. . .")
                    cardDetails.dg4 = readFile(fileIS!!)
                    fileIS = ps.getInputStream(file)
                    internalNfcData.dg4File =
                        LDSFileUtil.getLDSFile(file, fileIS) as DG4File
                }
                PassportService.EF_DG5 -> {
                    callListenerWithUpdate("Reading data group 5. . .")
                    cardDetails.dg5 = readFile(fileIS!!)
                    fileIS = ps.getInputStream(file)
                    internalNfcData.dg5File =
                        LDSFileUtil.getLDSFile(file, fileIS) as DG5File
                }
                PassportService.EF_DG6 -> {
                    callListenerWithUpdate("Reading data group 6. . .")
                    cardDetails.dg6 = readFile(fileIS!!)
                    fileIS = ps.getInputStream(file)
                    internalNfcData.dg6File =
                        LDSFileUtil.getLDSFile(file, fileIS) as DG6File
                }
                PassportService.EF_DG7 -> {
                    callListenerWithUpdate("Reading data group 7. . .")
                    cardDetails.dg7 = readFile(fileIS!!)
                    fileIS = ps.getInputStream(file)
                    internalNfcData.dg7File =
                        LDSFileUtil.getLDSFile(file, fileIS) as DG7File
                }
                PassportService.EF_DG8 -> {
                    callListenerWithUpdate("Reading data group 8. . .")
                    cardDetails.dg8 = readFile(fileIS!!)
                }
                PassportService.EF_DG9 -> {
                    callListenerWithUpdate("Reading data group 9. . .")
                    cardDetails.dg9 = readFile(fileIS!!)
                }
                PassportService.EF_DG10 -> {
                    callListenerWithUpdate("Reading data group 10. . .")
                    cardDetails.dg10 = readFile(fileIS!!)
                }
                PassportService.EF_DG11 -> {
                    callListenerWithUpdate("Reading data group 11. . .")
                    cardDetails.dg11 = readFile(fileIS!!)
                    fileIS = ps.getInputStream(file)
                    internalNfcData.dg11File =
                        LDSFileUtil.getLDSFile(file, fileIS) as DG11File
                }
                PassportService.EF_DG12 -> {
                    callListenerWithUpdate("Reading data group 12. . .")
                    cardDetails.dg12 = readFile(fileIS!!)
                    fileIS = ps.getInputStream(file)
                    internalNfcData.dg12File =
                        LDSFileUtil.getLDSFile(file, fileIS) as DG12File
                }
                PassportService.EF_DG13 -> {
                    callListenerWithUpdate("Reading data group 13. . .")
                    cardDetails.dg13 = readFile(fileIS!!)
                }
                PassportService.EF_DG14 -> {
                    callListenerWithUpdate("Reading data group 14. . .")
                    cardDetails.dg14 = readFile(fileIS!!)
                    fileIS = ps.getInputStream(file)
                    internalNfcData.dg14File =
                        LDSFileUtil.getLDSFile(file, fileIS) as DG14File
                }
                PassportService.EF_DG15 -> {
                    callListenerWithUpdate("Reading data group 15. . .")
                    cardDetails.dg15 = readFile(fileIS!!)
                    fileIS = ps.getInputStream(file)
                    internalNfcData.dg15File =
                        LDSFileUtil.getLDSFile(file, fileIS) as DG15File
                }
                PassportService.EF_SOD -> {
                    callListenerWithUpdate("Reading document security object. . .")
                    cardDetails.sod = readFile(fileIS!!)
                    fileIS = ps.getInputStream(file)
                    internalNfcData.sodFile =
                        LDSFileUtil.getLDSFile(file, fileIS) as SODFile
                }
                else -> {}
            }
        } catch (cse: CardServiceException) {
            cse.printStackTrace()
        } catch (ioe: IOException) {
            // Rethrown so a lost connection aborts the whole read through the catch in
            // doInBackground.
            throw ioe
        } catch (ex: Exception) {
            Log.e("NorrilinError", "Please report the following exception:")
            ex.printStackTrace()
        } finally {
            if (fileIS != null) {
                try {
                    fileIS.close()
                } catch (ex: IOException) {
                    ex.printStackTrace()
                }
            }
        }
    }

    /**
     * Copies the stream to its end in 1024-byte chunks and then closes it. For example, a
     * 2500-byte file arrives as 1024, 1024 and 452 bytes, and an empty stream gives an empty
     * array.
     */
    @Throws(IOException::class)
    private fun readFile(fis: InputStream): ByteArray {
        val buffer = ByteArrayOutputStream()
        var nRead: Int
        val data = ByteArray(1024)
        nRead = fis.read(data, 0, data.size)
        while (nRead != -1) {
            buffer.write(data, 0, nRead)
            nRead = fis.read(data, 0, data.size)
        }
        buffer.flush()
        fis.close()
        return buffer.toByteArray()
    }

    /**
     * Decodes every image in every face record through NfcUtils.read and keeps only the last
     * result, so a DG2 holding two images returns the second. A null DG2 or any non-IO exception
     * gives null, so the read can still succeed without a photo. An IOException propagates and
     * fails the run.
     */
    private fun faceImage(dg2: DG2File?): Bitmap? {
        if (dg2 != null) {
            try {
                var bmp: Bitmap? = null
                val faceInfos = dg2.faceInfos
                for (fi in faceInfos) {
                    val allFaceImageInfos = fi.faceImageInfos
                    for (fii in allFaceImageInfos) {
                        val imageLength = fii.imageLength
                        val dis = DataInputStream(fii.imageInputStream)
                        // The declared imageLength sizes the buffer, and readFully either fills it
                        // completely or throws.
                        val buffer = ByteArray(imageLength)
                        dis.readFully(buffer)
                        bmp = NfcUtils.read(buffer)
                    }
                }
                return bmp
            } catch (cse: CardServiceException) {
                cse.printStackTrace()
            } catch (ioe: IOException) {
                throw ioe
            } catch (ex: Exception) {
                Log.e("NorrilinError", "Please report the following exception:")
                ex.printStackTrace()
            }
        }
        return null
    }

    companion object {
        /**
         * Uses the class object's toString, so log entries carry 'class ' followed by the fully
         * qualified class name.
         */
        private val TAG = NdefReaderTask::class.java.toString()
    }
}
