/*
 * Runs one-off migrations on the user's stored memorize items whenever the app version changes.
 * checkForUpdate compares the saved version string with the current one and, on a difference,
 * calls onUpdate and then stores the new version. onUpdate runs a fixed sequence of blocks, each
 * guarded by its own boolean flag in the settings preferences so it runs at most once. Each block
 * adds items to a mempack category, renames a category's mempack id, or passes makeCorrections a
 * map from mempack id names to Correction lists. The blocks run in source order because later ones
 * use names set by earlier ones, and when stored items exist every recall is rescheduled at the
 * end.
 */
package uk.co.ralrivia.memorize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class UpdateManager {

    /**
     * Meant to be called with the current version string; it does nothing unless that string
     * differs from the one saved by a previous call.
     */
    public static void checkForUpdate(Context context, RecallManager recallManager, String curVer){
        // Compare current version to the saved one, and perform any necessary miscellaneous update processes if necessary
        SharedPreferences settingsSP = Utils.getSettingsSP(context);
        // When no version has been saved yet the default is returned, so a first run with any
        // non-empty curVer counts as an update and goes through onUpdate.
        String lastVer = settingsSP.getString("version", "");
        if (!lastVer.equals(curVer)) {
            // the app has been updated
            onUpdate(context, recallManager);
            // The version is written only after onUpdate returns. If onUpdate throws, the old
            // version stays, and the next call retries only the blocks whose flags were not yet
            // set.
            settingsSP.edit().putString("version", curVer).apply();
        }
    }

    public static void onUpdate(Context context, RecallManager recallManager){
        // Performs any pending one-off updates to the stored MIs
        SharedPreferences settingsSP = Utils.getSettingsSP(context);

        // update codes are saved to settingsSP - these are checked before performing a process, so that processes are only ever fired once (each of course using their unique update code)
        String[] updateCodes = {"spanish_time1", "danish_verbs1", "french_corrections1", "french_corrections1.1.7", "corrections1.1.8", "corrections1.1.9", "corrections1.1.11"};

        // The updateCodes array is read only in this branch. Every flag tested below must also be
        // listed there, or a block left unmarked here would run later against items added after
        // this call.
        if (!Utils.isMIs(context)){
            // there haven't been any MIs saved, so update is irrelevant - just mark all as done
            SharedPreferences.Editor editor = settingsSP.edit();
            for (String code : updateCodes){
                // All flags go into one editor and a single apply, so they are stored together.
                editor.putBoolean(code, true);
            }
            editor.apply();
        } else {

            // Add MIS for new mempacks
            String updateCode = "spanish_time1";
            // If no category has the mempack id name spanish_time, addNewMIs adds nothing, but the
            // flag is still set and the block never runs again.
            if (!settingsSP.getBoolean(updateCode, false)){
                ArrayList<String[]> newMIs = new ArrayList<>();
                newMIs.add(new String[]{"the past", "el pasado"});
                newMIs.add(new String[]{"the present", "el presente"});
                newMIs.add(new String[]{"the future", "el futuro"});
                addNewMIs(context, "spanish_time", newMIs, 1);
                settingsSP.edit().putBoolean(updateCode, true).apply();
            }

            // Remove extraneous 3 characters in  Danish Verbs name and value
            updateCode = "danish_verbs1";
            if (!settingsSP.getBoolean(updateCode, false)){

                // One item editor is shared by every item changed in this block.
                SharedPreferences.Editor MISPEditor = Utils.getMISP(context).edit();
                SharedPreferences MICategorySP = Utils.getMICategorySP(context);
                HashMap<MICategory, ArrayList<MemorizeItem>> MIMap = Utils.getMIMap(context);

                // Categories that are null or have no mempack id name are skipped in this loop and
                // in every later category loop in this file.
                for (MICategory category : MIMap.keySet()) {
                    if (category != null && category.getMempackIdName() != null) {
                        if (category.getMempackIdName().equals("danish_verbs")) {
                            // Rename mempack idName in category, and in mempack sharedpreference
                            category.setMempackIdName("danish_verbs1");
                            SharedPreferences.Editor mempackSPEditor = Utils.getMemoryPackSP(context).edit();
                            // The memory pack preferences map an id name to a category id. The new
                            // key is written and the old key removed on one editor, and one apply
                            // commits both.
                            mempackSPEditor.putString("danish_verbs1", category.getId());
                            mempackSPEditor.remove("danish_verbs").apply();
                            // Loop through MIs, and remove 3 character from the head
                            ArrayList<MemorizeItem> originalVerbs = MIMap.get(category);
                            for (MemorizeItem MI : originalVerbs) {
                                // substring(3) keeps everything after the first three characters,
                                // so a name of length 8 keeps 5 characters. A name or value
                                // shorter than three characters throws
                                // StringIndexOutOfBoundsException. The flag stops a second strip
                                // of three more characters on a later update.
                                MI.setName(MI.getName().substring(3));
                                MI.setValue(MI.getValue().substring(3));
                                MI.save(MISPEditor);
                            }
                            // The category is saved after its items, with its own editor.
                            category.save(MICategorySP.edit());
                        }
                    }
                }

                settingsSP.edit().putBoolean(updateCode, true).apply();
            }

            // Corrections (various)
            updateCode = "french_corrections1";
            if (!settingsSP.getBoolean(updateCode, false)){

                // Keys are mempack id names, not category display names. A list stored under a key
                // that is put twice in one map replaces the earlier list, so each id name appears
                // once per block.
                HashMap<String, ArrayList<Correction>> correctionMap = new HashMap<>();

                // French body
                ArrayList<Correction> corrections = new ArrayList<>();
                // Entries with empty strings rely on makeCorrections leaving an item's name or
                // value unchanged when the new one is empty, and keeping its alternate values when
                // the new list is empty.
                corrections.add(new Correction("the heart", "", "", "le coeur"));
                corrections.add(new Correction("the pinky", "the little finger", "le petit doigt", ""));
                corrections.add(new Correction("the eye", "", "l'œil", "l'oeil"));
                correctionMap.put("french_body", corrections);

                // French family
                corrections = new ArrayList<>();
                corrections.add(new Correction("the sister-in-law", "", "la belle-sœur", "la belle-soeur"));
                corrections.add(new Correction("the sister", "", "la sœur", "la soeur"));
                corrections.add(new Correction("the grandmother", "", "la grand-mère", ""));
                corrections.add(new Correction("the grandfather", "", "la grand-père", ""));
                correctionMap.put("french_family", corrections);

                // French animals
                corrections = new ArrayList<>();
                corrections.add(new Correction("the ox", "", "", "le boeuf"));
                correctionMap.put("french_animals", corrections);

                // Only categories whose mempack id name is a key of this map are touched. Keys
                // with no matching category are ignored.
                makeCorrections(context, correctionMap);
                settingsSP.edit().putBoolean(updateCode, true).apply();
            }

            // Corrections (various, 1.1.7 release)
            updateCode = "french_corrections1.1.7";
            if (!settingsSP.getBoolean(updateCode, false)){

                // Fix misspelt mempackIdName, french_adjectves1 -> french_adjectives1
                HashMap<MICategory, ArrayList<MemorizeItem>> MIMap = Utils.getMIMap(context);
                for (MICategory category : MIMap.keySet()) {
                    if (category != null && category.getMempackIdName() != null) {
                        if (category.getMempackIdName().equals("french_adjectves1")){
                            category.setMempackIdName("french_adjectives1");
                            // Each renamed category is saved through its own editor.
                            category.save(Utils.getMICategorySP(context).edit());
                        }
                    }
                }

                HashMap<String, ArrayList<Correction>> correctionMap = new HashMap<>();

                // French verbs (1)
                ArrayList<Correction> corrections = new ArrayList<>();
                corrections.add(new Correction("to need", "", "avoir besoin de", ""));
                corrections.add(new Correction("to break", "", "cassar", ""));
                // A NEW_ITEM correction adds a new item at sensitivity 1 instead of adjusting an
                // existing one (see makeCorrections).
                corrections.add(new Correction(Correction.NEW_ITEM, "to remember", "se souvenir", "", 1));
                corrections.add(new Correction(Correction.NEW_ITEM, "to have", "avoir", "", 1));
                correctionMap.put("french_verbs1", corrections);

                // French adjectives
                corrections = new ArrayList<>();
                // Only the name changes here, because the value is empty. An item named "left"
                // becomes "left (direction)" and keeps its value.
                corrections.add(new Correction("left", "left (direction)", "", ""));
                corrections.add(new Correction("right", "right (direction)", "droit", ""));
                correctionMap.put("french_adjectives1", corrections);

                // French fruit and vegetables
                corrections = new ArrayList<>();
                corrections.add(new Correction("the peas", "", "les petits pois", ""));
                corrections.add(new Correction("the orange", "", "l'orange", ""));
                correctionMap.put("french_fruitAndVeg", corrections);

                makeCorrections(context, correctionMap);
                settingsSP.edit().putBoolean(updateCode, true).apply();
            }

            // Corrections (various, 1.1.8 release)
            updateCode = "corrections1.1.8";
            if (!settingsSP.getBoolean(updateCode, false)){

                HashMap<String, ArrayList<Correction>> correctionMap = new HashMap<>();

                // German numbers
                ArrayList<Correction> corrections = new ArrayList<>();
                // The new name differs from the original name, so the item is matched under "die
                // Nummer" and renamed, and its value is set to the same string.
                corrections.add(new Correction("die Nummer", "the number", "die Nummer", ""));
                corrections.add(new Correction("30", "", "dreißig", "dreissig"));
                corrections.add(new Correction("32", "", "zweiunddreißig", "zweiunddreissig"));
                correctionMap.put("german_numbers", corrections);

                // German colors
                corrections = new ArrayList<>();
                corrections.add(new Correction("white", "", "weiß", "weiss"));
                correctionMap.put("german_colors", corrections);

                // German body
                corrections = new ArrayList<>();
                corrections.add(new Correction("the foot", "", "der Fuß", ""));
                correctionMap.put("german_body", corrections);

                // German verbs
                corrections = new ArrayList<>();
                corrections.add(new Correction("to close", "", "schließen", ""));
                corrections.add(new Correction("to be called", "", "heißen", ""));
                correctionMap.put("german_verbs1", corrections);

                // German adjectives
                corrections = new ArrayList<>();
                corrections.add(new Correction("sweet", "", "süß", ""));
                corrections.add(new Correction("legal", "", "rechtmäßig", ""));
                corrections.add(new Correction("hard working", "hardworking", "fleißig", ""));
                corrections.add(new Correction("great", "", "großartig", ""));
                corrections.add(new Correction("gigantic", "", "riesengroß", ""));
                corrections.add(new Correction("eventual", "", "schließlich", ""));
                correctionMap.put("german_adjectives1", corrections);

                // German family
                corrections = new ArrayList<>();
                corrections.add(new Correction("the grandmother", "", "die Großmutter", ""));
                corrections.add(new Correction("the grandfather", "", "der Großvater", ""));
                corrections.add(new Correction("the grandparents", "", "die Großeltern", ""));
                correctionMap.put("german_family", corrections);

                // German weather
                corrections = new ArrayList<>();
                corrections.add(new Correction("hot", "", "heiß", ""));
                correctionMap.put("german_weather", corrections);

                // French verbs
                corrections = new ArrayList<>();
                corrections.add(new Correction("to break", "", "casser", "")); // replaces the earlier "cassar"
                // The same key was used in the 1.1.7 block. EDIT_ITEM matching is by name, and the
                // earlier block kept the name "to break", so this correction matches the same item
                // and overwrites the value set then.
                correctionMap.put("french_verbs1", corrections);

                makeCorrections(context, correctionMap);
                settingsSP.edit().putBoolean(updateCode, true).apply();
            }

            // Corrections (various, 1.1.9 release)
            updateCode = "corrections1.1.9";
            if (!settingsSP.getBoolean(updateCode, false)){
                HashMap<String, ArrayList<Correction>> correctionMap = new HashMap<>();

                // Spanish family
                ArrayList<Correction> corrections = new ArrayList<>();
                corrections.add(new Correction("the dad", "", "el papá", ""));
                correctionMap.put("spanish_family", corrections);

                // German weather
                corrections = new ArrayList<>();
                corrections.add(new Correction("the fog", "", "der Nebel", ""));
                corrections.add(new Correction("the rain", "", "der Regen", ""));
                corrections.add(new Correction("the snow", "", "der Schnee", ""));
                corrections.add(new Correction("the sun", "", "die Sonne", ""));
                corrections.add(new Correction("the thunderstorm", "", "das Gewitter", ""));
                corrections.add(new Correction("the wind", "", "der Wind", ""));
                // German weather also appeared in the 1.1.8 map. Each block builds its own map, so
                // the two lists never clash.
                correctionMap.put("german_weather", corrections);

                // German animals
                corrections = new ArrayList<>();
                corrections.add(new Correction("the turtle", "", "die schildkröte", ""));
                correctionMap.put("german_animals", corrections);

                // German verbs
                corrections = new ArrayList<>();
                corrections.add(new Correction("to run", "", "laufen", ""));
                correctionMap.put("german_verbs1", corrections);

                // German adjectives
                corrections = new ArrayList<>();
                corrections.add(new Correction("pale,", "pale", "", ""));
                correctionMap.put("german_adjectives1", corrections);

                makeCorrections(context, correctionMap);
                settingsSP.edit().putBoolean(updateCode, true).apply();
            }

            // Corrections (various, 1.1.11 release)
            updateCode = "corrections1.1.11";
            if (!settingsSP.getBoolean(updateCode, false)){
                HashMap<String, ArrayList<Correction>> correctionMap = new HashMap<>();

                // Danish animals
                ArrayList<Correction> corrections = new ArrayList<>();
                corrections.add(new Correction("a ladybug", "", "en mariehøne", ""));
                // Two different items may be given the same value. Each correction matches only
                // the item with its own original name.
                corrections.add(new Correction("a ladybird", "", "en mariehøne", ""));
                corrections.add(new Correction("a wasp", "", "en hvep", ""));
                correctionMap.put("danish_animals", corrections);

                // Danish time
                corrections = new ArrayList<>();
                corrections.add(new Correction("today", "", "i dag", ""));
                correctionMap.put("danish_time", corrections);

                // Danish verbs
                corrections = new ArrayList<>();
                corrections.add(new Correction("let", "allow", "", ""));
                // This key exists only under its new name, which the danish_verbs1 block sets for
                // installs that had the older id name.
                correctionMap.put("danish_verbs1", corrections);

                // Danish adjectives
                corrections = new ArrayList<>();
                corrections.add(new Correction("light", "light (weight)","", ""));
                // The new item is created in makeCorrections' first pass, before the edit
                // corrections in this list are applied.
                corrections.add(new Correction(Correction.NEW_ITEM, "round", "rund", "", 1));
                correctionMap.put("danish_adjectives1", corrections);

                // Danish family
                corrections = new ArrayList<>();
                // Three corrections fix the article in the name only, since the new value is
                // empty.
                corrections.add(new Correction("a aunt", "an aunt", "", ""));
                corrections.add(new Correction("a aunt (father's side)", "an aunt (father's side)", "", ""));
                corrections.add(new Correction("a aunt (mother's side)", "an aunt (mother's side)", "", ""));
                corrections.add(new Correction("a grandfather (father's side)", "", "en farfar", ""));
                corrections.add(new Correction("a grandfather (mother's side)", "", "en morfar", ""));
                corrections.add(new Correction("a grandmother (father's side)", "", "en farmor", ""));
                corrections.add(new Correction("a grandmother (mother's side)", "", "en mormor", ""));
                corrections.add(new Correction("a grandmother", "", "en bedstemor", ""));
                corrections.add(new Correction("an uncle (father's side)", "", "en farbror", ""));
                corrections.add(new Correction("an uncle (mother's side)", "", "en morbror", ""));
                correctionMap.put("danish_family", corrections);

                makeCorrections(context, correctionMap);
                settingsSP.edit().putBoolean(updateCode, true).apply();
            }

            // reschedule all recalls
            recallManager.rescheduleAllRecalls(RecallManager.EXTERNAL_USE);
        }
    }


    // * UTILITY *

    private static void addNewMIs(Context context, String targetCategory, ArrayList<String[]> newItems, int sensitivity) {
        // Functionality for adding new MIs to existing MICategories
        SharedPreferences MISP = Utils.getMISP(context);
        SharedPreferences MICategorySP = Utils.getMICategorySP(context);
        SharedPreferences.Editor MISPEditor = MISP.edit();

        // Adds one item per entry of newItems, where the first string is the name and the second
        // the value. Every item gets the given sensitivity and the category's id and name.
        HashMap<MICategory, ArrayList<MemorizeItem>> MIMap = Utils.getMIMap(context);
        for (MICategory category : MIMap.keySet()){
            if (category != null && category.getMempackIdName() != null){
                if (category.getMempackIdName().equals(targetCategory)){
                    ArrayList<MemorizeItem> MIs = new ArrayList<>();
                    for (String[] values : newItems){
                        // Each new item takes its id from Utils.getNewId on the item preferences,
                        // is saved through the shared editor, and is then added to the category.
                        MemorizeItem newMI = new MemorizeItem(values[0], values[1], Utils.getNewId(MISP), category.getId(), category.getName());
                        newMI.setSensitivity(sensitivity);
                        newMI.save(MISPEditor);
                        category.addMemorizeItem(newMI);
                    }
                    category.save(MICategorySP.edit());
                    // The break limits the additions to the first matching category, in the map's
                    // iteration order.
                    break;
                }
            }
        }
    }

    private static void addAltVals(MemorizeItem MI, String... altVals){
        // Builds a list of the varargs in call order and replaces the item's alternate values with
        // it. Calling it with no arguments sets an empty list.
        ArrayList<String> newAltVals = new ArrayList<>();
        for (String val : altVals){
            newAltVals.add(val);
        }
        MI.setAlternateValues(newAltVals);
    }

    /**
     * Applies a map from mempack id names to Correction lists to every stored category with a
     * matching id name. NEW_ITEM corrections add items, and EDIT_ITEM corrections change items
     * matched by their current name.
     */
    private static void makeCorrections(Context context, HashMap<String, ArrayList<Correction>> correctionMap) {
        // functionality for correcting pre-existing MIs
        SharedPreferences MISP = Utils.getMISP(context);
        SharedPreferences.Editor MISPEditor = MISP.edit();
        SharedPreferences MICategorySP = Utils.getMICategorySP(context);

        HashMap<MICategory, ArrayList<MemorizeItem>> MIMap = Utils.getMIMap(context);

        Set<String> correctionCategories = correctionMap.keySet();

        // Each category is compared with every key, and a category matches at most one key.
        // Several categories that share a mempack id name all receive the same corrections.
        for (MICategory category : MIMap.keySet()){
            if (category != null && category.getMempackIdName() != null){
                for (String categoryIdName : correctionCategories){
                    if (category.getMempackIdName().equals(categoryIdName)){

                        // this is a category to which one or more of the corrections apply

                        ArrayList<MemorizeItem> originalMIs = MIMap.get(category);
                        // The item list comes from the map loaded at the start of this call, so
                        // changes saved inside this method are not read back.
                        ArrayList<Correction> corrections = correctionMap.get(categoryIdName);

                        // first, create a new MI for each NEW_ITEM correction
                        for (Correction correction : corrections){
                            if (correction.getType() == Correction.NEW_ITEM){
                                MemorizeItem newMI = new MemorizeItem(correction.getNewName(), correction.getNewValue(), Utils.getNewId(MISP), category.getId(), category.getName());
                                newMI.setSensitivity(correction.getSensitivity());
                                ArrayList<String> newAltVals = correction.getNewAltVals();
                                // An empty alternate-values list leaves the new item's defaults as
                                // they are.
                                if (newAltVals.size() > 0){
                                    newMI.setAlternateValues(newAltVals);
                                }
                                newMI.save(MISPEditor);
                                category.addMemorizeItem(newMI);
                                // The category is saved after each added item, through a fresh
                                // editor each time.
                                category.save(MICategorySP.edit());
                            }
                        }

                        // next, step through each MI and apply any EDIT_ITEM correction associated with its name
                        for (MemorizeItem MI : originalMIs){
                            String name = MI.getName();
                            // Every correction in the list is tried against each item, so two
                            // EDIT_ITEM corrections with the same original name are both applied,
                            // in list order.
                            for (Correction correction : corrections){
                                // EDIT_ITEM corrections match on the item's exact current name, so
                                // case and punctuation must agree; "pale," only matches with the
                                // comma.
                                if (correction.getType() == Correction.EDIT_ITEM && name.equals(correction.getOriginalName())){
                                    String newName = correction.getNewName();
                                    String newValue = correction.getNewValue();
                                    ArrayList<String> newAltVals = correction.getNewAltVals();

                                    // An empty new name keeps the current name, and an empty new
                                    // value keeps the current value. This lets one correction
                                    // change just one field.
                                    if (!newName.equals("")){
                                        MI.setName(newName);
                                    }
                                    if (!newValue.equals("")){
                                        MI.setValue(newValue);
                                    }
                                    if (newAltVals.size() > 0){
                                        MI.setAlternateValues(newAltVals);
                                    }

                                    // Edits use shallowSave on the shared item editor, while new
                                    // items above use save.
                                    MI.shallowSave(MISPEditor);
                                }
                            }
                        }
                    }
                }
            }
        }

        // This single apply commits the item writes from both passes. Category saves went through
        // their own editors above.
        MISPEditor.apply();
    }
}
