/*
 * Uploads a 4x4 red bitmap through ProfileImageUploadTask against StandInServer and checks the
 * returned Player. Its photo URL must be the server's images path named after the player id, its
 * display name must be kept, and the bytes served at that URL must match a PNG encoding of the
 * same bitmap.
 */
package com.dorvinex.chessapp.async;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.dorvinex.chessapp.helper.UrlHelper;
import com.dorvinex.chessapp.util.AppUtils;
import com.dorvinex.chessmoves.model.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ProfileImageUploadTaskTest {

    @Test
    public void uploadsThePhotoAndHandsBackItsUrl() throws Exception {
        StandInServer server = StandInServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // The stored current player has the same id, u1, as the player handed to the task.
        AppUtils.setPlayer(context, new Player().setPlayerId("u1"));
        Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encoded here as PNG at quality 100 to give the reference that the last assertion
        // compares byte for byte with the downloaded bytes.
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);

        Player updated = new ProfileImageUploadTask(photo, new Player().setPlayerId("u1").setDisplayName("Ann"),
                null, null, context, null).doInBackground();

        assertEquals(server.baseUrl() + "images/u1.png", updated.getPhotoUrl());
        assertEquals("Ann", updated.getDisplayName());
        assertArrayEquals(png.toByteArray(), UrlHelper.readBytes(UrlHelper.openUrlStream(updated.getPhotoUrl())));
    }
}
