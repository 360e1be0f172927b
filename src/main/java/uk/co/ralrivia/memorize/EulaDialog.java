/*
 * Shows a non-cancelable EULA dialog, with text from TextFileDialog.readRawText, unless
 * "eula_accepted" is already true in the settings preferences. Accept sets that flag and Decline
 * finishes the activity without storing anything, so the question comes back on each show until it
 * is accepted.
 */
package uk.co.ralrivia.memorize;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

/**
 * Shows the EULA on start until the user accepts it. Accepting is remembered in the "settings"
 * preferences; declining closes the activity.
 */
public class EulaDialog {

    private Activity activity;

    public EulaDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        final SharedPreferences settingsSP = Utils.getSettingsSP(activity);

        // The flag is checked on each call, so show can run on every start and only asks until the
        // flag is set.
        if (settingsSP.getBoolean("eula_accepted", false)) {
            return;
        }

        // With setCancelable(false), Back and outside taps don't close the dialog without an
        // answer.
        AlertDialog ad = new AlertDialog.Builder(activity, R.style.Dialog)
                .setTitle(R.string.eula)
                .setMessage(TextFileDialog.readRawText(activity, R.raw.eula))
                .setCancelable(false)
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        settingsSP.edit().putBoolean("eula_accepted", true).apply();
                    }
                })
                .setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .create();

        Utils.formatAlertDialog(activity, ad);
        ad.show();
    }
}
