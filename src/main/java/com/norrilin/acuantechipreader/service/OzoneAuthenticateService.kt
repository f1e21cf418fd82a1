/*
 * Sends the request's MRZ and SOD as a JSON POST to the credential's authentication endpoint on an
 * AsyncTask background thread. doInBackground stores the HTTP status and two signature flags in
 * fields. onPostExecute then runs on the main thread, reads those fields and calls either
 * onSuccess or onFailed on the listener.
 */
package com.norrilin.acuantechipreader.service

import android.os.AsyncTask
import android.os.Build

import com.norrilin.acuantcommon.helper.CredentialHelper
import com.norrilin.acuantcommon.model.Error
import com.norrilin.acuantechipreader.model.NfcData
import com.norrilin.acuantechipreader.model.OzoneAuthRequest
import com.norrilin.acuantechipreader.model.OzoneAuthResult

import java.io.BufferedReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.Calendar

class OzoneAuthenticateService(private val request : OzoneAuthRequest, private val callback: OzoneAuthenticateServiceListener) : AsyncTask<Any, Void, Void>() {

    /**
     * Stays -1 when no response arrives, which onPostExecute maps to the network error.
     */
    private var responseCode = -1
    private var responseText : String? = null
    /**
     * Both flags stay false unless a response body is read, so a failed read reports FAILED for
     * both.
     */
    private var isDocSigned = false
    private var isCountrySigned = false

    override fun doInBackground(vararg params: Any?): Void? {
        var conn: HttpURLConnection? = null
        try {
            val url = URL(request.credential.endpoints.ozoneEndpoint + "/mrtd/authenticate")
            conn = url.openConnection() as HttpURLConnection
            val api = 1
            val cid = "Norrilin Mobile SDK 11.4.9 - Android ${Build.VERSION.SDK_INT}"
            val tid = Calendar.getInstance().time
            val requestBody = "{\"mrz\": \"${request.mrz}\", \"sod\": \"${request.sod}\", \"api\": ${api}, \"tid\": \"${tid}\", \"cid\":\"${cid}\"}"
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.useCaches = false
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.addRequestProperty("Cache-Control", "max-age=0");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Authorization", CredentialHelper.getNorrilinAuthHeader(request.credential, true))

            val outputStream: OutputStream = conn.outputStream
            val bodyBytes = requestBody.toByteArray(Charset.forName("UTF-8"))
            outputStream.write(bodyBytes, 0, bodyBytes.size)
            outputStream.flush()
            // Reading responseCode completes the request. For a 400 or 401 reply, inputStream then
            // throws, and the inner catch leaves both flags false, so onSuccess gets FAILED for
            // both.
            responseCode = conn.responseCode
            // The status message serves as the text until a body replaces it.
            responseText = conn.responseMessage
            try {
                val input = BufferedReader(conn.inputStream.reader())
                responseText = input.readText()
                // The document signature passes when this marker appears anywhere in the body.
                isDocSigned = responseText?.indexOf("analyzer.profile.sigpass") != -1
                // If "details" is missing, indexOf gives -1, so the search for "permit" starts at
                // offset 6 of the body.
                val msg : String? = responseText?.substring(responseText!!.indexOf("details") + 7)
                // The country signature counts as valid when "permit" appears shortly after "details"
                isCountrySigned = msg != null && msg.indexOf("permit") > -1 && msg.indexOf("permit") < 15
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Runs whether or not the body was read, closing the stream and the connection
                // opened above.
                outputStream.close()
                conn.disconnect()
            }
        } catch (e: Exception) {
            // When the failure comes before responseCode is set, such as a bad URL or a refused
            // connection, responseCode keeps its -1.
            responseText = e.message
            conn?.disconnect()
        }
        return null
    }

    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        when (responseCode) {
            // 400 and 401 still count as answered requests and yield a result rather than an
            // error.
            200, 400, 401 -> {
                callback.onSuccess(OzoneAuthResult(isCountrySigned =
                                                    if (isCountrySigned)  NfcData.OzoneResultStatus.SUCCESS
                                                    else NfcData.OzoneResultStatus.FAILED,
                        isDocumentSigned =
                            if (isDocSigned) NfcData.OzoneResultStatus.SUCCESS else NfcData.OzoneResultStatus.FAILED))
            }
            403 -> callback.onFailed(Error(-51, "Credentials not authorized for Ozone"))
            406 -> callback.onFailed(Error(-50, "Ozone returned invalid format"))
            else -> callback.onFailed(Error(-5, "Error using the network"))
        }
    }
}
