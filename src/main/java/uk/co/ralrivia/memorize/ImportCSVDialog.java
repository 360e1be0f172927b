/*
 * Asks for a category name and, on OK, imports rows from the bundled raw CSV resource as a new
 * category of memorize items. The OK handler reads the whole resource into a string, stores it and
 * the typed name in fields, sets the progress bar's maximum to the line count and starts
 * ImportCSVTask. The task builds the category and its items off the UI thread, saving each through
 * the preference editors set up in onCreateDialog, then shows a toast and returns to MainActivity.
 * onCreateDialog must therefore have run before the task starts.
 */
package uk.co.ralrivia.memorize;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImportCSVDialog extends DialogFragment {

    private Context context;
    private ProgressBar progressBar;
    private EditText categoryNameEditText;
    private InputMethodManager mgr;

    private RecallManager recallManager;

    private SharedPreferences MISP;
    private SharedPreferences.Editor MISPEditor;
    private SharedPreferences MICategorySP;
    private SharedPreferences.Editor MICategorySPEditor;

    /**
     * Set by the OK handler before the task starts, and read by the task and its closing toast.
     */
    private String csvText;
    private String categoryName;

    static ImportCSVDialog newInstance() {
        return new ImportCSVDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        context = getContext();

        App app = (App) getActivity().getApplication();
        recallManager = app.getRecallManager();

        MISP = Utils.getMISP(context);
        MICategorySP = Utils.getMICategorySP(context);

        MISPEditor = MISP.edit();
        MICategorySPEditor = MICategorySP.edit();

        Typeface font = Utils.getFont(context);

        AlertDialog ad = new AlertDialog.Builder(getActivity(), R.style.Dialog)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Open the file and convert it to a string. Then pass it to the asynctask
                        InputStream ins = getResources().openRawResource(R.raw.test);
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                        int size = 0;
                        byte[] buffer = new byte[1024];

                        try {
                            // read returns -1 at the end of the stream, ending the loop; each
                            // chunk of up to 1024 bytes is copied as it is read.
                            while ((size = ins.read(buffer, 0, 1024)) >= 0) {
                                outputStream.write(buffer, 0, size);
                            }
                            ins.close();
                        } catch (IOException e) {
                        }

                        // Decoded with the platform's default charset.
                        csvText = outputStream.toString();
                        categoryName = categoryNameEditText.getText().toString();

                        // Each element is one CSV row; a file ending in a newline gives no empty
                        // last element, since split drops trailing empty strings.
                        String[] lines = csvText.split("\n");

                        // Every line counts toward the maximum but only lines with two or more
                        // fields advance the bar, so skipped lines leave it short of full.
                        progressBar.setMax(lines.length);

                        ImportCSVTask task = new ImportCSVTask();
                        task.execute(lines);
                    }
                })
                .setNegativeButton("CANCEL", null)
                .create();

        MISP = context.getSharedPreferences("mis", Context.MODE_PRIVATE);
        MICategorySP = context.getSharedPreferences("micategories", Context.MODE_PRIVATE);

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_import_csv, null);
        ad.setView(view);


        mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        TextView nameText = (TextView) view.findViewById(R.id.import_csv_name_text);
        nameText.setTypeface(font);

        // Tapping anywhere on the dialog's view outside the field hides the soft keyboard.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mgr.hideSoftInputFromWindow(categoryNameEditText.getWindowToken(), 0);
            }
        });

        categoryNameEditText = (EditText) view.findViewById(R.id.import_csv_name_edit_text);
        categoryNameEditText.setTypeface(font);

        progressBar = (ProgressBar) view.findViewById(R.id.import_csv_progress_bar);

        Utils.formatAlertDialog(context, ad);

        return ad;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        // The keyboard is hidden on every dismissal, whichever button closed the dialog, before
        // the host activity is told.
        mgr.hideSoftInputFromWindow(categoryNameEditText.getWindowToken(), 0);
        final Activity activity = getActivity();
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

    private MICategory addNewCategory(String name) {
        MICategory newCategory = new MICategory(Integer.parseInt(Utils.getNewId(MICategorySP)), name);
        newCategory.save(MICategorySP.edit());
        return newCategory;
    }

    private class ImportCSVTask extends AsyncTask<String[], Void, Void> {

        @Override
        public Void doInBackground(String[]... params) {

            // The category id comes from the category preferences, while each item below takes its
            // own new id from the item preferences.
            MICategory newCategory = new MICategory(Utils.getNewId(MICategorySP), categoryName);

            for (String line : params[0]) {
                // No quoting is recognised, so a comma inside a field splits it. Field 0 is the
                // key and field 1 the value, and extra fields are ignored. A line with fewer than
                // two fields, such as a blank one, is skipped.
                String[] splitLine = line.split(",");
                if (splitLine.length < 2) {
                    continue;
                }
                MemorizeItem MI = new MemorizeItem(
                        splitLine[0],
                        splitLine[1],
                        Utils.getNewId(MISP),
                        newCategory.getId(),
                        newCategory.getName()
                );
                // Each item is written through the item editor and added to the category, which
                // itself is saved only after the loop ends.
                MI.save(MISPEditor);
                newCategory.addMemorizeItem(MI);
                // Called once per imported line; onProgressUpdate then advances the bar by one on
                // the UI thread.
                publishProgress();
            }

            newCategory.save(MICategorySPEditor);
            return null;
        }

        @Override
        protected void onProgressUpdate (Void... arg) {
            progressBar.incrementProgressBy(1);
        }

        @Override
        protected void onPostExecute(Void arg) {

            // Runs on the UI thread after all lines are processed.
            // The OK button has already dismissed the dialog, so the fragment is detached and the
            // activity it was shown on is used.
            Toast toast = Toast.makeText(context, context.getString(R.string.added_new_category, categoryName), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            Intent intent = new Intent(context, MainActivity.class);
            // CLEAR_TOP brings an existing MainActivity to the front and finishes any activities
            // above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            dismiss();
        }
    }

}
