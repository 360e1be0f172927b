/*
 * Robolectric tests of start-up: the main screen's empty state and drawer navigation, the EULA
 * prompt on launch, and the banner placed in every screen. They start activities, read texts and
 * click views with the Screens helpers, and read started intents from the application's shadow.
 */
package uk.co.ralrivia.memorize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.ralrivia.memorize.Screens.*;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start, the EULA and the banner ad. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startsToMainScreenWithDrawerAndEmptyStateButtons() {
        MainActivity main = startMain();
        assertEquals("Memorize", text(main, R.id.actionbar_main_title_text));
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_nothing_to_remember_text).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_memorize_something_button).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_get_mempack_button).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_load_backup_button).getVisibility());

        clickView(main, R.id.navDrawerActionBarButton);
        DrawerLayout drawerLayout = (DrawerLayout) main.findViewById(R.id.navDrawerLayout);
        // The drawer slides open over time, so the loop advances the main looper 50 ms at a time
        // and calls computeScroll to move it, giving up after 40 rounds, 2 s in all.
        for (int i = 0; i < 40 && !drawerLayout.isDrawerOpen(Gravity.LEFT); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            drawerLayout.computeScroll();
        }
        assertTrue(drawerLayout.isDrawerOpen(Gravity.LEFT));
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // The order must match the drawer rows, positions 0 to 4.
        Class<?>[] screens = {MemoryPackActivity.class, StatisticsActivity.class, BackupActivity.class,
                SettingsActivity.class, AboutActivity.class};
        for (int i = 0; i < screens.length; i++) {
            drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
            // getNextStartedActivity takes the started intent off the shadow's queue, so each
            // click is checked against its own start.
            assertEquals(screens[i].getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        }
        clickView(main, R.id.main_load_backup_button);
        assertEquals(BackupActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eulaIsAskedUntilAcceptedAndDecliningCloses() {
        // Built directly rather than through startMain, so the EULA is still unaccepted and its
        // dialog shows.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog eula = dialog();
        assertEquals("EULA", text(eula, R.id.alertTitle));
        click(eula, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(first.isFinishing());

        startMain();
        assertTrue(Utils.getSettingsSP(app()).getBoolean("eula_accepted", false));
        AlertDialog shown = dialog();
        // Once the EULA is accepted, a further launch must show no new dialog, so the latest
        // dialog is still the earlier one.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(shown, dialog());
    }

    @Test
    public void everyScreenShowsTheBannerUnderItsContent() {
        Class<?>[] screens = {MainActivity.class, MIActivity.class, RecallActivity.class, MemoryPackActivity.class,
                StatisticsActivity.class, BackupActivity.class, SettingsActivity.class, AboutActivity.class};
        App app = (App) app();
        for (Class<?> screen : screens) {
            Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            ViewGroup base = (ViewGroup) activity.findViewById(R.id.base_relative_layout);
            // App holds a single adView, which each screen must move into its own
            // base_relative_layout.
            assertSame(screen.getName(), base, app.adView.getParent());
            // The content gets 50 dp of bottom padding in pixels so that the banner sits under it:
            // at density 2.0 that is 100 px.
            assertEquals(Math.round(50 * activity.getResources().getDisplayMetrics().density),
                    activity.findViewById(R.id.main_view_group).getPaddingBottom());
        }
    }
}
