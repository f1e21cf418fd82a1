/*
 * doInBackground makes one GET request and keeps only its status in responseCode. onPostExecute
 * turns that code into an Error, or null, through getCredentialCheckError. The listener must be
 * set before the task finishes, or the result goes unheard.
 */
package com.norrilin.acuantimagepreparation.service

import android.os.AsyncTask
import com.norrilin.acuantcommon.helper.CredentialHelper
import com.norrilin.acuantcommon.model.Credential
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Checks the credentials against the id service off the main thread and reports null on 200,
 * else the error, to the listener on the main thread.
 */
class ConnectInitializationWS(
    private val username: String?,
    private val password: String?,
    private val subscription: String?,
    private val idEndpoint: String?
) : AsyncTask<Any, Any, Any>() {

    private var listener: NetworkListener? = null
    /**
     * Stays -1 when anything throws, such as a null or malformed idEndpoint or a failed
     * connection, which getCredentialCheckError reports as -5.
     */
    private var responseCode: Int = -1

    fun setListener(listener: NetworkListener) {
        this.listener = listener
    }

    override fun doInBackground(vararg objects: Any): Any? {
        try {
            // Built only to make the header. The subscription travels in the query instead, so the
            // header leaves it out; a null subscription is sent as an empty value.
            val account = Credential(username, password, subscription, null)
            val url = URL(String.format("%s/subscription?subscriptionId=%s", idEndpoint,
                URLEncoder.encode(subscription ?: "", "UTF-8")))
            val conn = url.openConnection() as HttpURLConnection
            try {
                conn.setRequestProperty("Authorization", CredentialHelper.getNorrilinAuthHeader(account))
                conn.setRequestProperty("Accept", "application/json")
                conn.useCaches = false
                conn.readTimeout = 60000
                conn.connectTimeout = 60000
                // Reading the status sends the request and waits within the 60-second timeouts set
                // above.
                responseCode = conn.responseCode
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    override fun onPostExecute(o: Any?) {
        super.onPostExecute(o)
        listener?.onFinished(CredentialHelper.getCredentialCheckError(responseCode))
    }
}
