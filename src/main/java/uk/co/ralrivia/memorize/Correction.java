/*
 * Holds one edit to a memorize item: the new name, value and alternate values, plus either a type
 * and sensitivity or the name of the item being changed. Null name and value strings become empty,
 * and the alternate values arrive joined by ";;" and are split into a list.
 */
package uk.co.ralrivia.memorize;

import java.util.ArrayList;

public class Correction {

    private String originalName = "";
    private String newName = "";
    private String newValue = "";
    private int type = EDIT_ITEM;
    private int sensitivity;
    private ArrayList<String> newAltVals = new ArrayList<>();
    /**
     * Values for type; the first constructor stores the caller's, the second leaves it at
     * EDIT_ITEM.
     */
    public static final int NEW_ITEM = 0;
    public static final int EDIT_ITEM = 1;

    public Correction(int type, String newName, String newValue, String newAltVals, int sensitivity) {
        this.sensitivity = sensitivity;
        this.type = type;

        if (newName != null) {
            this.newName = newName;
        }
        if (newValue != null) {
            this.newValue = newValue;
        }
        if (newAltVals != null) {
            // String.split drops trailing empty parts, so "a;;b;;" gives [a, b], but a non-null
            // empty string still gives one empty entry.
            for (String altVal : newAltVals.split(";;")) {
                this.newAltVals.add(altVal);
            }
        }
    }

    /**
     * This constructor leaves type at EDIT_ITEM and sensitivity at 0.
     */
    public Correction(String originalName, String newName, String newValue, String newAltVals) {
        // Stored as given, so a null original name stays null, unlike the other strings.
        this.originalName = originalName;
        if (newName != null) {
            this.newName = newName;
        }
        if (newValue != null) {
            this.newValue = newValue;
        }
        if (newAltVals != null) {
            for (String altVal : newAltVals.split(";;")) {
                this.newAltVals.add(altVal);
            }
        }
    }

    public String getOriginalName(){
        return originalName;
    }

    public String getNewName() {
        return newName;
    }

    public String getNewValue() {
        return newValue;
    }

    public ArrayList<String> getNewAltVals() {
        return newAltVals;
    }

    public int getType() {
        return type;
    }

    public int getSensitivity() { return sensitivity; }
}
