/*
 * Describes a built-in pack of prompt/answer pairs read from two parallel string-array resources,
 * and can remove an added pack again. The first four key entries form a header (id name, display
 * name, a "_"-separated type code and category name), and the pairs start at index 4 in both
 * arrays. deactivate finds the category id stored under the pack's id name and deletes that
 * category together with its items.
 */
package uk.co.ralrivia.memorize;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.ArrayList;

public class MemoryPack {

    private String name;
    private int type;
    private int sensitivity;
    private ArrayList<String> keys = new ArrayList<>();
    private ArrayList<String> values = new ArrayList<>();
    private String categoryName;
    private String idName;

    public MemoryPack() {
    }


    public MemoryPack(Context context, int keyArrayId, int valueArrayId) {

        Resources res = context.getResources();

        String[] keys= res.getStringArray(keyArrayId);
        String[] values = res.getStringArray(valueArrayId);

        idName = keys[0];

        name = keys[1];

        // "string_primary" and "string_secondary" give the string type at sensitivity 0 or 1,
        // "string_decimal" gives the decimal type at 0, and for "image" the sensitivity word is
        // read from the third part instead of the second.
        String[] info = keys[2].split("_");
        categoryName = keys[3];

        if (info[0].equals("string")) {
            type = Utils.MI_TYPE_STRING;
            if (info[1].equals("primary")) {
                sensitivity = 0;
            } else if (info[1].equals("secondary")) {
                sensitivity = 1;
            } else if (info[1].equals("decimal")){
                type = Utils.MI_TYPE_DECIMAL;
                sensitivity = 0;
            }
        } else if (info[0].equals("image")) {

            if (info[2].equals("primary")) {
                sensitivity = 0;
            } else if (info[2].equals("secondary")) {
                sensitivity = 1;
            }

            type = Utils.MI_TYPE_IMAGE;
        }

        // The value array is indexed in step with the key array, so it needs at least as many
        // entries.
        for (int i = 4; i < keys.length; i++) {

            this.keys.add(keys[i]);
            this.values.add(values[i]);

        }

    }




    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getSensitivity() {
        return sensitivity;
    }

    public ArrayList<String> getKeys() {
        return keys;
    }

    public ArrayList<String> getValues() {
        return values;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getIdName() {
        return idName;
    }


    public void deactivate (Context context, RecallManager recallManager) {
        SharedPreferences MICategorySP = Utils.getMICategorySP(context);
        SharedPreferences.Editor MICategorySPEditor = MICategorySP.edit();

        SharedPreferences.Editor MISPEditor = Utils.getMISP(context).edit();

        SharedPreferences mempackSP = Utils.getMemoryPackSP(context);
        // Gives "-1" when the pack has no stored category mapping.
        String categoryId = mempackSP.getString(idName, "-1");

        mempackSP.edit()
                .remove(idName).apply();

        MICategory category = new MICategory(categoryId, MICategorySP);
        category.killSelf(context, MICategorySPEditor, MISPEditor, recallManager);

    }

}
