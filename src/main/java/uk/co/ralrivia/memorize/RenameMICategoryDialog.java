package uk.co.ralrivia.memorize;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

/**
 * shows a dialog that allows the user to rename an existing memorize-item category.
 * 
 */
public class RenameMICategoryDialog extends DialogFragment {
    /** holds a reference to the new-name edittext so it can be obtained. */
    private EditText newNameEditText;
    /** holds a reference to the manager for shutting off the keyboard. */
    private InputMethodManager mgr;
    /** holds a reference to the MI category being renamed. */
    private MICategory miCategory;
    /** holds a reference to the context. */
    private Context context;

    /**
     * create a new instance of the dialog.
     * 
     * @param miCategory is the category to be renamed.
     * 
     * @return a new dialog.
     */
    static RenameMICategoryDialog newInstance(final MICategory miCategory) {
        // the category is passed through the arguments bundle rather than a field, so the
        // framework can rebuild the fragment from those arguments alone.
        RenameMICategoryDialog rmicd = new RenameMICategoryDialog();

        // Supply parameters as arguments, but only if an argument was passed in.
        Bundle args = null;

        // with a null category no bundle is set and getArguments() later returns null. Only the id
        // and the toString() summary are stored.
        if (miCategory != null) {
            args = new Bundle();
            args.putString("summary", miCategory.toString());
            args.putString("id", miCategory.getId());
        }

        rmicd.setArguments(args);

        return rmicd;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog ad;
        Bundle args;

        this.context = getContext();
        args = getArguments();

        // we need to save a reference to the activity so we can inflate the layout
        // holding the edit text
        final FragmentActivity activity = getActivity();

        if (args != null) {
            // rebuilds the category from the stored id and summary. A missing key falls back to an
            // empty string rather than null.
            this.miCategory = new MICategory(args.getString("id", ""), args.getString("summary", ""));
        }

        ad = new AlertDialog.Builder(activity, R.style.Dialog)
            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        String newName;

                        // the name is trimmed before comparing, so "Birds " against "Birds" counts
                        // as unchanged and rename is skipped.
                        newName = newNameEditText.getText().toString().trim();

                        if (miCategory != null && !newName.equals(miCategory.getName())) {
                            miCategory.rename(context, newName);
                        }
                    }
                })
            .setNegativeButton(getString(android.R.string.cancel), null)
            .create();

        // inflated with a null parent because the dialog has no view hierarchy yet; setView
        // attaches it.
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_rename_micategory, null);

        ad.setView(view);

        // the initial value is set through the edittext and the keyboard is shown manually
        newNameEditText = (EditText) view.findViewById(R.id.dialog_edittext_mi_category_name);

        // pre-fills the field with the current name so the user edits it rather than retyping it.
        // Without a category the field starts empty and OK renames nothing.
        if (this.miCategory != null) {
            this.newNameEditText.setText(this.miCategory.getName());
        }

        mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // the keyboard is forced open by hand. A forced keyboard stays up until it is hidden
        // explicitly, which is why both dismiss paths below hide it.
        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        // a transparent window background lets the inflated layout supply the dialog's visible
        // background.
        ad.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // getButton returns null until the dialog is shown, so the buttons can only be coloured in
        // onShow.
        ad.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);

                if (negativeButton != null && positiveButton != null) {
                    positiveButton.setTextColor(Utils.getColor(RenameMICategoryDialog.this.context, R.color.dialogButtonTextColor));
                    negativeButton.setTextColor(Utils.getColor(RenameMICategoryDialog.this.context, R.color.dialogButtonTextColor));
                }
            }
        });

        ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                RenameMICategoryDialog.this.mgr.hideSoftInputFromWindow(newNameEditText.getWindowToken(), 0);
            }
        });

        return ad;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        // hides the keyboard again here as well as in the dialog's own dismiss listener, so either
        // dismiss path closes it.
        mgr.hideSoftInputFromWindow(newNameEditText.getWindowToken(), 0);

        Activity activity = getActivity();

        // forwards the dismiss to a host activity that implements the listener, so it can refresh
        // its views. Other hosts are left alone.
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }
}
