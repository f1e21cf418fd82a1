/*
 * Sends a POST to the credential's ACAS endpoint with "/authorize" appended, on a background
 * thread, and stores the status code and response text in fields. Then, on the main thread,
 * onPostExecute parses that text into a SecureAuthorizations object. Parsing also writes the
 * results into the shared Credential.get().auth object. Finally the object and the code go to the
 * listener. The two fields carry state from doInBackground to onPostExecute, so this relies on the
 * AsyncTask ordering of those two calls.
 */
package com.norrilin.acuantcommon.initializer

import android.os.AsyncTask
import com.norrilin.acuantcommon.helper.CredentialHelper
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantcommon.type.ProcessingMode
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Formatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * This class asynchronously connects to ACAS to make sure that there is connection and the credentials are correct.
 */
class AcasInitializationWS(private val credential: Credential,
                           private val acasListener: AcasListener) : AsyncTask<Any, Any, Any>() {


    /**
     * Holds the body when the status is 200; otherwise it holds the status message or the
     * exception message.
     */
    private var responseText: String? = null
    /**
     * Stays -1 if an exception occurs before a status is read.
     */
    private var responseCode: Int = -1

    companion object {
        private const val OZONE_CONFIG = "admin.norrilin.net/ozone"
    }

    override fun doInBackground(vararg objects: Any): Any? {
        try {
            val acasUrlString =
                Formatter().format("%s/authorize", credential.endpoints.acasEndpoint).toString()

            val acasUrl = URL(acasUrlString)
            val acasConnection = acasUrl.openConnection() as HttpURLConnection
            try {
                acasConnection.requestMethod = "POST"
                acasConnection.doOutput = true
                acasConnection.setRequestProperty(
                    "Authorization",
                    CredentialHelper.getNorrilinAuthHeader(credential, true)
                )
                acasConnection.setRequestProperty("Accept", "application/json")
                acasConnection.addRequestProperty("Cache-Control", "no-cache")
                // addRequestProperty appends rather than replaces, so both Cache-Control values
                // are sent.
                acasConnection.addRequestProperty("Cache-Control", "max-age=0")
                acasConnection.useCaches = false
                val webservicesTimeout = 60000
                acasConnection.readTimeout = webservicesTimeout
                acasConnection.connectTimeout = webservicesTimeout

                val os = acasConnection.outputStream
                val jsonObject = JSONObject()
                // The body is {"sub":"@self","q":[OZONE_CONFIG]}, asking for that one
                // configuration key.
                jsonObject.put("sub", "@self")
                val jsonArray = JSONArray()
                jsonArray.put(OZONE_CONFIG)
                jsonObject.put("q", jsonArray)
                val json = jsonObject.toString()
                val dataBytes = json.toByteArray(Charsets.UTF_8)
                os.write(dataBytes, 0, dataBytes.size)
                os.flush()
                // Reading the response code completes the request after the body has been written.
                responseCode = acasConnection.responseCode
                responseText = acasConnection.responseMessage
                if (responseCode == 200) {
                    val reader = BufferedReader(InputStreamReader(acasConnection.inputStream))

                    val response = StringBuffer()
                    var output: String?
                    do {
                        output = reader.readLine()
                        output?.let { response.append(it) }
                    } while (output != null)
                    reader.close()
                    responseText = response.toString()
                }
            } finally {
                // Runs on both success and failure, so the connection is always released.
                acasConnection.disconnect()
            }

        } catch (e: Exception) {
            // Any failure here leaves the parser with non-JSON text, so it returns an unfilled
            // result.
            responseText = e.message
        }

        return null

    }

    private fun parseAcasText(acasText: String?, code: Int): SecureAuthorizations {


        val out = SecureAuthorizations()

        // A null or unparsable text returns the object before any Credential field is touched.
        if (acasText == null) {
            return out
        }

        val obj: JSONObject
        try {
            obj = JSONObject(acasText)
        } catch (e: Exception) {
            e.printStackTrace()
            return out
        }
        if (obj.has(OZONE_CONFIG)) {
            // Only the strings "true" or "t" enable NFC reading; any other value stores false.
            val ozoneConfig =
                obj.getString(OZONE_CONFIG) == "true" || obj.getString(OZONE_CONFIG) == "t"
            Credential.get().auth.isNfcReadingAllowed = ozoneConfig
            out.setOzoneAuth(ozoneConfig)
        }


        // This mode is set whenever the text parses as JSON, whatever the status code.
        Credential.get().auth.documentProcessingMode = ProcessingMode.Authentication
        out.setProcessingMode(ProcessingMode.Authentication)

        // Only status 200 sets these flags, and only to true.
        if (code == 200) {
            Credential.get().auth.isAccountStatus = true
            Credential.get().auth.isLicenseKeyActivated = true
            out.setBasicAuth(true)
        }
        return out

    }

    /**
     * Runs on the main thread, so the listener is called there.
     */
    override fun onPostExecute(o: Any?) {
        super.onPostExecute(o)

        //parse result
        val auths = parseAcasText(responseText, responseCode)

        //pass the results back to the listener
        acasListener.networkRequestCompleted(auths, responseCode)
    }

}
