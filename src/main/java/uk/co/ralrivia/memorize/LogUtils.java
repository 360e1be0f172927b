/*
 * Thin wrappers around Log.v. Calls without a label use the tag "buckfast"; labelled calls use
 * "buckfast_" plus the label, so log(5, "x") logs "5" under buckfast_x.
 */
package uk.co.ralrivia.memorize;

import android.util.Log;

public class LogUtils {

    public static void log(String string) {
        Log.v("buckfast", string);
    }

    public static void log(int integer) {
        Log.v("buckfast", "" + integer);
    }

    public static void log(int integer, String label) {
        Log.v(String.format("buckfast_%s", label), "" + integer);
    }

    public static void log(String string, String label) {
        Log.v(String.format("buckfast_%s", label), string);
    }

    public static void log(long value, String label) {
        Log.v(String.format("buckfast_%s", label), "" + value);
    }
}
