/*
 * Holds one row of the about list: a display name, a display value and an int flag. AboutAdapter
 * compares the flag with FLAG_EULA and FLAG_PRIVACY_POLICY to decide what a tap on the row opens.
 */
package uk.co.ralrivia.memorize;

import android.support.v7.app.AppCompatActivity;

public class AboutItem {

    /**
     * An item built by a constructor without a flag keeps the default 0, which opens nothing.
     */
    public static int FLAG_PRIVACY_POLICY = 2;
    public static int FLAG_EULA = 1;

    private String name;
    private String value;
    private int flag;

    public AboutItem(String name, String value){
        this.name = name;
        this.value = value;
    }

    public AboutItem(String name, String value, int flag){
        this.name = name;
        this.value = value;
        this.flag = flag;
    }

    /**
     * Both texts are resolved from string resource IDs through the given activity when the item is
     * built, and stay fixed after that.
     */
    public AboutItem(AppCompatActivity activity, int nameID, int valueID){
        this.name = activity.getString(nameID);
        this.value = activity.getString(valueID);
    }

    public AboutItem(AppCompatActivity activity, int nameID, int valueID, int flag){
        this.name = activity.getString(nameID);
        this.value = activity.getString(valueID);
        this.flag = flag;
    }

    public String getName(){
        return this.name;
    }

    public String getValue(){
        return this.value;
    }

    public int getFlag(){
        return this.flag;
    }

    public void setName(String name){
        this.name = name;
    }

    public void setValue(String value){
        this.value = value;
    }

    /**
     * A changed flag takes effect only when AboutAdapter next binds the row.
     */
    public void setFlag(int flag){
        this.flag = flag;
    }

}
