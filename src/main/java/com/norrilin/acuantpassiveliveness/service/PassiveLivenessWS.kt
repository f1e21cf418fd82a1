/*
 * Sends a face image to a remote liveness endpoint on an AsyncTask and reports the parsed result
 * to a listener. doInBackground builds a JSON body with the JPEG-compressed, Base64-encoded image
 * and the subscription id, posts it, and stores the status code and body text in fields.
 * onPostExecute runs after that. It parses the stored text into a PassiveLivenessResult. For
 * non-200 outcomes it fills in error details when the body did not supply them, then hands the
 * result to the listener. The two fields are the only channel between the background step and the
 * callback step.
 */
package com.norrilin.acuantpassiveliveness.service

import android.graphics.Bitmap
import android.os.AsyncTask
import android.util.Base64
import com.norrilin.acuantcommon.helper.CredentialHelper
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantpassiveliveness.NorrilinPassiveLiveness
import com.norrilin.acuantpassiveliveness.model.PassiveLivenessData
import com.norrilin.acuantpassiveliveness.model.PassiveLivenessResult
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Used to connect to the passive liveness service
 */
internal class PassiveLivenessWS(private val passiveLivenessData: PassiveLivenessData, private val listener: PassiveLivenessListener) : AsyncTask<Any, Any, Any>() {


    /**
     * Response body text, or the exception message if the request failed; parsed in onPostExecute.
     */
    private var responseText: String? = null
    /**
     * HTTP status of the response, compared against 200 and 401 in onPostExecute.
     */
    private var responseCode: Int = -1

    /***
     * Background task that posts the face image to the liveness endpoint
     * @param objects parameters going in (unused)
     * @return always null; the response code and body are kept for onPostExecute
     * responseCode stays -1 if the request fails before a response is received
     */
    override fun doInBackground(vararg objects: Any): String? {
        try {
            val credential = Credential.get()

            // The path "/liveness" is appended to the credential's plEndpoint value to form the
            // request URL.
            val conn = URL(String.format("%s/liveness", credential.endpoints.plEndpoint)).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Authorization", CredentialHelper.getNorrilinAuthHeader(credential))
                conn.setRequestProperty("Cache-Control", "no-cache")
                // addRequestProperty appends rather than replaces, so the request carries both the
                // no-cache and max-age=0 Cache-Control values.
                conn.addRequestProperty("Cache-Control", "max-age=0")
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                conn.setRequestProperty("Accept", "application/json; charset=utf-8")
                conn.useCaches = false
                conn.readTimeout = WEBSERVICES_TIMEOUT
                conn.connectTimeout = WEBSERVICES_TIMEOUT
                val outputStream = conn.outputStream
                // Without a subscription no body is written and the POST goes out empty.
                if (credential.subscription != null) {
                    val settingJSONObject = JSONObject()
                    settingJSONObject.put("SubscriptionId", credential.subscription)
                    val data = ByteArrayOutputStream()
                    // JPEG at quality 80; NO_WRAP keeps the Base64 text on one line so it fits in
                    // a JSON string value.
                    passiveLivenessData.faceImage.compress(Bitmap.CompressFormat.JPEG, 80, data);
                    val encodedImage = Base64.encodeToString(data.toByteArray(), Base64.NO_WRAP)
                    val json = JSONObject()
                    json.put("Image", encodedImage)
                    json.put("Settings", settingJSONObject)
                    val out = json.toString().toByteArray()
                    outputStream.write(out, 0, out.size)
                    outputStream.flush()
                }
                responseCode = conn.responseCode
                responseText = conn.responseMessage
                responseText = if (responseCode == HttpURLConnection.HTTP_OK) {
                    conn.inputStream.bufferedReader().readText()
                } else {
                    // Non-200 bodies are read from errorStream, where the server may still return
                    // error details for the result parser.
                    conn.errorStream.bufferedReader().readText()
                }

            } finally {
                conn.disconnect()
            }

        } catch (e: Exception) {
            // The exception message replaces any body text, and responseCode stays -1 if no
            // response was received.
            responseText = e.message
        }

        return null
    }

    override fun onPostExecute(o: Any?) {
        super.onPostExecute(o)

        // A null text, such as from an exception without a message, becomes an empty string before
        // parsing.
        val responseText = responseText ?: ""

        val livenessResult = PassiveLivenessResult.initWithJsonString(responseText)
        if (responseCode == HttpURLConnection.HTTP_OK) {
            listener.passiveLivenessFinished(livenessResult)
        } else {
            if (responseCode == 401) {
                livenessResult.livenessAssessment = NorrilinPassiveLiveness.LivenessAssessment.Error
                livenessResult.errorCode = NorrilinPassiveLiveness.PassiveLivenessErrorCode.InternalError
                livenessResult.errorDesc = "Not authorized for Passive Liveness."
            } else if (livenessResult.errorCode == null || livenessResult.errorDesc == null) {
                livenessResult.livenessAssessment = NorrilinPassiveLiveness.LivenessAssessment.Error
                livenessResult.errorCode = NorrilinPassiveLiveness.PassiveLivenessErrorCode.InternalError
                livenessResult.errorDesc = "Server did not return 200_OK."
            }
            listener.passiveLivenessFinished(livenessResult)
        }

    }

    companion object {
        /**
         * Timeout in milliseconds (60 seconds), used for both connect and read.
         */
        private const val WEBSERVICES_TIMEOUT = 60000
    }
}
