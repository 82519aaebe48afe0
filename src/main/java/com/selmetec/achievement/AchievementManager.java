/*
 * Turns each object of a JSON array into an AchievementDialog. showAchievements copies the
 * object's title and description into the dialog's arguments bundle, and the dialog reads them
 * back when it builds its alert.
 */
package com.selmetec.achievement;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the achievements a push message or board broadcast carries, one dialog each with the
 * achievement's "title" and "description".
 */
public class AchievementManager {

    public void showAchievements(FragmentManager fragmentManager, JSONArray achievements, Activity activity) {
        for (int i = 0; i < achievements.length(); i++) {
            JSONObject achievement = achievements.optJSONObject(i);
            // Entries that are not JSON objects are skipped, and optString does not throw on a
            // missing key.
            if (achievement == null) {
                continue;
            }
            AchievementDialog dialog = new AchievementDialog();
            Bundle args = new Bundle();
            args.putString("title", achievement.optString("title"));
            args.putString("description", achievement.optString("description"));
            dialog.setArguments(args);
            // The tag includes the array index so each dialog gets its own tag; all dialogs are
            // requested at once, in array order.
            dialog.show(fragmentManager, "achievement" + i);
        }
    }

    public static class AchievementDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The text is read from the arguments rather than from fields, so it survives the
            // fragment being re-created; OK only dismisses.
            return new AlertDialog.Builder(requireContext())
                    .setTitle(requireArguments().getString("title"))
                    .setMessage(requireArguments().getString("description"))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
    }
}
