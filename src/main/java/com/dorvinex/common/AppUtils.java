package com.dorvinex.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Helpers of the position editor.
 */
public class AppUtils {
    private static final Random random = new Random();

    /** The "I cannot see the pieces" setting. */
    public static boolean isCannotSeePiecesEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("cannotseepieces", false);
    }

    public static byte addFlag(byte flag, byte mask) {
        return (byte) (mask | flag);
    }

    /** From min to max, both included. */
    public static int randomInt(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    /** Saves the bitmap as a PNG in Pictures/<folder>; false if it cannot be written. */
    public static boolean saveBitmap(Context context, Bitmap bitmap, String folder) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "board_" + System.currentTimeMillis() + ".png"))) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.w("AppUtils", "saveBitmap", e);
            return false;
        }
    }
}
