/*
 * Helpers for tests that run the app under Robolectric on its main looper. Clicks are followed by
 * an idle, so work the app posts runs before the next check, while typing only sets a field's
 * text. Screens start with buildActivity().setup(); startNext takes the intent the app last fired,
 * so it must follow the click that started that screen. Dialogs are found as the latest shown
 * dialog or by fragment tag, and their fields by view id. waitFor keeps idling until a condition
 * holds, for results that reach the main looper from other threads.
 */
package uk.co.ralrivia.memorize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/**
 * Drives the app as a user would: starts screens, fills and clicks dialogs, and waits for the
 * work the app hands to other threads.
 */
final class Screens {

    private Screens() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that other threads post to it. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 15 seconds of wall time; with 20 ms sleeps between checks, a condition
        // that never holds fails after at most about 750 rounds.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling before the first check lets work that is already posted pass without any
            // sleep.
            idle();
            if (condition.call()) {
                return;
            }
            // This is checked after the condition, so a condition that holds at the deadline still
            // passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Starts the launcher activity and accepts the EULA when it is asked for. */
    static MainActivity startMain() {
        // setup() takes the activity through create, start and resume and makes it visible, so
        // dialogs it opens at launch are showing.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // dialog() gives null when the latest dialog is not a support AlertDialog; the check on
        // the message's opening words keeps the helper from confirming some other alert.
        AlertDialog eula = dialog();
        if (eula != null && eula.isShowing() && text(eula, android.R.id.message).startsWith("End User")) {
            click(eula, AlertDialog.BUTTON_POSITIVE);
        }
        return main;
    }

    static <T extends Activity> T start(Class<T> activity) {
        T started = Robolectric.buildActivity(activity).setup().get();
        idle();
        return started;
    }

    /** Starts the activity that the app last asked for, which must be of the given class. */
    static <T extends Activity> T startNext(Class<T> activity) {
        // getNextStartedActivity removes the intent from the queue, so each started activity can
        // be taken once, in the order started.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        // Building with the recorded intent hands the new activity the extras the app put in it.
        T started = Robolectric.buildActivity(activity, intent).setup().get();
        idle();
        return started;
    }

    static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
    }

    /**
     * The buttons exist only once the dialog is created, so it must already be showing; the idle
     * lets the dismissal and work posted by the listener run.
     */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    static String text(Dialog dialog, int id) {
        // A missing id gives a NullPointerException and a view that is not a TextView gives a
        // ClassCastException; an EditText passes, being a TextView.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * No idle follows; the text counts when a later click reads the field.
     */
    static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Types an answer on the recall screen and checks it. */
    static void answer(RecallActivity recall, String answer) {
        // The check button goes through clickView, which idles, so the outcome is on screen when
        // this returns.
        type(recall, R.id.recall_input, answer);
        clickView(recall, R.id.recall_check_button);
    }

    static Dialog fragmentDialog(FragmentActivity activity, String tag) {
        // show() only queues a transaction, so executing pending ones first is what makes the
        // fragment findable by its tag.
        activity.getSupportFragmentManager().executePendingTransactions();
        idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, fragment);
        return fragment.getDialog();
    }

    /** Adds an item through the action bar's add button and the add dialog. */
    static void addItem(MainActivity main, String name, String value, String newCategory) {
        main.findViewById(R.id.addMIActionBarButton).performClick();
        AlertDialog add = (AlertDialog) fragmentDialog(main, "addMemorizeItem");
        type(add, R.id.editTextMemorizeItemName, name);
        type(add, R.id.editTextMemorizeItemValue, value);
        // With null, the new-category field keeps whatever it holds.
        if (newCategory != null) {
            type(add, R.id.addNewCategoryEditText, newCategory);
        }
        click(add, AlertDialog.BUTTON_POSITIVE);
    }

    /** Adds an item to an existing category, picked in the add dialog's spinner. */
    static void addItemTo(MainActivity main, String name, String value, String category) {
        main.findViewById(R.id.addMIActionBarButton).performClick();
        AlertDialog add = (AlertDialog) fragmentDialog(main, "addMemorizeItem");
        type(add, R.id.editTextMemorizeItemName, name);
        type(add, R.id.editTextMemorizeItemValue, value);
        // The category must be picked before the positive click, which submits and idles.
        pickCategory(add, category);
        click(add, AlertDialog.BUTTON_POSITIVE);
    }

    static void pickCategory(Dialog add, String category) {
        Spinner spinner = (Spinner) add.findViewById(R.id.memorizeItemCategorySpinner);
        // Names match exactly and case-sensitively, and the first match wins; the cast expects
        // every spinner entry to be an MICategory.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((MICategory) spinner.getItemAtPosition(i)).getName().equals(category)) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no category " + category);
    }

    /** The list row at a flat position of the main screen's category list. */
    static View row(MainActivity main, int flatPosition) {
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.memorizeItemCategoryListView);
        // Measuring and laying out at 480 by 800 pixels makes the list create child views for the
        // rows that fit; rows beyond that height have none.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Children are indexed from the first visible row: flat position 5 with first visible 2 is
        // child 3; a position with no child gives null.
        return list.getChildAt(flatPosition - list.getFirstVisiblePosition());
    }

    /** Long-presses a row and picks an item of the context menu that opens. */
    static void longPressMenu(View row, String itemTitle) {
        // performLongClick returns false when nothing handled the press, so a row without a
        // context menu fails here.
        assertTrue(row.performLongClick());
        idle();
        // The context menu appears as the latest dialog, a framework AlertDialog rather than the
        // support one the other helpers use.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items match on their toString text, exactly.
            if (items.getAdapter().getItem(i).toString().equals(itemTitle)) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemTitle);
    }

    static void clickView(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A missing id fails here as an assertion rather than as a NullPointerException.
        assertNotNull(view);
        view.performClick();
        idle();
    }
}
