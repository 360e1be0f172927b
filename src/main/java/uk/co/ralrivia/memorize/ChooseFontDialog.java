/*
 * Shows a dialog listing the selectable fonts and closes it once one is picked. FontAdapter saves
 * the tapped font to settings and then calls back into dismissDialog here, which tells the App the
 * font changed before dismissing. On dismissal the host activity is told too, if it listens for
 * dismissals.
 */
package uk.co.ralrivia.memorize;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

public class ChooseFontDialog extends DialogFragment implements FontAdapter.FontAdapterCallback {

    private Integer newLedColor;
    private Context context;

    static ChooseFontDialog newInstance(String font) {
        ChooseFontDialog f = new ChooseFontDialog();

        // Supply the font as an argument.
        Bundle args = new Bundle();
        args.putString("font", font);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context = getContext();
        // Created with no buttons, so the only way to make a choice is tapping a list row.
        AlertDialog ad = new AlertDialog.Builder(getActivity(), R.style.Dialog)
                .create();

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_choose_font, null);

        ListView listView = (ListView) view.findViewById(R.id.dialog_choose_font_listview);

        ArrayList<String> fonts = new ArrayList<>();
        // Rows appear in this order; FontAdapter only recognises rows reading exactly "Default" or
        // "Glacial Indifference", and any other name is drawn in the default typeface.
        fonts.add(getString(R.string.default_font));
        fonts.add(getString(R.string.glacial_indifference));

        FontAdapter adapter = new FontAdapter(context, fonts);
        adapter.setCallback(this);
        listView.setAdapter(adapter);

        ad.setView(view);
        // Clears the window background so only the inflated layout's own drawing shows.
        ad.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return ad;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        final Activity activity = getActivity();
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

    @Override
    public void dismissDialog() {
        // The adapter has already queued the new font in settings with apply() before calling
        // this, so the App is notified of the change and then the dialog closes.
        App app = (App) getActivity().getApplication();
        app.notifyFontChanged();

        dismiss();
    }
}
