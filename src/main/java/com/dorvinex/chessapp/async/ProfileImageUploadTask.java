/*
 * Uploads profile changes and returns the updated current player. The changes are an optional
 * photo plus name, age, country, mobile and date-of-birth values. uploadProfileImage sends the
 * photo as Base64 PNG text in the POST body and every other field as a query parameter. On HTTP
 * 200 it copies the sent values onto the stored current player. onPostExecute calls
 * onUploadSucceeded with that player. It calls onUploadFailed whenever null came back: nothing to
 * send, a non-200 code or an exception.
 */
package com.dorvinex.chessapp.async;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.dorvinex.chessapp.helper.UrlHelper;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class ProfileImageUploadTask extends AsyncTask<Void, Void, Player>{

    /**
     * Both callbacks are invoked from onPostExecute, on the main thread.
     */
    public interface ProfileUploadListener{
        void onUploadSucceeded(Player p);
        void onUploadFailed(Context context);
    }

    private Bitmap photo;
    private final Player player;
    private final String dob;
    private final String mobile;
    private final Context context;
    private ProfileUploadListener listener;

    public ProfileImageUploadTask(Bitmap photo, Player player, String dob,
                                  String mobile, Context context, ProfileUploadListener listener) {
        this.photo = photo;
        this.player = player;
        this.dob = dob;
        this.mobile = mobile;
        this.context = context;
        this.listener = listener;
    }

    private Player uploadProfileImage() throws IOException {

        String base64 = null;
        String fileName = null; //this gets set if the image is not null

        if (photo != null) {
            // Convert bitmap to byte array
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            photo.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] b = byteArrayOutputStream.toByteArray();
            base64 = com.google.api.client.util.Base64.encodeBase64String(b);
            Random generator = new Random();
            // The name comes from the player id, e.g. id "p42" gives "p42.png", so every upload
            // for one player uses the same file name.
            fileName = player.getPlayerId() + ".png";
        }

        // The request is skipped, and null returned, only when there is no photo and both user
        // name and display name are null. Age, country, mobile or dob alone do not trigger an
        // upload.
        if (fileName != null || player.getUserName() != null || player.getDisplayName() != null) {

            // If there is a change in name or image, upload it

            Uri.Builder builder = new Uri.Builder();
            // The scheme comes from the base URL and the host from getServerHost. The two path
            // segments give /api/imageupload, and Uri.Builder encodes each query value itself.
            builder.scheme(Uri.parse(UrlHelper.getBaseUrl()).getScheme())
                    .encodedAuthority(UrlHelper.getServerHost())
                    .appendPath("api")
                    .appendPath("imageupload");
            if (fileName != null)
                builder.appendQueryParameter("filename", fileName);
            if (player.getUserName() != null)
                builder.appendQueryParameter("username", player.getUserName());
            if (player.getDisplayName() != null)
                builder.appendQueryParameter("displayname", player.getDisplayName());
            if (player.getAge() != null)
                builder.appendQueryParameter("age", String.valueOf(player.getAge()));
            if (player.getCountry() != null)
                builder.appendQueryParameter("country", player.getCountry());
            if (mobile != null)
                builder.appendQueryParameter("mobile", mobile);
            if (dob != null)
                builder.appendQueryParameter("dob", dob);
            // playerid is appended on every request, after the optional fields.
            builder.appendQueryParameter("playerid", player.getPlayerId());

            String myURL = builder.build().toString();

            URL url = new URL(myURL);

            try {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setRequestProperty("User-Agent", "SOA/1.0.12");
                conn.setDoInput(true);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                OutputStream os = null;

                // Without a photo the POST has no body, and the changes travel only as query
                // parameters.
                if (base64 != null) {
                    // Base64 text is pure ASCII, so its byte count equals the number of bytes
                    // written through the UTF-8 writer.
                    conn.setRequestProperty("Content-Length", String.valueOf(base64.getBytes().length));

                    os = new BufferedOutputStream(conn.getOutputStream());
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(base64);
                    writer.flush();
                    // Closing the BufferedWriter also closes os and the connection's output stream
                    // underneath it.
                    writer.close();
                }

                // Sends the request and blocks for the status line.
                int code = conn.getResponseCode();
                if (code == 200) {
                    // Fields that were null on the input player keep their stored values on the
                    // returned object.
                    Player res = AppUtils.getCurrentPlayer(context);
                    if (photo != null) {
                        // Points at images/ under the base URL with the uploaded name, e.g. base +
                        // "images/p42.png".
                        res.setPhotoUrl(UrlHelper.getBaseUrl() + "images/" + fileName);
                    }
                    if (player.getDisplayName() != null) {
                        res.setDisplayName(player.getDisplayName());
                    }
                    if (player.getUserName() != null) {
                        res.setUserName(player.getUserName());
                    }

                    if (player.getAge() != null)
                        res.setAge(player.getAge());

                    if(player.getCountry() != null)
                        res.setCountry(player.getCountry());

                    if(mobile != null)
                        res.setMobile(mobile);

                    return res;

                } else {
                    // On a non-200 code the connection is released and control falls through to
                    // return null.
                    if (os != null) {
                        os.close();
                    }
                    conn.disconnect();
                }

            } catch (Exception e) {
                // ignored, the upload is reported as failed
            }
        }
        return null;
    }


    @Override
    protected Player doInBackground(Void... voids) {
        try {
            return uploadProfileImage();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Player updatedPlayer) {
        if(updatedPlayer != null){
            listener.onUploadSucceeded(updatedPlayer);
        }else{
            listener.onUploadFailed(context);
        }
    }
}
