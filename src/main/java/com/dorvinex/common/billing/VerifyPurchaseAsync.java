/*
 * Runs a form POST off the main thread to check a purchase, then reports the outcome on the main
 * thread. The form carries the package name, product id, token and user id under keys taken from
 * BillingKeys, plus merchantid. Status 1 is set before the request, so every failure path reports
 * it.
 */
package com.dorvinex.common.billing;

import android.app.Activity;
import android.os.AsyncTask;

import com.dorvinex.chessapp.helper.UrlHelper;
import com.selmetec.billing.BillingKeys;
import com.selmetec.billing.StreamReader;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the backend ({base url}/{endpoint}) whether a purchase token is valid. execute() takes the
 * package name. The listener gets status 1 when the purchase is not valid or the request fails.
 */
public class VerifyPurchaseAsync extends AsyncTask<String, Void, VerifyPurchaseAsync.VerifyResult> {

    /**
     * status is copied from the server's JSON; 1 also stands for any failure.
     */
    public static class VerifyResult {
        public int status;
    }

    private final BillingResponseListener listener;
    private final String endpoint;
    private final String merchantId;
    private final String productId;
    private final String token;
    private final String userId;

    public VerifyPurchaseAsync(BillingResponseListener listener, String endpoint, String merchantId, String productId,
                               String token, Activity activity, String userId) {
        this.listener = listener;
        this.endpoint = endpoint;
        this.merchantId = merchantId;
        this.productId = productId;
        this.token = token;
        this.userId = userId;
    }

    @Override
    protected VerifyResult doInBackground(String... packageName) {
        VerifyResult result = new VerifyResult();
        // Any exception or non-200 reply below leaves this value in place.
        result.status = 1;
        try {
            // Each value is URL-encoded; a missing package name argument or a null field is sent
            // as an empty value.
            String form = new String(BillingKeys.pkgNameChars) + "=" + enc(packageName.length > 0 ? packageName[0] : null)
                    + "&" + new String(BillingKeys.productIdChars) + "=" + enc(productId)
                    + "&" + new String(BillingKeys.tokenChars) + "=" + enc(token)
                    + "&" + new String(BillingKeys.userIdChars) + "=" + enc(userId)
                    + "&merchantid=" + enc(merchantId);
            HttpURLConnection conn = (HttpURLConnection) new URL(UrlHelper.getBaseUrl() + "/" + endpoint).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
            // On a non-200 reply the body is not read and the status stays 1.
            if (conn.getResponseCode() == 200) {
                // If the reply has no "status" key, the status becomes 1.
                result.status = new JSONObject(StreamReader.readStream(conn.getInputStream())).optInt("status", 1);
            }
        } catch (Exception e) {
            // Errors are only printed; the listener still gets a result.
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(VerifyResult result) {
        // AsyncTask calls this on the main thread, so the listener may update the UI.
        listener.onVerifyResult(result);
    }

    /**
     * URLEncoder would throw on null, so null becomes an empty string.
     */
    private static String enc(String value) throws java.io.UnsupportedEncodingException {
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }
}
