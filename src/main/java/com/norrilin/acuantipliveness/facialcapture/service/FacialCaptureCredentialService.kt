/*
 * Asks the credentials endpoint in the background whether liveness is enabled for the stored
 * subscription, then tells the listener on the main thread. doInBackground posts a JSON body
 * holding the subscription, reads IsLivenessEnabled from a 200 reply and keeps the outcome in two
 * fields. onPostExecute reads those fields after the background step ends, so the AsyncTask phase
 * order carries the result. A non-200 code or any exception ends in onError.
 */
package com.norrilin.acuantipliveness.facialcapture.service

import android.os.AsyncTask

import com.norrilin.acuantcommon.helper.CredentialHelper
import com.norrilin.acuantcommon.model.Credential

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class FacialCaptureCredentialService(private val listener: FacialCaptureCredentialListener?) : AsyncTask<Any?, Void?, Void?>() {
    /**
     * Set only once a 200 reply has been parsed, and it alone decides between onDataReceived and
     * onError.
     */
    private var isSuccess = false
    private var isEnabled = false
    override fun doInBackground(vararg objects: Any?): Void? {
        var conn: HttpURLConnection? = null
        try {
            val credential = Credential.get()
            // The request always sends IsLivenessEnabled false, and only the value in the reply is
            // used.
            val payload = "{ \"SubscriptionId\": \"" + credential.subscription + "\",  \"IsLivenessEnabled\": false }"
            val url = String.format("%s/Credentials", credential.endpoints.frmEndpoint)
            conn = URL(url).openConnection() as HttpURLConnection
            conn.setRequestProperty("Authorization", CredentialHelper.getNorrilinAuthHeader(credential))
            conn.setRequestProperty("Cache-Control", "no-cache")
            conn.addRequestProperty("Cache-Control", "max-age=0")
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            conn.setRequestProperty("Accept", "application/json; charset=utf-8")
            conn.useCaches = false
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.readTimeout = 30000
            conn.connectTimeout = 30000
            setPayload(conn, payload)
            // Reading responseCode sends the request, so the body must already be written by
            // setPayload.
            val responseCode = conn.responseCode
            var responseData = conn.responseMessage
            if (responseCode == 200) {
                try {
                    val responseStream = conn.inputStream
                    responseData = responseStream.bufferedReader().readText()
                    val dataJObject = JSONObject(responseData)
                    // A missing or null key gives false but still counts as success, so a reply of
                    // {"IsLivenessEnabled": null} reaches onDataReceived(false).
                    isEnabled = if (dataJObject.has("IsLivenessEnabled") && !dataJObject.isNull("IsLivenessEnabled")) dataJObject.getBoolean("IsLivenessEnabled") else false
                    isSuccess = true
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    conn.disconnect()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            conn?.disconnect()
        }
        return null
    }

    private fun setPayload(conn: HttpURLConnection, payload: String) {
        val os = conn.outputStream
        val payloadBytes = payload.toByteArray(Charsets.UTF_8)
        os.write(payloadBytes, 0, payloadBytes.size)
        os.flush()
    }

    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        if (listener != null) {
            if (isSuccess) {
                listener.onDataReceived(isEnabled)
            } else {
                // The same code and text cover every failure, including a 200 reply whose body
                // fails to parse.
                listener.onError(-26, "Could not connect to endpoint")
            }
        }
    }
}
