/*
 * Builds an in-memory list of MemorizeItems from a MemoryPack under a fresh category id. The
 * constructor takes a new id from the category preferences, records it in the memory pack
 * preferences under the pack's name, and names the category after the pack. Only string and
 * decimal packs are turned into items; any other type leaves the list empty.
 */
package uk.co.ralrivia.memorize;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;

public class FakeMICategory extends MICategory {

    private String id;
    private String mempackName;
    private String name;
    private ArrayList<MemorizeItem> MIs = new ArrayList<>();


    FakeMICategory() {

    }

    FakeMICategory(Context context, MemoryPack memoryPack) {


        SharedPreferences MICategorySP = Utils.getMICategorySP(context);
        SharedPreferences.Editor MICategorySPEditor = MICategorySP.edit();

        SharedPreferences MISP = Utils.getMISP(context);
        SharedPreferences.Editor MISPEditor = MISP.edit();

        SharedPreferences memPackSP = Utils.getMemoryPackSP(context);
        SharedPreferences.Editor mempackSPEditor = memPackSP.edit();


        String newCategoryId = Utils.getNewId(MICategorySP);
        // Saved with apply(), so the write is queued asynchronously while construction carries on.
        mempackSPEditor.putString(memoryPack.getName(), newCategoryId).apply();
        id = newCategoryId;
        mempackName = memoryPack.getName();
        name = mempackName;

        ArrayList<String> keys = memoryPack.getKeys();
        ArrayList<String> valuesWithAlternates = memoryPack.getValues();
        int sensitivity = memoryPack.getSensitivity();

        if (memoryPack.getType() == Utils.MI_TYPE_STRING || memoryPack.getType() == Utils.MI_TYPE_DECIMAL) {
            try {
                // try wrapped in to log errors
                int i = 0;
                String key = null;
                String[] value = null;
                MemorizeItem MI = null;
                for (String keyInMempack : keys) {

                    // i walks the values in step with the keys, so values must have at least as
                    // many entries as keys; a shorter list throws and lands in the catch below.
                    key = keys.get(i);
                    value = valuesWithAlternates.get(i).split(";;");
                    // The first ";;" part is the main value and the rest become alternates, so
                    // "cat;;kitty" gives value cat and alternate kitty. Every item gets the id
                    // "-1".
                    MI = new MemorizeItem(key, value[0], "-1", id, name);
                    MI.setType(memoryPack.getType());

                    if (value.length > 1) {
                        for (int ii = 1; ii < value.length; ii++) {
                            MI.addAlternateValue(value[ii]);
                        }
                    }
                    MI.setSensitivity(sensitivity);
                    MIs.add(MI);
                    i++;
                }
            } catch (Throwable e) {
                // The error is logged and construction stops, keeping the items added before the
                // failure.
                Log.v("mempack_ERROR", e.getMessage());
                for (StackTraceElement ste : e.getStackTrace()) {
                    Log.v("mempack_ERROR", ste.toString());
                }
                return;
            }
        }

    }

    public ArrayList<MemorizeItem> getMIs() {
        return MIs;
    }


}
