/*
 * Represents a category of memorize items, stored in the "micategories" preferences under its id
 * as one "~"-separated string. The fields are the name, the item ids joined with "-", and an
 * optional memory pack name. readSummary parses that string and toString rebuilds it; save writes
 * it back. killSelf, rename and sort keep the item entries, the recall manager and the memory pack
 * entry consistent with the category.
 */
package uk.co.ralrivia.memorize;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MICategory {
    private String name;
    private String id;
    /**
     * Kept in stored order. sort rewrites the list by item name but does not save it.
     */
    private ArrayList<String> MIIds = new ArrayList<>();
    private String mempackName;

    MICategory() {
    }

    /**
     * The numeric id is kept as its decimal string. The list adapter parses it back with
     * Long.parseLong.
     */
    MICategory(Integer id, String name) {
        this.name = name;
        this.id = String.valueOf(id);
    }

    MICategory(String id, SharedPreferences MICategorySP) {
        this.id = id;
        readSummary(MICategorySP.getString(id, ""));
    }

    MICategory(String id, String summary) {
        this.id = id;
        readSummary(summary);
    }

    /**
     * Reads fields by position. "Words~3-7~pack" gives the name Words, the ids [3, 7] and the pack
     * name pack. "Words~" gives only the name, because split drops trailing empty strings, so
     * mempackName stays null. An empty summary sets the name to "".
     */
    private void readSummary(String summary) {
        String[] splitSummary = summary.split("~");

        for (int i = 0; i < splitSummary.length; i++) {
            switch (i) {
                case 0:
                    name = splitSummary[i];
                    break;
                case 1:
                    String[] splitIds = splitSummary[1].split("-");

                    // an empty ids field stands for no items, not one empty id.
                    for(int j = 0; j < splitIds.length; j++) {
                        if (!splitIds[j].equals("")) {
                            MIIds.add(splitIds[j]);
                        }
                    }

                    break;
                case 2:
                    mempackName = splitSummary[i];
                    break;
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getMempackIdName() {
        return mempackName;
    }

    public ArrayList<String> getMIIds() {
        return MIIds;
    }

    public void addMemorizeItem(MemorizeItem memorizeItem) {
        MIIds.add(memorizeItem.getId());
    }

    public void removeMIId(String MIId) {
        MIIds.remove(MIId);
    }

    public void setMempackIdName(String name) {
        mempackName = name;
    }

    @Override
    public String toString() {
        final String divider = "~";

        String[] attributes;

        // With no pack name only two fields are written, so readSummary leaves mempackName null
        // again when the category is reloaded.
        if (mempackName == null) {
            attributes = new String[]{
                    name,
                    Utils.join(MIIds, "-")
            };
        } else {
            attributes = new String[]{
                    name,
                    Utils.join(MIIds, "-"),
                    mempackName
            };
        }

        return Utils.join(attributes, divider);
    }

    public void save(SharedPreferences.Editor MICategorySPEditor) {
        // apply writes asynchronously; the in-memory preferences update at once.
        MICategorySPEditor.putString(id, toString()).apply();

    }

    public void killSelf(Context context,
                         SharedPreferences.Editor categorySPEditor,
                         SharedPreferences.Editor MISPEditor,
                         RecallManager recallManager) {

        long startTime = System.currentTimeMillis();
        categorySPEditor.remove(id);
        categorySPEditor.apply();

        // Remove Memorize Items from shared preferences

        ArrayList<String> deadMIIds = new ArrayList<>();

        // Item entries are only queued on the editor here. They are written by the apply call
        // after the recall manager has dropped those items.
        for(String id: MIIds) {
            deadMIIds.add(id);
            MISPEditor.remove(id);
        }

        recallManager.removeMultipleMIs(deadMIIds);

        if(mempackName != null) {
            // Also removes the category's memory pack entry, if it has one.
            Utils.getMemoryPackSP(context).edit().remove(mempackName).apply();
        }

        MISPEditor.apply();
        // Refreshes the notification once all items and recalls are gone.
        recallManager.updateNotification(RecallManager.EXTERNAL_USE);

        long endTime = System.currentTimeMillis();

        Log.v("TIME_TAKEN", (endTime - startTime) + "");
    }

    /**
     * Loads each item and orders the ids by String.compareTo on item names. That comparison is
     * case-sensitive, so "Apple" sorts before "apple" and "Zebra" before "apple".
     */
    public void sort(SharedPreferences MISP) {
        ArrayList<MemorizeItem> MIs = new ArrayList<>();

        for(String id: MIIds) {
            MIs.add(new MemorizeItem(id, MISP));
        }

        Collections.sort(MIs, new Comparator<MemorizeItem>() {
            @Override
            public int compare(MemorizeItem one, MemorizeItem other) {
                return one.getName().compareTo(other.getName());
            }
        });

        MIIds = new ArrayList<>(MIs.size());

        for(MemorizeItem MI: MIs) {
            MIIds.add(MI.getId());
        }
    }

    /**
     * Update each MemorizeItem with this category's new name.
     */
    public void rename(Context context, String newCategoryName) {
        SharedPreferences MISP = Utils.getMISP(context);
        SharedPreferences.Editor MISPEditor = MISP.edit();

        SharedPreferences MICategorySP = Utils.getMICategorySP(context);

        // Every item is loaded, given the new category name and saved through one shared editor.
        for(String id: MIIds) {
            MemorizeItem MI = new MemorizeItem(id, MISP);
            MI.setCategoryName(newCategoryName);
            MI.save(MISPEditor);
        }

        // The category's own record is saved only after all its items have been updated.
        this.name = newCategoryName;
        this.save(MICategorySP.edit());
    }

    @Override
    public boolean equals(Object obj) {
        MICategory temp = (MICategory) obj;

        // Two categories are equal when their id, name and ordered id list match; mempackName is
        // not compared.
        return temp.getId().equals(id) &&
                temp.getName().equals(name) &&
                temp.getMIIds().equals(MIIds);
    }
}
