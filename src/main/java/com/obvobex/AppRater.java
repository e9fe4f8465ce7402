/*
 * Counts app launches in private shared preferences and shows a rating dialog once enough launches
 * are recorded. app_launched must run on each launch; check_and_prompt_rating reads that count
 * together with a never-again flag. "Rate" and "No, thanks" both set the flag, while "Later"
 * leaves it unset, so the next check prompts again.
 */
package com.obvobex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRater {
    /**
     * Compared with "less than", so the third counted launch is the first one that can prompt.
     */
    private static final int LAUNCHES_UNTIL_PROMPT = 3;
    private static final String PREFS = "apprater";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String DONT_SHOW_AGAIN = "dontshowagain";

    public static void app_launched(Context context) {
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
        // apply updates the in-memory value at once and writes it to disk later, so a check made
        // right after sees the new count.
        prefs.edit().putLong(LAUNCH_COUNT, prefs.getLong(LAUNCH_COUNT, 0) + 1).apply();
    }

    public static void check_and_prompt_rating(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
        // For example, a count of 2 returns with no dialog; a count of 3, with the flag unset,
        // goes on to show the dialog.
        if (prefs.getBoolean(DONT_SHOW_AGAIN, false) || prefs.getLong(LAUNCH_COUNT, 0) < LAUNCHES_UNTIL_PROMPT) {
            return;
        }
        // Shared by "Rate" and "No, thanks" so both stop future prompts.
        final DialogInterface.OnClickListener neverAgain = (dialog, which) -> prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
        new AlertDialog.Builder(context)
                .setTitle("Rate " + Constant.app_name)
                .setMessage("If you enjoy using " + Constant.app_name + ", please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate", (dialog, which) -> {
                    // The flag is set before the store page opens, so returning to the app does
                    // not prompt again.
                    neverAgain.onClick(dialog, which);
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                })
                .setNeutralButton("Later", null)
                .setNegativeButton("No, thanks", neverAgain)
                .show();
    }
}
