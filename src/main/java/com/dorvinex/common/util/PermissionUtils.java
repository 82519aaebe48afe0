/*
 * Checks and requests two fixed permission groups: storage, requested through an activity, and
 * camera with microphone, requested through a fragment. Both checks share filterUngranted, so a
 * group counts as held only when each of its permissions is granted.
 */
package com.dorvinex.common.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions: storage for saved images, camera and microphone for video calls.
 */
public class PermissionUtils {
    private static final String[] CALL = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** The permissions of the list not granted yet. */
    public static String[] filterUngranted(Context context, String... permissions) {
        // Keeps the order of the input; an empty input gives an empty array, which the callers
        // read as granted.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        return missing.toArray(new String[0]);
    }

    public static boolean hasPermission(Context context) {
        return filterUngranted(context, STORAGE).length == 0;
    }

    public static void requestPermission(AppCompatActivity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, STORAGE, requestCode);
    }

    public static boolean hasCallPermissions(Context context) {
        return filterUngranted(context, CALL).length == 0;
    }

    /**
     * Requested through the fragment, so the result arrives in that fragment's
     * onRequestPermissionsResult with this request code.
     */
    public static void requestCallPermissions(Fragment fragment, int requestCode) {
        fragment.requestPermissions(CALL, requestCode);
    }
}
