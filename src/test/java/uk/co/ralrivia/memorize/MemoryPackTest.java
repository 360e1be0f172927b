/*
 * Drives the memory pack screen through Robolectric: each test opens it from the main screen,
 * expands a category to reach a pack's row, taps it and answers the dialog, then reads the stored
 * category, items and recall queue back from shared preferences. The helpers share one path:
 * openPacks starts the screen, packRow lays the list out so that rows exist, addPack taps a row
 * and waits for every dialog to close, and packCategory finds a pack's category by its id name.
 * Later tests cover version update fixes, CSV import and the developer tools screen.
 */
package uk.co.ralrivia.memorize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.ralrivia.memorize.Screens.*;

import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Memory packs, update fixes, CSV import and dev tools. */
@RunWith(RobolectricTestRunner.class)
public class MemoryPackTest {

    /**
     * Goes through the main screen's button rather than starting the activity directly, so the
     * tests also cover the intent that the main screen sends.
     */
    private static MemoryPackActivity openPacks() {
        MainActivity main = startMain();
        clickView(main, R.id.main_get_mempack_button);
        return startNext(MemoryPackActivity.class);
    }

    /** The row of a pack, found by expanding its category. */
    private static View packRow(MemoryPackActivity packs, int group, int child) {
        ExpandableListView list = (ExpandableListView) packs.findViewById(R.id.add_memory_pack_listview);
        // A collapsed group has no child views, so the group is expanded first.
        list.expandGroup(group);
        // Without a measure and layout pass, the list has created no row views and getChildAt
        // would return null. A 1600 px tall list fits every row of one expanded category.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        // getChildAt takes an index among the views that are laid out, so it matches the flat list
        // position only while the list is scrolled to its first row, which holds for a list that
        // has just been laid out.
        return list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)));
    }

    private static int icon(View row) {
        // Reads the resource id that the add button's drawable was created from. The tests use it
        // to tell the add icon from the check icon that marks an added pack.
        return shadowOf(((ImageButton) row.findViewById(R.id.listitem_memory_pack_add)).getDrawable()).getCreatedFromResId();
    }

    private static MICategory packCategory(String idName) {
        // The memory pack preferences map a pack's id name to the id of the category it was added
        // as. The default "-1" stands for a pack that was never added, or whose category has been
        // removed, and then null is returned.
        String id = Utils.getMemoryPackSP(app()).getString(idName, "-1");
        return id.equals("-1") ? null : new MICategory(id, Utils.getMICategorySP(app()));
    }

    /** Taps a pack's row and answers the start-learning question. */
    private static void addPack(MemoryPackActivity packs, int group, int child, int button) throws Exception {
        View row = packRow(packs, group, child);
        row.performClick();
        idle();
        AlertDialog ask = dialog();
        click(ask, button);
        // Dialogs can be dismissed after the click returns, so the helper polls until none of the
        // dialogs ever shown is still showing, and the next test step starts with a free screen.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(android.app.Dialog::isShowing));
    }

    private static ArrayList<MemorizeItem> items(MICategory category) {
        ArrayList<MemorizeItem> items = new ArrayList<>();
        for (String id : category.getMIIds()) {
            // Each item is read fresh from the item preferences, so the values are what was saved,
            // not what an activity holds in memory.
            items.add(new MemorizeItem(id, Utils.getMISP(app())));
        }
        return items;
    }

    private static RecallManager recallManager() {
        return ((App) app()).getRecallManager();
    }

    @Test
    public void packsAreListedUnderSortedCategories() {
        MemoryPackActivity packs = openPacks();
        ExpandableListView list = (ExpandableListView) packs.findViewById(R.id.add_memory_pack_listview);
        // The four categories are expected in sorted order, with French at index 0 and Spanish at
        // index 3.
        assertEquals(4, list.getExpandableListAdapter().getGroupCount());
        assertEquals("French", list.getExpandableListAdapter().getGroup(0));
        assertEquals("Spanish", list.getExpandableListAdapter().getGroup(3));
        View row = packRow(packs, 0, 0);
        assertEquals("French Body", ((android.widget.TextView) row.findViewById(R.id.listitem_memory_pack_name)).getText().toString());
        assertEquals(R.drawable.ic_add_white_24dp, icon(row));
    }

    @Test
    public void startingAPackNowMakesFiveDueAndQueuesTheRest() throws Exception {
        MemoryPackActivity packs = openPacks();
        packRow(packs, 0, 0).performClick();
        idle();
        // The question names the pack and its item count, 6 for French Body.
        assertEquals("Start learning the 6 items of French Body now?", text(dialog(), android.R.id.message));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);

        MICategory french = packCategory("french_body");
        assertEquals("French Body", french.getName());
        ArrayList<MemorizeItem> items = items(french);
        assertEquals(6, items.size());
        // The pack stores "l'œil" as the value, with the plain spelling "l'oeil" as its first
        // alternate.
        assertEquals("l'œil", items.get(2).getValue());
        assertEquals("l'oeil", items.get(2).getAlternateValues().get(0));
        // Starting a pack now makes five of its six items due at once. The sixth is queued about
        // two hours ahead (7200000 ms, allowing 10 s of slack) and is the recall that is armed
        // next.
        assertEquals(5, recallManager().getNumberOfDueRecalls(0));
        assertFalse(items.get(5).isPaused());
        assertEquals(items.get(5).getNextRecallTime(), recallManager().getNextRecallTime());
        assertTrue(Math.abs(items.get(5).getNextRecallTime() - System.currentTimeMillis() - 7200000L) < 10000);
        // The row is laid out again so that its icon shows the added state.
        assertEquals(R.drawable.ic_check_white_24dp, icon(packRow(packs, 0, 0)));
        RecallActivity recall = startNext(RecallActivity.class);
        assertEquals("French Body", text(recall, R.id.recall_category_text));
    }

    @Test
    public void addingAPackLaterPausesItsItems() throws Exception {
        MemoryPackActivity packs = openPacks();
        // BUTTON_NEGATIVE answers "later", which adds the pack with every item paused, so nothing
        // becomes due and no recall screen is started.
        addPack(packs, 1, 0, AlertDialog.BUTTON_NEGATIVE);
        waitFor(() -> "German Numbers added, paused".equals(ShadowToast.getTextOfLatestToast()));
        for (MemorizeItem mi : items(packCategory("german_numbers"))) {
            assertTrue(mi.isPaused());
        }
        assertEquals(0, recallManager().getNumberOfDueRecalls(0));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void aPackThatCannotBeBuiltIsNotAddedAndFreesTheScreen() throws Exception {
        MemoryPackActivity packs = openPacks();
        ExpandableListView list = (ExpandableListView) packs.findViewById(R.id.add_memory_pack_listview);
        ((MemoryPack) list.getExpandableListAdapter().getChild(1, 0)).getValues().set(0, ";;");
        addPack(packs, 1, 0, AlertDialog.BUTTON_NEGATIVE);
        assertNull(packCategory("german_numbers"));
    }

    @Test
    public void removingAnAddedPackDeletesItsCategoryAndItems() throws Exception {
        MemoryPackActivity packs = openPacks();
        addPack(packs, 0, 0, AlertDialog.BUTTON_POSITIVE);
        View row = packRow(packs, 0, 0);
        // Once a pack has been added, its add button deletes it instead, and the confirmation
        // counts the same 6 items.
        row.findViewById(R.id.listitem_memory_pack_add).performClick();
        idle();
        assertEquals("Delete this category and its 6 items?", text(dialog(), android.R.id.message));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);

        assertNull(packCategory("french_body"));
        assertTrue(Utils.getAllMIs(app()).isEmpty());
        assertTrue(Utils.getAllMICategoryIds(app()).isEmpty());
        assertEquals(0, recallManager().getNumberOfDueRecalls(0));
        // With every item gone, nothing is armed, so the next recall time falls back to 0.
        assertEquals(0, recallManager().getNextRecallTime());
        assertEquals("French Body removed", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_add_white_24dp, icon(packRow(packs, 0, 0)));
    }

    @Test
    public void numberPackItemsGetTheNumberKeyboard() throws Exception {
        MemoryPackActivity packs = openPacks();
        addPack(packs, 2, 0, AlertDialog.BUTTON_POSITIVE);
        RecallActivity recall = startNext(RecallActivity.class);
        EditText input = (EditText) recall.findViewById(R.id.recall_input);
        // Only the class bits of the input type are compared, so flags set alongside the number
        // class do not affect the check.
        assertEquals(InputType.TYPE_CLASS_NUMBER, input.getInputType() & InputType.TYPE_MASK_CLASS);

        String asked = text(recall, R.id.recall_name_text);
        // The recall can ask any of the pack's items, so the value to type is found by matching
        // the name shown on screen.
        for (MemorizeItem mi : items(packCategory("maths_squares"))) {
            if (mi.getName().equals(asked)) {
                answer(recall, mi.getValue());
            }
        }
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        // After a right answer the next recall screen asks a different item.
        assertFalse(asked.equals(text(startNext(RecallActivity.class), R.id.recall_name_text)));
    }

    @Test
    public void deletingAPackCategoryOnTheMainScreenMakesThePackAddable() throws Exception {
        addPack(openPacks(), 1, 0, AlertDialog.BUTTON_NEGATIVE);
        MainActivity main = startMain();
        // Deleting the category from the main screen, rather than from the pack screen, must also
        // clear the pack's mapping, so that its row shows the add icon again.
        longPressMenu(row(main, 0), "Delete");
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertNull(packCategory("german_numbers"));
        assertEquals(R.drawable.ic_add_white_24dp, icon(packRow(start(MemoryPackActivity.class), 1, 0)));
    }

    @Test
    public void firstStartWithoutItemsMarksEveryUpdateDone() {
        startMain();
        SharedPreferences settings = Utils.getSettingsSP(app());
        // On a first start with no items, the version is recorded as "1.1.11" and every update
        // code is marked done, so no fix ever runs over packs added afterwards.
        assertEquals("1.1.11", settings.getString("version", ""));
        for (String code : new String[]{"spanish_time1", "danish_verbs1", "french_corrections1", "french_corrections1.1.7",
                "corrections1.1.8", "corrections1.1.9", "corrections1.1.11"}) {
            assertTrue(code, settings.getBoolean(code, false));
        }
    }

    @Test
    public void newVersionRunsPendingFixesOnItsPackOnce() throws Exception {
        MemoryPackActivity packs = openPacks();
        // Both packs are added paused so that no recall screen opens. French Body and Spanish Time
        // are the packs that the two reset fixes act on.
        addPack(packs, 0, 0, AlertDialog.BUTTON_NEGATIVE);
        addPack(packs, 3, 0, AlertDialog.BUTTON_NEGATIVE);
        // An older version of the app, from before these fixes.
        Utils.getSettingsSP(app()).edit().putString("version", "1.1.6")
                .putBoolean("french_corrections1", false).putBoolean("spanish_time1", false).apply();

        // The restart sees the older version and runs the two pending fixes. In French Body, "the
        // pinky" becomes "the little finger" and the heart's alternate is "le coeur". Spanish Time
        // is left with 6 items.
        startMain();
        ArrayList<String> names = new ArrayList<>();
        for (MemorizeItem mi : items(packCategory("french_body"))) {
            names.add(mi.getName());
            if (mi.getName().equals("the heart")) {
                assertEquals("[le coeur]", mi.getAlternateValues().toString());
            }
        }
        assertTrue(names.contains("the little finger"));
        assertFalse(names.contains("the pinky"));
        assertEquals(6, packCategory("spanish_time").getMIIds().size());

        // A second restart at "1.1.10" must leave Spanish Time at the same 6 items, which shows
        // that a fix marked done is not applied again.
        Utils.getSettingsSP(app()).edit().putString("version", "1.1.10").apply();
        startMain();
        assertEquals(6, packCategory("spanish_time").getMIIds().size());
    }

    @Test
    public void csvImportMakesANamedCategory() throws Exception {
        MemoryPackActivity packs = openPacks();
        // The import button is hidden, but performClick still runs its handler, so the test
        // reaches the import dialog anyway.
        assertEquals(View.GONE, packs.findViewById(R.id.import_csv_button).getVisibility());
        packs.findViewById(R.id.import_csv_button).performClick();
        // The import dialog is a dialog fragment, found by its tag.
        AlertDialog importCsv = (AlertDialog) fragmentDialog(packs, "importCSVDialog");
        type(importCsv, R.id.import_csv_name_edit_text, "Capitals");
        click(importCsv, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "Added the category Capitals".equals(ShadowToast.getTextOfLatestToast()));

        MainActivity main = startNext(MainActivity.class);
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.memorizeItemCategoryListView);
        // After the import, the main screen lists the single category "Capitals" with three items,
        // and the first value is "Paris".
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Capitals", ((MICategory) list.getExpandableListAdapter().getGroup(0)).getName());
        assertEquals(3, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("Paris", ((MemorizeItem) list.getExpandableListAdapter().getChild(0, 0)).getValue());
    }

    @Test
    public void devToolsShowRecallQueueAndDueRecalls() throws Exception {
        MemoryPackActivity packs = openPacks();
        addPack(packs, 0, 0, AlertDialog.BUTTON_POSITIVE);
        DevToolsActivity devTools = Robolectric.buildActivity(DevToolsActivity.class).setup().get();
        assertEquals("Due Recalls: " + recallManager().dueRecallsToString(0), text(devTools, R.id.devtools_due_recalls_text));
        // Starting French Body now makes five items due, so the developer tools text holds five
        // comma-separated ids.
        assertEquals(5, text(devTools, R.id.devtools_due_recalls_text).split(",").length);
        assertTrue(text(devTools, R.id.devtools_recall_queue_text).startsWith("Recall Queue: "));
    }
}
