/*
 * Static helpers for the app's private SharedPreferences files, the UI styling code and the
 * resource lookups that its screens share. Stored items ("mis") and categories ("micategories")
 * are keyed by string ids, and each category's stored string yields the ids of its items. getMIMap
 * joins the two files by looking each of those ids up in "mis". The font helpers read the "font"
 * key of the "settings" file, and the action bar and dialog helpers use them for text. Memory
 * packs come from a resource array of paired array ids and are grouped and sorted by category.
 */
package uk.co.ralrivia.memorize;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import static android.content.Context.MODE_PRIVATE;

public class Utils {

    /**
     * Collects the keys of the "micategories" file, which serve as category ids. No order is
     * imposed, so the list follows whatever order getAll's map iterates in.
     */
    public static ArrayList<String> getAllMICategoryIds(Context context) {
        SharedPreferences categorySP = context.getSharedPreferences("micategories", MODE_PRIVATE);
        Map<String, ?> rawCategories = categorySP.getAll();

        ArrayList<String> categoryIds = new ArrayList<>();

        for (String category : rawCategories.keySet()) {
            categoryIds.add(category);
        }

        return categoryIds;
    }

    /**
     * Same key collection as getAllMICategoryIds, but on whatever preferences file the caller
     * passes.
     */
    public static ArrayList<String> getMICategoryIds(SharedPreferences categorySP) {
        Map<String, ?> rawCategories = categorySP.getAll();

        ArrayList<String> categoryIds = new ArrayList<>();

        for (String category : rawCategories.keySet()) {
            categoryIds.add(category);
        }

        return categoryIds;
    }

    /**
     * Each key is an item id and its value is cast to String, so a value of another type stored
     * under this file would throw ClassCastException. The list is presized to the key count.
     */
    public static ArrayList<MemorizeItem> getAllMIs(Context context) {
        SharedPreferences MISP = context.getSharedPreferences("mis", MODE_PRIVATE);
        Map<String, ?> MIMap = MISP.getAll();
        Set<String> MIKeys = MIMap.keySet();

        ArrayList<MemorizeItem> MIList = new ArrayList<>(MIKeys.size());

        for (String id : MIKeys) {
            MIList.add(new MemorizeItem(id, (String) MIMap.get(id)));
        }

        return MIList;
    }

    public static boolean isMIs(Context context) {
        boolean isMIs = false;
        SharedPreferences MISP = context.getSharedPreferences("mis", MODE_PRIVATE);
        // Counts entries of any type, so one non-item key would also make this true.
        if (MISP.getAll().size() > 0) {
            isMIs = true;
        }

        return isMIs;
    }

    /**
     * Same as getAllMIs(Context), on caller-supplied preferences, so callers that already hold the
     * file skip the lookup.
     */
    public static ArrayList<MemorizeItem> getAllMIs(SharedPreferences MISP) {
        Map<String, ?> MIMap = MISP.getAll();
        Set<String> MIKeys = MIMap.keySet();

        ArrayList<MemorizeItem> MIList = new ArrayList<>(MIKeys.size());

        for (String id : MIKeys) {
            MIList.add(new MemorizeItem(id, (String) MIMap.get(id)));
        }

        return MIList;
    }

    /** Returns map with key MICategory, value array list of MemorizeItem */
    public static HashMap<MICategory, ArrayList<MemorizeItem>> getMIMap(Context context) {
        HashMap<MICategory, ArrayList<MemorizeItem>> memorizeItemMap = new HashMap<>();

        SharedPreferences MICategorySP = context.getSharedPreferences("micategories", MODE_PRIVATE);
        SharedPreferences MISP = context.getSharedPreferences("mis", MODE_PRIVATE);
        Map<String, ?> rawCategories = MICategorySP.getAll();

        // Each category's stored string is handed to MICategory, whose getMIIds then drives the
        // lookups into "mis".
        for (String categoryId : rawCategories.keySet()) {
            MICategory newCategory = new MICategory(categoryId, (String) rawCategories.get(categoryId));


            ArrayList<MemorizeItem> MIList = new ArrayList<>();

            for (String MIId : newCategory.getMIIds()) {
                // An id that a category lists but "mis" lacks is not skipped; it produces an item
                // built from an empty string.
                MIList.add(new MemorizeItem(MIId, MISP.getString(MIId, "")));
            }

            memorizeItemMap.put(newCategory, MIList);
        }

        return memorizeItemMap;
    }

    /** Returns map with key MICategory, value array list of MemorizeItem */
    public static HashMap<MICategory, ArrayList<MemorizeItem>> getMIMap(SharedPreferences MICategorySP, SharedPreferences MISP) {
        HashMap<MICategory, ArrayList<MemorizeItem>> memorizeItemMap = new HashMap<>();

        Map<String, ?> rawCategories = MICategorySP.getAll();

        // Same join as getMIMap(Context), using the two preference files the caller supplies.
        for (String categoryId : rawCategories.keySet()) {
            MICategory newCategory = new MICategory(categoryId, (String) rawCategories.get(categoryId));


            ArrayList<MemorizeItem> MIList = new ArrayList<>();

            for (String MIId : newCategory.getMIIds()) {
                MIList.add(new MemorizeItem(MIId, MISP.getString(MIId, "")));
            }

            memorizeItemMap.put(newCategory, MIList);
        }

        return memorizeItemMap;
    }

    /**
     * Finds the smallest non-negative integer not yet used as a key. For example, keys "0", "1"
     * and "3" give "2", so ids freed by deletion are reused. Non-numeric keys never block a
     * number.
     */
    public static String getNewId(SharedPreferences sharedPrefs) {
        int i = 0;

        while (sharedPrefs.contains(String.valueOf(i))){
            i = i + 1;
        }

        return "" + i;
    }

    public static ArrayList<MICategory> getAllMICategories(SharedPreferences MICategorySP) {
        ArrayList<MICategory> MICategories = new ArrayList<>();

        // Values are read with getString and a default of "", and each category found is logged at
        // verbose level.
        for (String id : MICategorySP.getAll().keySet()) {
            MICategory newCategory = new MICategory(id, MICategorySP.getString(id, ""));
            MICategories.add(newCategory);
            Log.v("Found category: ", "Name: " + newCategory.getName() + " ID: " + newCategory.getId());
        }

        return MICategories;
    }

    public static void checkForMissedRecalls(Context context, SharedPreferences MISP, SharedPreferences.Editor MISPEditor, RecallManager recallManager) {
    }

    /**
     * Sorts in place by lowercased name. Collections.sort is stable, so names that differ only in
     * case keep their prior relative order.
     */
    public static void sortCategories(ArrayList<MICategory> categories) {
        Collections.sort(categories, new Comparator<MICategory>() {
            @Override
            public int compare(MICategory one, MICategory other) {
                return one.getName().toLowerCase().compareTo(other.getName().toLowerCase());
            }
        });
    }

    /**
     * Appends the divider after every element and then trims the final one. For example, {"a","b"}
     * with "," builds "a,b," and returns "a,b". An empty array returns "".
     */
    public static String join(String[] array, String divider) {
        String result = "";
        for(int i = 0; i < array.length; i++) {
            result += array[i] + divider;
        }

        if(result.length() > 0) {
            result = result.substring(0, result.length() - divider.length());
        }

        return result;
    }

    /**
     * Same trailing-divider trim as the array version. For example, ["x"] with ", " builds "x, "
     * and returns "x".
     */
    public static String join(ArrayList<String> array, String divider) {
        String result = "";
        for(int i = 0; i < array.size(); i++) {
            result += array.get(i) + divider;
        }

        if(result.length() > 0) {
            result = result.substring(0, result.length() - divider.length());
        }

        return result;
    }

    /**
     * The dialog is shown before it is returned. One listener serves both buttons, so it must tell
     * them apart by its which argument (BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    public static AlertDialog makeDeleteMIAlertDialog(Context context, DialogInterface.OnClickListener dialogClickListener) {
        return new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.delete_mi_message))
                .setPositiveButton(context.getString(R.string.yes), dialogClickListener)
                .setNegativeButton(context.getString(R.string.no), dialogClickListener)
                .show();
    }

    /**
     * These accessors name the preference files. Each name must match the literal strings used
     * directly elsewhere in this class, or the two paths would read different files.
     */
    public static SharedPreferences getMISP(Context context) {
        return context.getSharedPreferences("mis", MODE_PRIVATE);
    }

    public static SharedPreferences getMICategorySP(Context context) {
        return context.getSharedPreferences("micategories", MODE_PRIVATE);
    }

    public static SharedPreferences getMemoryPackSP(Context context) {
        return context.getSharedPreferences("memorypacks", MODE_PRIVATE);
    }

    public static SharedPreferences getRecallManagerSP(Context context) {
        return context.getSharedPreferences("recallmanager", MODE_PRIVATE);
    }

    public static SharedPreferences getRecallSP(Context context) {
        return context.getSharedPreferences("recalls", MODE_PRIVATE);
    }

    public static SharedPreferences getSettingsSP(Context context) {
        return context.getSharedPreferences("settings", MODE_PRIVATE);
    }

    /**
     * Integer codes for the kinds of memorize item value: text, decimal number and image.
     */
    public static final int MI_TYPE_STRING = 0;
    public static final int MI_TYPE_DECIMAL = 1;
    public static final int MI_TYPE_IMAGE = 2;

    public static ArrayList<MemoryPack> getAllMemoryPacks(Context context) {
        ArrayList<MemoryPack> memoryPacks = new ArrayList<>();

        // The resource array is read as flat pairs: each even index holds a key-array resource id
        // and the next index holds its value array. A missing id comes back as -1.
        TypedArray memoryPackArrays = context.getResources().obtainTypedArray(R.array.memory_packs);

        for(int i = 0; i < memoryPackArrays.length(); i += 2) {
            int keyArrayId = memoryPackArrays.getResourceId(i, -1);
            int valueArrayId = memoryPackArrays.getResourceId(i + 1, -1);

            memoryPacks.add(new MemoryPack(context, keyArrayId, valueArrayId));
        }
        // recycle releases the TypedArray, so it must stay after the last getResourceId call.
        memoryPackArrays.recycle();

        return memoryPacks;
    }

    public static HashMap<String, ArrayList<MemoryPack>> getMemoryPackMap(Context context) {
        HashMap<String, ArrayList<MemoryPack>> memoryPackMap = new HashMap<>();

        TypedArray memoryPackArrays = context.getResources().obtainTypedArray(R.array.memory_packs);

        // Walks the same resource pairs as getAllMemoryPacks. The first pack seen in a category
        // creates that category's list, and later packs append to it.
        for(int i = 0; i < memoryPackArrays.length(); i += 2) {
            int keyArrayId = memoryPackArrays.getResourceId(i, -1);
            int valueArrayId = memoryPackArrays.getResourceId(i + 1, -1);

            MemoryPack mempack = new MemoryPack(context, keyArrayId, valueArrayId);
            String category = mempack.getCategoryName();

            if(!memoryPackMap.containsKey(category)) {
                ArrayList<MemoryPack> categoryList = new ArrayList<>();

                categoryList.add(mempack);

                memoryPackMap.put(category, categoryList);
            } else {
                memoryPackMap.get(category).add(mempack);
            }
        }
        memoryPackArrays.recycle();

        // Once grouping is done, each category's list is sorted by pack name, ignoring case.
        for(String category : memoryPackMap.keySet()) {
            Collections.sort(memoryPackMap.get(category), new Comparator<MemoryPack>() {
                @Override
                public int compare(MemoryPack o1, MemoryPack o2) {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            });
        }

        return memoryPackMap;
    }

    public static long getActualRecallTimeInterval(long lastRecallTime) {
        long actualTimeInterval = 0;

        // A last recall time of 0 means the item was never recalled, and the result is then 0
        // rather than the full epoch time.
        if(lastRecallTime != 0) {
            long curTime = System.currentTimeMillis();
            actualTimeInterval = curTime - lastRecallTime;
        }
        return actualTimeInterval;
    }

    public static int getNearestTimeIntervalLevel(Context context, long actualTimeInterval) {
        // Intervals are stored in minutes.
        int[] intervals = context.getResources().getIntArray(R.array.time_intervals_minutes);
        int nearestTimeIntervalLevel = 0;
        // The settings key "offsetTimeInterval" scales every threshold, and its default of 1
        // leaves them unchanged.
        float offset = getSettingsSP(context).getFloat("offsetTimeInterval", 1);

        for(int i = 0; i < intervals.length; i++) {
            // Each threshold is minutes × 60 × 850 ms, which is 85% of the interval, times the
            // offset. With intervals {10, 60} and offset 1, the thresholds are 510000 and 3060000
            // ms. An interval of 600000 gives level 0, and 4000000 gives level 1. The last index
            // whose threshold is exceeded wins, and anything at or below every threshold stays 0.
            if (actualTimeInterval > (long) (intervals[i] * 850L * 60L * offset)) {
                nearestTimeIntervalLevel = i;
            }
        }

        return nearestTimeIntervalLevel;
    }

    public static View getSubactivityActionbarView(final AppCompatActivity activity, int titleId) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated with no parent because the action bar attaches the view itself in
        // formatSubactivityActionbar.
        View customView = inflater.inflate(R.layout.actionbar_subactivity, null);

        ImageButton backButton = (ImageButton) customView.findViewById(R.id.actionbar_subactivity_back_to_main_button);
        TextView activityTitle = (TextView) customView.findViewById(R.id.actionbar_subactivity_text);

        // The typeface comes from the "font" setting and may be null.
        activityTitle.setTypeface(Utils.getFont(activity));
        activityTitle.setText(titleId);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button simply finishes the activity, returning to whatever screen
                // launched it.
                activity.finish();
            }
        });

        return customView;
    }

    public static ActionBar formatSubactivityActionbar(AppCompatActivity activity, int titleId) {
        // Requires the activity's theme to supply a support action bar.
        ActionBar actionBar = activity.getSupportActionBar();

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        // Zero elevation removes the action bar's shadow.
        actionBar.setElevation(0);
        actionBar.setCustomView(Utils.getSubactivityActionbarView(activity, titleId));
        actionBar.setDisplayShowCustomEnabled(true);

        return actionBar;
    }

    /**
     * Removes one character per pass while the string still ends with the argument. For example,
     * ("1.500", "0") gives "1.5".
     */
    public static String rstrip(String string, String character) {
        while (string.endsWith(character)) {
            if (string.length() > 0) {
                string = string.substring(0, string.length() - 1);
            }
        }

        return string;
    }

    /**
     * Only "glacial_indifference" loads an asset typeface. "default" or any other name returns
     * null, which TextView.setTypeface treats as the platform default.
     */
    public static Typeface getFont(Context context) {
        String fontName = Utils.getSettingsSP(context).getString("font", "default");

        if (!fontName.equals("default")) {
            if (fontName.equals("glacial_indifference")) {
                return Typeface.createFromAsset(context.getAssets(), "fonts/glacial_indifference_regular.otf");
            }
        }

        return null;
    }

    /**
     * Same choice as getFont(Context), but reads the asset from the AssetManager the caller
     * supplies.
     */
    public static Typeface getFont(Context context, AssetManager assetMgr) {
        String fontName = Utils.getSettingsSP(context).getString("font", "default");

        if (!fontName.equals("default")) {
            if (fontName.equals("glacial_indifference")) {
                return Typeface.createFromAsset(assetMgr, "fonts/glacial_indifference_regular.otf");
            }
        }

        return null;
    }

    /**
     * Reads the setting through the activity's base context and loads the asset through the
     * activity.
     */
    public static Typeface getFont(AppCompatActivity activity) {
        String fontName = Utils.getSettingsSP(activity.getBaseContext()).getString("font", "default");

        if (!fontName.equals("default")) {
            if (fontName.equals("glacial_indifference")) {
                return Typeface.createFromAsset(activity.getAssets(), "fonts/glacial_indifference_regular.otf");
            }
        }

        return null;
    }

    /**
     * Unlike getFont, "default" yields an italic of the platform default typeface. Only an
     * unrecognised font name returns null.
     */
    public static Typeface getItalicFont(Context context) {
        String fontName = Utils.getSettingsSP(context).getString("font", "default");

        if (fontName.equals("default")) {
            return Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
        } else if (fontName.equals("glacial_indifference")) {
            return Typeface.createFromAsset(context.getAssets(), "fonts/glacial_indifference_italic.otf");
        }

        return null;
    }

    /**
     * Same italic choice, with the asset read from the AssetManager the caller supplies.
     */
    public static Typeface getItalicFont(Context context, AssetManager assetMgr) {
        String fontName = Utils.getSettingsSP(context).getString("font", "default");

        if (fontName.equals("default")) {
            return Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
        } else if (fontName.equals("glacial_indifference")) {
            return Typeface.createFromAsset(assetMgr, "fonts/glacial_indifference_italic.otf");
        }

        return null;
    }

    public static int getColor(Context context, int id) {
        // On API 23 and later the color is resolved against the context's theme. Older versions
        // use the theme-less call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getResources().getColor(id, context.getTheme());
        } else {
            return context.getResources().getColor(id);
        }
    }

    public static Drawable getDrawable(Context context, int resId) {
        // Lollipop and later load the drawable through the Context directly, and older versions go
        // through ContextCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getDrawable(resId);
        } else {
            return ContextCompat.getDrawable(context, resId);
        }
    }

    public static Drawable getDrawable(Context context, String name) {
        // Resolves the drawable by its resource name in this app's package, then loads it through
        // the id-based overload.
        int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());

        return Utils.getDrawable(context, resId);
    }

    public static void loadAd(AppCompatActivity activity) {
        // Requires the activity's layout to contain both of these views, and the Application to be
        // an App instance, or the cast fails.
        RelativeLayout relativeLayout = (RelativeLayout) activity.findViewById(R.id.base_relative_layout);
        ViewGroup mainLayout = (ViewGroup) activity.findViewById(R.id.main_view_group);
        App app = (App) activity.getApplication();

        app.loadAd(relativeLayout, mainLayout);
    }

    public static void loadAd(AppCompatActivity activity, App app) {
        // Same view lookups as loadAd(activity), with the App supplied by the caller.
        RelativeLayout relativeLayout = (RelativeLayout) activity.findViewById(R.id.base_relative_layout);
        ViewGroup mainLayout = (ViewGroup) activity.findViewById(R.id.main_view_group);

        app.loadAd(relativeLayout, mainLayout);
    }

    public static void formatAlertDialog(final Context context, AlertDialog ad) {
        // Button colors are applied in the show listener because getButton returns null until the
        // dialog is shown. This method must therefore run before show() for the colors to take
        // effect.
        ad.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);

                // The null checks cover dialogs that were built without one of the two buttons.
                if (positiveButton != null) {
                    positiveButton.setTextColor(Utils.getColor(context, R.color.dialogButtonTextColor));
                }
                if (negativeButton != null) {
                    negativeButton.setTextColor(Utils.getColor(context, R.color.dialogButtonTextColor));
                }
            }
        });

        // A transparent window background lets the dialog layout's own background show through.
        ad.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public static RecallManager getRecallManager(AppCompatActivity activity) {
        // The cast assumes the application class is App.
        App app = (App)activity.getApplication();

        return app.getRecallManager();
    }

    public static int dpToPx(Context context, int dp) {
        float scale = context.getResources().getDisplayMetrics().density;

        // Adding 0.5 before truncation rounds positive values to the nearest pixel. For example,
        // 3dp at density 1.5 is 4.5 + 0.5 = 5.0, which gives 5px.
        return (int)((dp * scale) + 0.5f);
    }

}
