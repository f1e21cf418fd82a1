/*
 * Obtains liveness session details in the background. doInBackground POSTs an empty JSON object to
 * the credential's liveness endpoint, with the subscription id in the query. It reads Token,
 * UserId and ApiEndpoint from a 200 JSON reply into the result field, which onPostExecute reports
 * to the listener. A non-200 status or any exception leaves result null and is reported as -23,
 * while a reply lacking any of the three values is reported as -25.
 */
package com.norrilin.acuantipliveness.facialcapture.service;

import android.os.AsyncTask;

import com.norrilin.acuantcommon.helper.CredentialHelper;
import com.norrilin.acuantcommon.model.Credential;
import com.norrilin.acuantipliveness.facialcapture.model.FacialSetupResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class FacialSetupWS extends AsyncTask {
    private FacialSetupLisenter listener;
    /**
     * Set only after a 200 reply parses without error; onPostExecute reads it after doInBackground
     * ends.
     */
    private FacialSetupResult result = null;

    public FacialSetupWS(FacialSetupLisenter listener) {
        this.listener = listener;
    }

    protected String doInBackground(Object[] params) {
        // Nothing is added to this object, so the request body is just "{}".
        JSONObject postdata = new JSONObject();

        try {
            Credential credential = Credential.get();

            URL url = new URL(String.format("%s/Liveness?subscriptionId=%s",
                    credential.endpoints.getFrmEndpoint(), credential.subscription));

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            try {
                conn.setRequestProperty("Authorization", CredentialHelper.getNorrilinAuthHeader(credential));
                // The method and doOutput must be set before getOutputStream below opens the
                // connection, after which they can no longer change.
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.addRequestProperty("Cache-Control", "max-age=0");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json; charset=utf-8");
                // Each timeout is 30000 ms, or 30 seconds, for connecting and for reading.
                conn.setReadTimeout(30000);
                conn.setConnectTimeout(30000);
                conn.setUseCaches(false);

                OutputStream os = conn.getOutputStream();
                byte[] outputInBytes = postdata.toString().getBytes();
                os.write(outputInBytes, 0, outputInBytes.length);
                os.flush();

                // getResponseCode completes the request after the body is written and returns the
                // status.
                int responseCode = conn.getResponseCode();
                String responseText = conn.getResponseMessage();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String output;
                    StringBuffer response = new StringBuffer();
                    while ((output = reader.readLine()) != null) {
                        response.append(output);
                    }
                    reader.close();
                    responseText = response.toString();


                    JSONObject jsonObject = new JSONObject(responseText);

                    // Each value defaults to the empty string when the key is absent or JSON null,
                    // and onPostExecute treats that as missing.
                    String token = "";
                    if (jsonObject.has("Token") && !jsonObject.isNull("Token")) {
                        token = jsonObject.getString("Token");
                    }

                    String userId = "";
                    if (jsonObject.has("UserId") && !jsonObject.isNull("UserId")) {
                        userId = jsonObject.getString("UserId");
                    }

                    String apiEndpoint = "";
                    if (jsonObject.has("ApiEndpoint") && !jsonObject.isNull("ApiEndpoint")) {
                        apiEndpoint = jsonObject.getString("ApiEndpoint");
                    }

                    // The last argument is always false on this path.
                    result = new FacialSetupResult(token, userId, apiEndpoint, false);
                }
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            // Exceptions are only printed; result stays null, so onPostExecute reports -23.
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if (listener != null) {
            if (result !=null) {
                // All three values must be non-empty. For example, a reply with Token and UserId
                // but no ApiEndpoint gives error -25.
                if (!result.getApiEndpoint().equals("") && !result.getUserId().equals("") && !result.getToken().equals("")) {
                    listener.onDataReceived(result);
                } else {
                    listener.onError(-25, "Failed to set up IProov");
                }
            } else {
                listener.onError(-23, "Failed to connect to IProov");
            }
        }
    }
}
