/*
 * Offers a single-choice list of LED colours with the current one ticked, saves the tapped colour
 * under "notificationledcolor" and closes. newInstance puts the current colour into the fragment
 * arguments, onCreateDialog reads it back to pick the ticked row, and the click listener stores
 * COLORS[which] before calling dismiss, which reaches onDismiss and is passed on to the host
 * activity.
 */
package uk.co.ralrivia.memorize;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Lists the notification LED colours. Tapping one stores it as "notificationledcolor" in the
 * settings and closes the dialog, whose dismissal is passed on to the activity.
 */
public class ChooseColorDialog extends DialogFragment {

    /**
     * COLORS and NAMES are parallel: NAMES[i] labels COLORS[i], so both must keep the same length
     * and order, because the tapped list position indexes COLORS directly.
     */
    private static final int[] COLORS = {Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW, Color.MAGENTA, Color.WHITE};
    private static final int[] NAMES = {R.string.red, R.string.blue, R.string.green, R.string.yellow, R.string.pink, R.string.white};

    /**
     * Keeping the colour in the arguments rather than in a field means it is still there when the
     * fragment is recreated.
     */
    static ChooseColorDialog newInstance(int color) {
        ChooseColorDialog f = new ChooseColorDialog();

        Bundle args = new Bundle();
        args.putInt("color", color);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int color = getArguments().getInt("color");
        String[] names = new String[NAMES.length];
        // Stays -1 when the stored colour is not in COLORS, for instance Color.CYAN, and then no
        // row starts ticked.
        int checked = -1;

        for (int i = 0; i < NAMES.length; i++) {
            names[i] = getString(NAMES[i]);
            if (COLORS[i] == color) {
                checked = i;
            }
        }

        return new AlertDialog.Builder(getActivity(), R.style.Dialog)
                .setTitle(R.string.notification_led_color)
                .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // apply updates the in-memory preferences at once, so the host already
                        // reads the new colour when the dismissal reaches it.
                        Utils.getSettingsSP(getContext()).edit().putInt("notificationledcolor", COLORS[which]).apply();
                        dismiss();
                    }
                })
                .create();
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        final Activity activity = getActivity();
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }
}
