/*
 * Lists memory packs in an expandable list, with category names as groups and each name's packs
 * from the constructor's map as children. A child row shows an add icon when the memory-pack
 * preferences hold no value or "-1" for the pack's id name, and a check icon otherwise. Tapping
 * the row, its name or its icon while the pack is not added switches the icon and hands the pack
 * to the callback set by setCallback. Tapping the icon of an added pack asks for confirmation and
 * then deactivates the pack. A shared loading flag ignores taps that arrive while an earlier one
 * is still being handled, such as while the removal dialog is open.
 */
package uk.co.ralrivia.memorize;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class MemoryPackExpandableListAdapter extends BaseExpandableListAdapter {
    /**
     * The map is held by reference, so its lists are the live child data, but group names are
     * captured only once in the constructor: keys added to the map later never become groups.
     * Every category in the list must still map to a non-null list, or getChildrenCount and
     * getChild throw.
     */
    private HashMap<String, ArrayList<MemoryPack>> memoryPackMap;
    /**
     * Group order, built from the map's keys; a group position is an index into this list.
     */
    private ArrayList<String> categories = new ArrayList<>();
    private Context context;
    private RecallManager recallManager;

    private MemoryPackCallback callback;
    private SharedPreferences mempackSP;
    private Resources res;
    private boolean activate;
    /**
     * True while a tap on a child row is being handled, and any click that finds it true does
     * nothing. Only the removal path leaves it set after the click returns, until the dialog ends.
     */
    private boolean loading;
    private boolean handledActivateDialog;
    private Typeface font;

    public MemoryPackExpandableListAdapter(
            Context context,
            HashMap<String, ArrayList<MemoryPack>> mempacks,
            RecallManager recallManager,
            Typeface font
    ) {
        this.context = context;
        res = context.getResources();
        this.recallManager = recallManager;
        memoryPackMap = mempacks;
        for (String category : mempacks.keySet()) {
            categories.add(category);
        }
        // Case-insensitive order, so "apple" comes before "Banana". Names that differ only in case
        // compare as 0 and keep their keySet order, because Collections.sort is stable.
        Collections.sort(categories, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareToIgnoreCase(o2);
            }
        });

        // Maps each pack's id name to a category id; a missing key or "-1" means the pack is not
        // added.
        mempackSP = Utils.getMemoryPackSP(context);
        this.font = font;
    }

    public void setCallback(MemoryPackCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns -1 when the name is not a group, and the match is exact and case-sensitive.
     */
    public int getPositionOf(String category) {
        return categories.indexOf(category);
    }

    @Override
    public int getGroupCount() {
        return categories.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return memoryPackMap.get(categories.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return categories.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return memoryPackMap.get(getGroup(groupPosition)).get(childPosition);
    }

    /**
     * Every group and child gets id 0, and hasStableIds returns false, so the list is told not to
     * treat ids as stable.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int pos, boolean isExpanded, View convertView, ViewGroup viewGroup) {
        final String category = (String) getGroup(pos);
        // A recycled row is reused when given, so the label and font are set on every call to
        // replace another category's text.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.elv_group_mempack_category, viewGroup, false);
        }
        TextView categoryNameText = (TextView) convertView.findViewById(R.id.mempack_elv_group_category_text);
        categoryNameText.setTypeface(font);
        categoryNameText.setText(category);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.listitem_memory_pack, viewGroup, false);
        }
        final TextView nameText = (TextView) convertView.findViewById(R.id.listitem_memory_pack_name);
        nameText.setTypeface(font);
        final MemoryPack memoryPack = (MemoryPack) getChild(groupPosition, childPosition);
        String memoryPackName = memoryPack.getName();
        final ImageButton addButton = (ImageButton) convertView.findViewById(R.id.listitem_memory_pack_add);
        addButton.setVisibility(View.VISIBLE);
        nameText.setText(memoryPack.getName());
        // The icon is recomputed from preferences on every bind, because a recycled row may still
        // show another pack's state. true selects the add icon.
        setAddRemoveImageButton(addButton, mempackSP.getString(memoryPack.getIdName(), "-1").equals("-1"));

        // Fresh listeners are attached on each bind so they capture this row's pack and views. The
        // row and name listeners only handle adding, and a tap on an already added pack just
        // clears loading.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loading) {
                    loading = true;
                    final boolean mempackState = mempackSP.getString(memoryPack.getIdName(), "-1").equals("-1");
                    if (mempackState) {
                        // mempackState is true on this path, so the check icon is shown before the
                        // callback runs. loading is cleared first, so only the removal dialog
                        // keeps taps blocked once the click returns.
                        setAddRemoveImageButton(addButton, !mempackState);
                        loading = false;
                        callback.addMemoryPack(
                                nameText,
                                addButton,
                                memoryPack,
                                mempackState
                        );
                    } else {
                        loading = false;
                    }
                }
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loading) {
                    loading = true;
                    // The stored value is also the category id that removeMemoryPack loads. "-1"
                    // means the pack has no category yet, so the tap adds it instead.
                    String categoryId = mempackSP.getString(memoryPack.getIdName(), "-1");
                    final boolean mempackState = categoryId.equals("-1");
                    if (mempackState) {
                        setAddRemoveImageButton(addButton, !mempackState);
                        loading = false;
                        callback.addMemoryPack(
                                nameText,
                                addButton,
                                memoryPack,
                                mempackState
                        );
                    } else {
                        // loading stays true here, and the dialog's buttons or its dismissal clear
                        // it.
                        removeMemoryPack(categoryId, memoryPack, addButton, mempackState);
                    }
                }
            }
        });

        nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v("mempackState_loading", loading + "");
                if (!loading) {
                    loading = true;
                    final boolean mempackState = mempackSP.getString(memoryPack.getIdName(), "-1").equals("-1");
                    if (mempackState) {
                        setAddRemoveImageButton(addButton, !mempackState);
                        loading = false;
                        callback.addMemoryPack(
                                nameText,
                                addButton,
                                memoryPack,
                                mempackState
                        );
                    } else {
                        loading = false;
                    }
                }
            }
        });

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Receives add requests with the row's views and pack. Every call made here passes
     * mempackState as true, meaning the pack was not added when tapped.
     */
    public interface MemoryPackCallback {
        void addMemoryPack(
                TextView nameText,
                final ImageButton addButton,
                final MemoryPack memoryPack,
                final boolean mempackState
        );
    }

    /**
     * true shows the add icon and false the check. From Lollipop on, the drawable is resolved
     * against the context's theme, and older versions use the unthemed overload.
     */
    private void setAddRemoveImageButton(ImageButton button, boolean state) {
        if (state) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                button.setImageDrawable(res.getDrawable(R.drawable.ic_add_white_24dp, context.getTheme()));
            } else {
                button.setImageDrawable(res.getDrawable(R.drawable.ic_add_white_24dp));
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                button.setImageDrawable(res.getDrawable(R.drawable.ic_check_white_24dp, context.getTheme()));
            } else {
                button.setImageDrawable(res.getDrawable(R.drawable.ic_check_white_24dp));
            }
        }
    }

    private void removeMemoryPack(
            String categoryId,
            final MemoryPack memoryPack,
            final ImageButton addButton,
            final boolean mempackState
    ) {
        // The category is loaded only to count its item ids for the confirmation message.
        SharedPreferences MICategorySP = Utils.getMICategorySP(context);

        final MICategory deadCategory = new MICategory(
                categoryId,
                MICategorySP
        );

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        String toastMsg;

                        // Runs only on Yes. mempackState is false on this path, so !mempackState
                        // puts the add icon back.
                        memoryPack.deactivate(context, recallManager);

                        setAddRemoveImageButton(addButton, !mempackState);

                        toastMsg = res.getString(R.string.remove_memory_pack_toast, memoryPack.getName());

                        Toast toast = Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT);
                        // Centres the toast, shifted 1 px horizontally and 16 px vertically.
                        toast.setGravity(Gravity.CENTER, 1, 16);
                        toast.show();

                        loading = false;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        loading = false;
                        break;
                }
            }
        };

        AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.Dialog)
                .setMessage(context.getString(R.string.delete_mi_category_message, deadCategory.getMIIds().size()))
                .setPositiveButton(context.getString(R.string.yes), dialogClickListener)
                .setNegativeButton(context.getString(R.string.no), dialogClickListener)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        loading = false;
                    }
                })
                .create();

        Utils.formatAlertDialog(context, alertDialog);

        alertDialog.show();
    }
}
