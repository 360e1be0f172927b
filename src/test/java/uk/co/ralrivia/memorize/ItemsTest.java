package uk.co.ralrivia.memorize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static uk.co.ralrivia.memorize.Screens.*;

import android.view.View;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemsTest {

    @Test
    public void addItemIsDueAndOpensRecallScreen() {
        MainActivity main = startMain();
        addItem(main, "the cat", "le chat", "French");

        RecallActivity recall = startNext(RecallActivity.class);
        assertEquals("the cat", text(recall, R.id.recall_name_text));
        assertEquals("French", text(recall, R.id.recall_category_text));
    }
}
