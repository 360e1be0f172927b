/*
 * Adapts a list of MICategory objects for a spinner, using one layout for the closed view and for
 * the dropdown rows. Both paths let ArrayAdapter build or reuse the row, then overwrite its text
 * with the category name through showName.
 */
package uk.co.ralrivia.memorize;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Spinner adapter that shows each category's name. MICategory.toString is its stored summary, so
 * the rows set the name themselves.
 */
public class MICategoryAdapter extends ArrayAdapter<MICategory> {

    public MICategoryAdapter(Context context, ArrayList<MICategory> categories) {
        super(context, R.layout.spinner_dropdown_item, categories);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return showName(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return showName(super.getDropDownView(position, convertView, parent), position);
    }

    /**
     * The cast needs the root of spinner_dropdown_item to be a TextView.
     */
    private View showName(View view, int position) {
        ((TextView) view).setText(getItem(position).getName());
        return view;
    }
}
