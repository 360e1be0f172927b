/*
 * Binds AboutItem rows into the about list. Each row is inflated or reused, given the shared
 * typeface and filled with the item's name and value. A row flagged as EULA or privacy policy also
 * gets a click listener that opens a TextFileDialog on the matching raw text resource.
 */
package uk.co.ralrivia.memorize;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AboutAdapter extends ArrayAdapter<AboutItem> {

    private Context context;
    private Typeface font;

    public AboutAdapter(Context context, ArrayList<AboutItem> items, Typeface font) {
        // The layout resource is 0 because getView inflates listitem_about itself rather than
        // relying on ArrayAdapter's default view creation.
        super(context, 0 , items);
        this.context = context;
        this.font = font;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View view = convertView;
        // A recycled row is reused as it is; only a null convertView is inflated, with
        // attachToRoot false so that the ListView adds the row itself.
        if(view == null){
            view = LayoutInflater.from(context).inflate(R.layout.listitem_about, parent, false);
        }
        TextView name = (TextView) view.findViewById(R.id.about_item);
        TextView value = (TextView) view.findViewById(R.id.about_value);

        name.setTypeface(font);
        value.setTypeface(font);

        AboutItem item = getItem(position);
        name.setText(item.getName());
        value.setText(item.getValue());

        // Flags are compared by value. An item created without a flag holds 0, which matches
        // neither, so tapping its row opens nothing.
        if(item.getFlag() == AboutItem.FLAG_EULA){
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is built on the adapter's context, which is the activity that
                    // AboutActivity passes in.
                    TextFileDialog eula = new TextFileDialog(AboutAdapter.this.context, R.raw.eula);
                    eula.show();
                }
            });
        }
        else if(item.getFlag() == AboutItem.FLAG_PRIVACY_POLICY){
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextFileDialog pp = new TextFileDialog(AboutAdapter.this.context, R.raw.privacy_policy);
                    pp.show();
                }
            });
        }

        return view;
    }
}
