/*
 * Reads this app's own package record for its version, opens its store listing, and asks the
 * package manager whether another app is installed. Each helper is static and works from whatever
 * Context it is given.
 */
package com.dorvinex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * App version, the store page and the check for an installed engine app.
 */
public class CommonUtils {

    public static String getVersionName(Context context) {
        return packageInfo(context).versionName;
    }

    public static int getVersionCode(Context context) {
        return packageInfo(context).versionCode;
    }

    public static void openPlayStore(Context context) {
        // With no app to handle the market scheme, startActivity throws ActivityNotFoundException;
        // nothing here catches it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        // NEW_TASK is required when the context is not an Activity, such as an application
        // context.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** True if the engine app with this package name is installed. */
    public static boolean isEngineAvailable(Context context, String packageName) {
        try {
            // The lookup only tells whether the package exists; with flags 0 no extra details are
            // loaded, and a missing package throws.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void showEngineMissing(Activity activity) {
        // The dialog has only a title and an OK button whose null listener just dismisses it.
        new AlertDialog.Builder(activity).setTitle(R.string.install_analyze_this_title)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Shared by the two version getters.
     */
    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The running app's own package is always found, so this checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
