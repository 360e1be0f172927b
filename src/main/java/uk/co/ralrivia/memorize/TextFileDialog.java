/*
 * Builds an OK-only dialog whose message is the whole text of a raw resource; the dialog is
 * created in the constructor and only shown by show, and readRawText is also used by EulaDialog.
 */
package uk.co.ralrivia.memorize;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows a raw text file, such as the EULA or the privacy policy, in a dialog.
 */
public class TextFileDialog {

    private AlertDialog ad;

    public TextFileDialog(Context context, int rawId) {
        ad = new AlertDialog.Builder(context, R.style.Dialog)
                .setMessage(readRawText(context, rawId))
                .setPositiveButton(R.string.ok, null)
                .create();

        Utils.formatAlertDialog(context, ad);
    }

    public void show() {
        ad.show();
    }

    /**
     * Reads the whole raw resource as UTF-8 text.
     */
    public static String readRawText(Context context, int rawId) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        try {
            InputStream ins = context.getResources().openRawResource(rawId);
            byte[] buffer = new byte[1024];
            int size;
            // read returns -1 at the end of the stream, so the loop copies chunks of up to 1024
            // bytes until then; decoding once at the end keeps a UTF-8 character that is split
            // across two chunks intact.
            while ((size = ins.read(buffer)) >= 0) {
                outputStream.write(buffer, 0, size);
            }
            ins.close();

            return outputStream.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}
