/*
 * Lists font names, each row drawn in its own typeface, and saves the tapped one as the font
 * setting. Typefaces are loaded once in the constructor into a map keyed by display name, and
 * getView looks them up per row. After saving, the optional callback's dismissDialog is called so
 * the dialog holding the list can close.
 */
package uk.co.ralrivia.memorize;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class FontAdapter extends ArrayAdapter<String> {

    private Context context;
    /**
     * A null typeface in this map means the default typeface.
     */
    private HashMap<String, Typeface> fontMap = new HashMap<>();
    private FontAdapterCallback callback;


    public FontAdapter(Context context, ArrayList<String> fonts) {
        super(context, 0, fonts);

        this.context = context;

        // Put the different font resources in a map so they can be easily accessed by name in the getView method
        AssetManager assetMgr = context.getAssets();

        fontMap = new HashMap<>();
        for (String font : fonts) {
            // Only these two exact names are recognised; any other name gets no map entry, so its
            // lookup returns null and the row also uses the default typeface.
            switch (font) {
                case "Default":
                    fontMap.put(font, null);
                    break;
                case "Glacial Indifference":
                    fontMap.put(font, Typeface.createFromAsset(assetMgr, "fonts/glacial_indifference_regular.otf"));
                    break;
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, so the text, typeface and click listener are reset on every
        // call rather than only when a row is inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listitem_font, parent, false);
        }

        // Marked final so that it can be accessed in the onclick
        final TextView text = (TextView) convertView.findViewById(R.id.settings_listitem_font_example_text);

        // Set the font name and grab it so the typeface can be set.
        final String fontName = getItem(position);

        text.setText(fontName);
        text.setTypeface(fontMap.get(fontName));

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored lowercased and split on spaces, then passed to Utils.join with "_", so
                // "Glacial Indifference" is split into "glacial" and "indifference" before
                // joining.
                Utils.getSettingsSP(context).edit().putString("font", Utils.join(fontName.toLowerCase().split(" "),"_")).apply();
                // Without a callback the setting is still saved but nothing closes.
                if (FontAdapter.this.callback != null) {
                    FontAdapter.this.callback.dismissDialog();
                }
            }
        });


        return convertView;
    }

    public interface FontAdapterCallback {
        public void dismissDialog();
    }

    public void setCallback(FontAdapterCallback callback) {
        this.callback = callback;
    }
}
