/*
 * Robolectric tests of items and categories through the UI: blank-input checks when adding, how an
 * item's category is chosen, sorting and pausing in the main list, the item screen's history,
 * pause, edit and delete, and moving, deleting and renaming from the long-press menu. The tests
 * act through the Screens helpers and check results in the stored preferences via Utils,
 * MICategory and MemorizeItem.
 */
package uk.co.ralrivia.memorize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.ralrivia.memorize.Screens.*;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Add, list, open, edit, pause, delete and rename items and categories. */
@RunWith(RobolectricTestRunner.class)
public class ItemsTest {

    private static ExpandableListView list(MainActivity main) {
        return (ExpandableListView) main.findViewById(R.id.memorizeItemCategoryListView);
    }

    /** Returns to the main screen as a user does after the recall screen opened. */
    private static MainActivity backToMain(MainActivity main) {
        // Adding an item starts the recall screen; taking that intent off the queue and then
        // pausing and resuming with an idle lets the list update before its rows are read.
        shadowOf(app()).getNextStartedActivity();
        main.onPause();
        main.onResume();
        idle();
        return main;
    }

    /**
     * Reads the name from the category's stored record rather than from the item, so the tests can
     * compare it with MemorizeItem.getCategoryName after moves and renames.
     */
    private static String category(MemorizeItem mi) {
        return new MICategory(mi.getCategoryId(), Utils.getMICategorySP(app())).getName();
    }

    /**
     * Linear scan over all stored items that returns the first match, or null when no item has
     * that name, which the delete checks rely on.
     */
    private static MemorizeItem item(String name) {
        for (MemorizeItem mi : Utils.getAllMIs(app())) {
            if (mi.getName().equals(name)) {
                return mi;
            }
        }
        return null;
    }

    @Test
    public void addItemIsDueAndOpensRecallScreen() {
        MainActivity main = startMain();
        addItem(main, "the cat", "le chat", "French");

        RecallActivity recall = startNext(RecallActivity.class);
        assertEquals("the cat", text(recall, R.id.recall_name_text));
        assertEquals("French", text(recall, R.id.recall_category_text));

        backToMain(main);
        // With an item stored, the empty-state button is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.main_memorize_something_button).getVisibility());
        View group = row(main, 0);
        assertEquals("French", ((android.widget.TextView) group.findViewById(R.id.memorizeItemCategoryName)).getText().toString());
        assertEquals("0 / 1", ((android.widget.TextView) group.findViewById(R.id.elv_group_progress_text)).getText().toString());
    }

    @Test
    public void blankNameOrValueSavesNothing() {
        MainActivity main = startMain();
        clickView(main, R.id.main_memorize_something_button);
        AlertDialog add = (AlertDialog) fragmentDialog(main, "addMemorizeItem");
        // A whitespace-only name here, then a whitespace-only value through addItem; neither may
        // create an item or a category or start the recall screen.
        type(add, R.id.editTextMemorizeItemName, "  ");
        type(add, R.id.editTextMemorizeItemValue, "value");
        click(add, AlertDialog.BUTTON_POSITIVE);
        addItem(main, "name", " ", null);

        assertTrue(Utils.getAllMIs(app()).isEmpty());
        assertTrue(Utils.getAllMICategoryIds(app()).isEmpty());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_memorize_something_button).getVisibility());
    }

    @Test
    public void categoryComesFromTypedNameSpinnerOrItemName() {
        MainActivity main = startMain();
        // With no category given, the item's own name becomes its category.
        addItem(main, "alone", "solo", null);
        assertEquals("alone", category(item("alone")));

        addItem(main, "the dog", "le chien", "French");
        // The second French item joins the first item's category, which then holds both ids.
        addItemTo(main, "the fish", "le poisson", "French");

        assertEquals("French", category(item("the dog")));
        assertEquals("French", category(item("the fish")));
        assertEquals(2, new MICategory(item("the fish").getCategoryId(), Utils.getMICategorySP(app())).getMIIds().size());
    }

    private static String rowText(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listSortsCategoriesAndSwitchPausesAndResumes() {
        MainActivity main = startMain();
        addItem(main, "the zebra", "la cebra", "Zoo");
        addItem(main, "the ant", "la hormiga", "Animals");
        backToMain(main);

        // Groups are sorted by name, so Animals comes first although it was added second.
        assertEquals("Animals", rowText(row(main, 0), R.id.memorizeItemCategoryName));
        assertEquals("Zoo", rowText(row(main, 1), R.id.memorizeItemCategoryName));
        list(main).expandGroup(0);
        // With group 0 expanded, flat row 1 is its first child, since row 0 is the group header.
        View child = row(main, 1);
        assertEquals("the ant", rowText(child, R.id.memorizeItemName));
        assertEquals("la hormiga", rowText(child, R.id.memorizeItemValue));

        RecallManager recallManager = ((App) app()).getRecallManager();
        // The switch is checked while the item is active; turning it off pauses the item and drops
        // it from the due recalls, and turning it on restores both.
        Switch active = (Switch) child.findViewById(R.id.memorizeItemPaused);
        assertTrue(active.isChecked());
        assertTrue(recallManager.dueRecallsToString(0).contains(item("the ant").getId()));
        active.performClick();
        assertTrue(item("the ant").isPaused());
        assertFalse(recallManager.dueRecallsToString(0).contains(item("the ant").getId()));

        active.performClick();
        assertFalse(item("the ant").isPaused());
        assertTrue(recallManager.dueRecallsToString(0).contains(item("the ant").getId()));
        startNext(RecallActivity.class);
    }

    @Test
    public void itemScreenShowsHistoryPausesEditsAndDeletes() throws Exception {
        MainActivity main = startMain();
        addItem(main, "the cat", "le chat", "French");
        RecallActivity recall = startNext(RecallActivity.class);
        // The first answer is wrong and the check button is pressed on that screen before the next
        // recall opens and gets the right answer.
        answer(recall, "le chien");
        clickView(recall, R.id.recall_check_button);
        recall = startNext(RecallActivity.class);
        answer(recall, "le chat");
        // Waits for both recall ids to be stored before the history is read.
        waitFor(() -> item("the cat").getRecallIds().size() == 2);

        backToMain(main);
        list(main).expandGroup(0);
        row(main, 1).performClick();
        MIActivity mi = startNext(MIActivity.class);
        assertEquals("the cat", text(mi, R.id.mi_activity_name));
        assertEquals("le chat", text(mi, R.id.mi_activity_value));
        assertTrue(text(mi, R.id.next_recall_time).endsWith("(upcoming)"));
        assertEquals("Recalls (2)", text(mi, R.id.mi_activity_recall_title));
        ListView history = (ListView) mi.findViewById(R.id.mi_activity_recall_list);
        // History lists the newest first: the right answer at 0 and the wrong one at 1, and the
        // newest row is drawn in correct_recall_color.
        assertEquals(Boolean.TRUE, ((Recall) history.getItemAtPosition(0)).getSuccess());
        assertEquals(Boolean.FALSE, ((Recall) history.getItemAtPosition(1)).getSuccess());
        View newest = history.getAdapter().getView(0, null, history);
        assertEquals(mi.getResources().getColor(R.color.correct_recall_color),
                ((android.graphics.drawable.ColorDrawable) newest.getBackground()).getColor());

        clickView(mi, R.id.mi_activity_switch);
        // Once paused, the screen shows Paused where the next recall time was.
        assertEquals("Paused", text(mi, R.id.next_recall_time));
        assertTrue(item("the cat").isPaused());

        clickView(mi, R.id.editMIActionBarButton);
        AlertDialog edit = (AlertDialog) fragmentDialog(mi, "addMemorizeItem");
        assertEquals("the cat", text(edit, R.id.editTextMemorizeItemName));
        type(edit, R.id.editTextMemorizeItemValue, "le matou");
        click(edit, AlertDialog.BUTTON_POSITIVE);
        assertEquals("le matou", text(mi, R.id.mi_activity_value));
        assertEquals("le matou", item("the cat").getValue());

        clickView(mi, R.id.deleteMIActionBarButton);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertNull(item("the cat"));
        assertTrue(mi.isFinishing());
    }

    @Test
    public void editFromLongPressMovesItemToAnotherCategory() {
        MainActivity main = startMain();
        addItem(main, "one", "un", "Numbers");
        addItem(main, "red", "rouge", "Colours");
        backToMain(main);
        // The sorted groups are Colours then Numbers, so expanding group 1 makes flat row 2 the
        // item "one".
        list(main).expandGroup(1);
        longPressMenu(row(main, 2), "Edit");

        AlertDialog edit = (AlertDialog) fragmentDialog(main, "addMemorizeItem");
        assertEquals("one", text(edit, R.id.editTextMemorizeItemName));
        assertEquals("un", text(edit, R.id.editTextMemorizeItemValue));
        type(edit, R.id.editTextMemorizeItemName, "two");
        type(edit, R.id.editTextMemorizeItemValue, "deux");
        // The edit changes name, value and category; the item's own category name, the stored
        // category and the id lists of both categories must all agree.
        pickCategory(edit, "Colours");
        click(edit, AlertDialog.BUTTON_POSITIVE);

        MemorizeItem moved = item("two");
        assertEquals("deux", moved.getValue());
        assertEquals("Colours", moved.getCategoryName());
        assertEquals("Colours", category(moved));
        MICategory colours = new MICategory(moved.getCategoryId(), Utils.getMICategorySP(app()));
        assertTrue(colours.getMIIds().contains(moved.getId()));
        for (MICategory c : Utils.getAllMICategories(Utils.getMICategorySP(app()))) {
            if (c.getName().equals("Numbers")) {
                assertFalse(c.getMIIds().contains(moved.getId()));
            }
        }
    }

    @Test
    public void deleteItemCategoryAndRenameFromLongPress() {
        MainActivity main = startMain();
        RecallManager recallManager = ((App) app()).getRecallManager();
        addItem(main, "alone", "seul", "Solo");
        addItem(main, "a", "b", "Pair");
        addItemTo(main, "c", "d", "Pair");
        backToMain(main);

        // Groups sort as Pair then Solo; expanding group 1 puts "alone" at flat row 2.
        list(main).expandGroup(1);
        longPressMenu(row(main, 2), "Delete");

        assertNull(item("alone"));
        // Deleting a category's only item also removes that category, which leaves just Pair.
        assertEquals(1, Utils.getAllMICategoryIds(app()).size());

        longPressMenu(row(main, 0), "Rename");
        Dialog rename = fragmentDialog(main, "renameMICategory");
        assertEquals("Pair", text(rename, R.id.dialog_edittext_mi_category_name));
        type(rename, R.id.dialog_edittext_mi_category_name, "Couple");
        click((AlertDialog) rename, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Couple", category(item("a")));
        // Renaming updates both the stored category and each item's own copy of its name.
        assertEquals("Couple", item("c").getCategoryName());

        // Opened without a category, the dialog starts empty and renames nothing.
        main.launchRenameMICategoryDialog(null);
        Dialog blank = fragmentDialog(main, "renameMICategory");
        assertEquals("", text(blank, R.id.dialog_edittext_mi_category_name));
        click((AlertDialog) blank, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Couple", category(item("a")));

        longPressMenu(row(main, 0), "Delete");
        AlertDialog ask = dialog();
        // The confirmation counts the category's items, 2 here; deleting removes both items, the
        // category and their due recalls, and brings back the empty-state button.
        assertEquals("Delete this category and its 2 items?", text(ask, android.R.id.message));
        click(ask, AlertDialog.BUTTON_POSITIVE);
        assertTrue(Utils.getAllMIs(app()).isEmpty());
        assertTrue(Utils.getAllMICategoryIds(app()).isEmpty());
        assertEquals("", recallManager.dueRecallsToString(0));
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_memorize_something_button).getVisibility());

        clickView(main, R.id.main_memorize_something_button);
        AlertDialog add = (AlertDialog) fragmentDialog(main, "addMemorizeItem");
        // A category made in the add dialog, with the item then cancelled, stays empty; deleting
        // it asks nothing and removes it.
        type(add, R.id.addNewCategoryEditText, "Empty");
        add.findViewById(R.id.addNewCategoryImageButton).performClick();
        click(add, AlertDialog.BUTTON_NEGATIVE);
        longPressMenu(row(main, 0), "Delete");
        assertNull(dialog());
        assertTrue(Utils.getAllMICategoryIds(app()).isEmpty());
    }
}
