/*
 * Supplies an expandable list with categories as groups and their memorize items as children,
 * taken from a map passed in at construction. The map's keys are copied into a list sorted by
 * Utils.sortCategories. Group and child positions refer to that list, and each category's items
 * are found by looking it up in the map. Group rows show the category name and a progress bar
 * counting the items that have at least one recall. Child rows show the name (hidden for image
 * items), the value and a pause switch; tapping a child opens MIActivity for that item.
 */
package uk.co.ralrivia.memorize;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MIExpandableListAdapter extends BaseExpandableListAdapter {
    private Context context;

    private HashMap<MICategory, ArrayList<MemorizeItem>> MIMap;
    private MemorizeItemExpandableAdapterCallback callback;
    private ArrayList<MICategory> categories;
    private ArrayList<String> categoryIds;
    private RecallManager recallManager;
    private Typeface font;
    private Typeface italicFont;
    /**
     * Two shared layout rule sets for the value view. Text items place the value below the name.
     * Image items have no visible name, so their value has no BELOW rule. Both keep the value left
     * of the pause switch.
     */
    private RelativeLayout.LayoutParams textValueLayoutParams;
    private RelativeLayout.LayoutParams imageValueLayoutParams;

    public int getPositionOf(MICategory miCategory) {
        // Matches using MICategory.equals, which compares id, name and item ids. A category that
        // is not in the list gives -1.
        return categories.indexOf(miCategory);
    }

    public interface MemorizeItemExpandableAdapterCallback {

    }

    public MIExpandableListAdapter(Context context,
                                   HashMap<MICategory, ArrayList<MemorizeItem>> MIMap,
                                   RecallManager recallManager,
                                   Typeface font) {
        categories = new ArrayList<>();
        categoryIds = new ArrayList<>();

        this.context = context;
        this.recallManager = recallManager;
        this.MIMap = MIMap;

        AssetManager assetMgr = context.getAssets();
        this.font = font;
        this.italicFont = Utils.getItalicFont(context, assetMgr);

        // Convert keys to ArrayList and sort
        for (MICategory category : MIMap.keySet()) {
            // The key order of a HashMap is not defined, so the copied list is sorted next to give
            // the groups a fixed order.
            categories.add(category);
        }

        Utils.sortCategories(categories);

        textValueLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        textValueLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textValueLayoutParams.addRule(RelativeLayout.BELOW, R.id.memorizeItemName);
        textValueLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.memorizeItemPaused);

        imageValueLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        imageValueLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        imageValueLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.memorizeItemPaused);
    }

    @Override
    public int getGroupCount() {
        return categories.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each category is looked up in the map by the object taken from the sorted list.
        return MIMap.get(categories.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return categories.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return MIMap.get(getGroup(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Category ids are numeric strings. A non-numeric id makes Long.parseLong throw a
        // NumberFormatException.
        return Long.parseLong(categories.get(groupPosition).getId());
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return Long.parseLong(MIMap.get(categories.get(groupPosition)).get(childPosition).getId());
    }

    @Override
    public boolean hasStableIds() {
        // False, so the list does not rely on these ids staying tied to the same rows across data
        // changes.
        return false;
    }

    /**
     * Get the View for each group.
     * @return The View for group at index groupPosition
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        MICategory category = (MICategory) this.getGroup(groupPosition);
        // Inflates a new row only when no recycled row is offered.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.elv_group_micategory,
                    parent, false);
        }

        ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.elv_group_progress_bar);
        TextView progressText = (TextView) convertView.findViewById(R.id.elv_group_progress_text);
        progressText.setTypeface(font);

        ArrayList<MemorizeItem> MIs = MIMap.get(category);
        int numMIs = MIs.size();
        // The maximum is the item count, and progress counts items with at least one recall id.
        // For example, four items of which one has been recalled show "1 / 4".
        progressBar.setMax(numMIs);
        progressBar.setProgress(0);

        int progress = 0;

        for(MemorizeItem MI: MIs) {
            if(MI.getRecallIds().size() > 0) {
                progress++;
            }
        }

        progressBar.setProgress(progress);
        // Uses the default locale so the digits follow the user's number format.
        progressText.setText(String.format(Locale.getDefault(), "%d / %d", progress, numMIs));

        TextView tv = (TextView) convertView.findViewById(R.id.memorizeItemCategoryName);
        tv.setTypeface(font);
        tv.setText(category.getName());
        return convertView;
    }

    /**
     * Get the View for each item in each group
     * @return The View for the item in the group at index childPosition
     */
    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        final MemorizeItem MI = (MemorizeItem) getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.elv_child_mi,
                    parent, false);
        }

        // Get MemorizeItem name and value TextViews
        final TextView memorizeItemNameTextView = (TextView) convertView.findViewById(R.id.memorizeItemName);
        final TextView memorizeItemValueTextView = (TextView) convertView.findViewById(R.id.memorizeItemValue);

        // Image items have no visible name
        if (MI.getType() == Utils.MI_TYPE_IMAGE) {
            memorizeItemNameTextView.setVisibility(View.GONE);
            // Image items use the value rules with no BELOW rule, since the name view is gone.
            memorizeItemValueTextView.setLayoutParams(imageValueLayoutParams);
        } else {
            // Reset explicitly because a recycled row may come from an image item where the name
            // was hidden.
            memorizeItemNameTextView.setVisibility(View.VISIBLE);
            memorizeItemNameTextView.setTypeface(font);
            memorizeItemNameTextView.setText(MI.getName());
            memorizeItemValueTextView.setLayoutParams(textValueLayoutParams);
        }

        // Set MemorizeItem value TextView font
        memorizeItemValueTextView.setTypeface(italicFont);

        // Set the MemorizeItem enable/disable button on/off
        final Switch MIPausedButton = (Switch) convertView.findViewById(R.id.memorizeItemPaused);
        // The checked state is set before this row's listener is attached. changeState runs only
        // if the switch is shown on screen when its state changes.
        MIPausedButton.setChecked(!MI.isPaused());
        MIPausedButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (MIPausedButton.isShown()) {
                    MI.changeState(context, recallManager);
                }
            }
        });

        memorizeItemValueTextView.setText(MI.getValue());

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show quick view with MemorizeItem
                Intent intent = new Intent(context, MIActivity.class);
                intent.putExtra("id", MI.getId());
                // Starting an activity from a context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returns false, so the long click is not consumed and other long-click handling
                // can still run.
                return false;
            }
        });

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void setCallback(MemorizeItemExpandableAdapterCallback callback) {
        this.callback = callback;
    }
}
