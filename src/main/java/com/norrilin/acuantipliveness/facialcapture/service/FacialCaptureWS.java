/*
 * Fetches a liveness verdict in the background. doInBackground sends a GET to the credential's
 * liveness endpoint with the token, user id and subscription in the query. It parses IsLive and
 * Image from a 200 JSON reply into the result field. onPostExecute then reads that field to choose
 * the listener callback, and a non-200 status or any exception leaves it null, which is reported
 * as -23.
 */
package com.norrilin.acuantipliveness.facialcapture.service;

import android.os.AsyncTask;

import com.norrilin.acuantcommon.helper.CredentialHelper;
import com.norrilin.acuantcommon.model.Credential;
import com.norrilin.acuantipliveness.facialcapture.model.FacialCaptureResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class FacialCaptureWS extends AsyncTask {
    private String userId;
    private String token;
    private FacialCaptureLisenter listener;
    /**
     * Written by doInBackground and read by onPostExecute; it stays null unless a 200 reply was
     * parsed without error.
     */
    private FacialCaptureResult result = null;

    public FacialCaptureWS(String token, String userId, FacialCaptureLisenter listener) {
        this.token = token;
        this.userId = userId;
        this.listener = listener;
    }

    /**
     * Always returns null, so the outcome reaches onPostExecute through result instead of the
     * AsyncTask return value.
     */
    protected String doInBackground(Object[] params) {
        try {
            Credential credential = Credential.get();

            URL url = new URL(String.format("%s/Liveness?token=%s&userId=%s&subscriptionId=%s",
                    credential.endpoints.getFrmEndpoint(), token, userId, credential.subscription));

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            try {
                conn.setRequestProperty("Authorization", CredentialHelper.getNorrilinAuthHeader(credential));
                conn.setRequestProperty("Cache-Control", "no-cache");
                // addRequestProperty appends rather than replaces, so the request carries both
                // no-cache and max-age=0.
                conn.addRequestProperty("Cache-Control", "max-age=0");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json; charset=utf-8");
                // Each timeout is 30000 ms, or 30 seconds, for connecting and for reading.
                conn.setReadTimeout(30000);
                conn.setConnectTimeout(30000);
                conn.setUseCaches(false);

                // No request method is set, so this call sends the default GET and waits for the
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

                    boolean isLive = false;
                    // A missing or JSON-null IsLive counts as not live, and a missing Image leaves
                    // the empty string.
                    if (jsonObject.has("IsLive") && !jsonObject.isNull("IsLive")) {
                        isLive = jsonObject.getBoolean("IsLive");
                    }

                    String image = "";
                    if (jsonObject.has("Image") && !jsonObject.isNull("Image")) {
                        image = jsonObject.getString("Image");
                    }

                    result = new FacialCaptureResult(isLive, image);
                }
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            // Exceptions are only printed; result remains null, so onPostExecute reports -23.
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if (listener != null) {
            if (result !=null) {
                // A parsed result whose frame is the empty string is reported as error -22 instead
                // of being delivered.
                if(!result.getFrame().equals("")) {
                    listener.onDataReceived(result);
                } else {
                    listener.onError(-22, "Failed to capture during IProov");
                }
            } else {
                listener.onError(-23, "Failed to connect to IProov");
            }
        }
    }
}
