/*
 * Main screen that lists memorize items grouped by category in an expandable list. Items and
 * categories are read from the "mis" and "micategories" preferences into a category-to-items map,
 * which is rebuilt along with its adapter on every resume and every time a dialog closes.
 * Long-press context menus edit, delete or rename items and categories, and a side drawer opens
 * the other screens. Scroll and expansion state is snapshotted into fields before any action that
 * rebuilds the list, then reapplied afterwards. Two background tasks run at startup to reschedule
 * backups and retune the recall interval offset.
 */
package uk.co.ralrivia.memorize;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receives onDismiss from AddMIDialog and other dialogs so the list can be rebuilt, and acts as
 * the adapter's callback target.
 */
public class MainActivity extends AppCompatActivity implements DialogInterface.OnDismissListener, MIExpandableListAdapter.MemorizeItemExpandableAdapterCallback {

    private Context thisContext;
    private ExpandableListView categoryListView;
    private RecallManager recallManager;
    /**
     * Keys are categories, so size() counts categories rather than items; replaced wholesale by
     * Utils.getMIMap rather than edited in place.
     */
    private HashMap<MICategory, ArrayList<MemorizeItem>> memorizeItemMap = new HashMap<>();
    private ActionMode actionMode;
    private SharedPreferences MICategorySP, MISP;
    private SharedPreferences.Editor MICategorySPEditor, MISPEditor;
    private Resources res;
    /**
     * Set by onCreateContextMenu and read later by onContextItemSelected, so they hold whichever
     * row was long-pressed most recently.
     */
    private MemorizeItem selectedMI;
    private MICategory selectedMICategory;
    private MIExpandableListAdapter categoryAdapter;
    /**
     * Snapshot of the list shared by saveELVState, restoreELVState and the instance-state
     * callbacks; while elvState is null, restoreELVState does nothing.
     */
    private Parcelable elvState;
    /**
     * Index of the first visible row and its pixel offset from the top, fed to setSelectionFromTop
     * to put the scroll back exactly.
     */
    private int categoryListPosition;
    private int categoryItemPosition;
    private TextView nothingToRememberText;
    private Button loadBackupButton, memorizeSomethingButton, getMempacksButton;
    private Typeface font;
    private SharedPreferences settingsSP;
    private Context context;
    private String[] navDrawerItems;
    private DrawerLayout navDrawerLayout;
    private ListView navDrawerList;
    /**
     * True after the drawer button opened the drawer; the button and the drawer item click keep it
     * in step with the drawer.
     */
    private boolean navDrawerState;
    private App app;
    /**
     * Category id passed in the launching intent; onResume consumes it once and then clears it.
     */
    private String passedCategoryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        app = (App) getApplication();
        // Marked as loaded here so the onStart that follows onCreate does not request a second ad.
        Utils.loadAd(this, app); // Load in an advert as soon as possible
        adLoaded = true;

        EulaDialog eula = new EulaDialog(this);
        eula.show();

        // Stays empty if the package lookup fails, and is passed to the update check either way.
        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Preferences and the drawer rows use this base context, while dialogs use thisContext,
        // the activity itself.
        context = getBaseContext();
        recallManager = app.getRecallManager();
        UpdateManager.checkForUpdate(context, recallManager, version);
        font = app.getFont();

        MICategorySP = context.getSharedPreferences("micategories", Context.MODE_PRIVATE);
        MICategorySPEditor = MICategorySP.edit();
        MISP = context.getSharedPreferences("mis", Context.MODE_PRIVATE);
        MISPEditor = MISP.edit();
        res = getResources();
        settingsSP = getSharedPreferences("settings", Context.MODE_PRIVATE);

        // Both tasks only read and write settings preferences and do not touch views, so they can
        // run off the main thread.
        BackupCheckTask backupTask = new BackupCheckTask();
        backupTask.execute();

        OffsetCalculationTask offsetTask = new OffsetCalculationTask();
        offsetTask.execute();

        // Kept so anonymous listeners can reach the activity, since "this" inside them is the
        // listener.
        thisContext = this;

        //Setting custom ActionBar
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setElevation(0);

        LayoutInflater li = LayoutInflater.from(this);
        View customView = li.inflate(R.layout.actionbar, null);
        TextView title = (TextView) customView.findViewById(R.id.actionbar_main_title_text);
        title.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/glacial_indifference_regular.otf"));
        mActionBar.setCustomView(customView);
        mActionBar.setDisplayShowCustomEnabled(true);
        // Looked up on the activity rather than on the inflated action bar view, so it may be
        // absent and is null-checked.
        ImageButton addMIActionBarButton = (ImageButton)findViewById(R.id.addMIActionBarButton);
        if (addMIActionBarButton != null) {
            addMIActionBarButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    launchMIDialog(null);
                }
            });
        }

        // Nav Drawer
        navDrawerItems = getResources().getStringArray(R.array.nav_drawer);
        navDrawerLayout = (DrawerLayout) findViewById(R.id.navDrawerLayout);
        navDrawerList = (ListView) findViewById(R.id.left_drawer);
        navDrawerState = false;


        // Recycles convertView when the list hands one back, and applies the app font to each row
        // because the layout alone does not set it.
        navDrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.nav_drawer_listitem, navDrawerItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.nav_drawer_listitem, parent, false);
                }
                TextView itemText = (TextView) convertView.findViewById(R.id.nav_drawer_item_text);
                itemText.setTypeface(font);
                itemText.setText(getItem(position));
                return convertView;
            }
        });
        navDrawerList.setOnItemClickListener(new NavDrawerClickListener());

        ImageButton navDrawerButton = (ImageButton)customView.findViewById(R.id.navDrawerActionBarButton);
        navDrawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles using the stored flag instead of asking the drawer, so the flag must
                // flip on every open and close.
                if (!navDrawerState) { // Opening it
                    navDrawerLayout.openDrawer(Gravity.LEFT);
                    navDrawerState = true;
                } else {
                    navDrawerLayout.closeDrawer(Gravity.LEFT);
                    navDrawerState = false;
                }
            }
        });

        // Grab the ListView from the layout
        categoryListView = (ExpandableListView) findViewById(R.id.memorizeItemCategoryListView);
        // Long presses on list rows then reach onCreateContextMenu with an
        // ExpandableListContextMenuInfo.
        registerForContextMenu(categoryListView);

        // Loaded here only to choose between the empty screen and the list; the adapter itself is
        // first built in onResume.
        memorizeItemMap = Utils.getMIMap(MICategorySP, MISP);

        // Nothing to remember text
        nothingToRememberText = (TextView) findViewById(R.id.main_nothing_to_remember_text);
        if (nothingToRememberText != null) {
            nothingToRememberText.setTypeface(font);
        }
        loadBackupButton = (Button) findViewById(R.id.main_load_backup_button);
        memorizeSomethingButton = (Button) findViewById(R.id.main_memorize_something_button);
        getMempacksButton = (Button) findViewById(R.id.main_get_mempack_button);

        updateNoMIScreen(memorizeItemMap.size());

        // Read after the views are ready; acting on it waits for onResume, once the adapter
        // exists.
        passedCategoryId = getIntent().getStringExtra("opencategoryid");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Snapshotting on pause lets the list return to the same place when onResume rebuilds its
        // adapter.
        saveELVState();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the state of the ExpandableListView
        savedInstanceState.putParcelable("elv", categoryListView.onSaveInstanceState());

        // Save position & item position of the ELV
        savedInstanceState.putInt("elv_listpos", categoryListView.getFirstVisiblePosition());
        // getTop of the first child is how far it is scrolled partly off screen; with no children
        // the offset falls back to 0.
        View itemView = categoryListView.getChildAt(0);
        if (itemView == null) {
            categoryItemPosition = 0;
        } else {
            categoryItemPosition = itemView.getTop();
        }
        savedInstanceState.putInt("elv_itempos", categoryItemPosition);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Android calls this between onStart and onResume, so these values are in place when
        // onResume calls restoreELVState.
        elvState = savedInstanceState.getParcelable("elv");

        categoryItemPosition = savedInstanceState.getInt("elv_itempos");
        categoryListPosition = savedInstanceState.getInt("elv_listpos");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-read on each resume so a font chosen elsewhere in the app is used in the rebuilt
        // list.
        font = app.getFont();

        boolean missedRecalls = recallManager.checkForMissedRecalls();

        // The warning needs all three: missed recalls were found, the maker is Huawei, and the
        // user has not opted out (default true).
        if (missedRecalls && Build.MANUFACTURER.equalsIgnoreCase("huawei") && settingsSP.getBoolean("show_huawei_message", true)) {
            AlertDialog ad = new AlertDialog.Builder(this, R.style.Dialog)
                    .setMessage(R.string.huawei_warning_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create();

            View view = getLayoutInflater().inflate(R.layout.dialog_checkbox, null);
            AppCompatCheckBox checkBox = (AppCompatCheckBox) view.findViewById(R.id.dialog_no_more_message_checkbox);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Stored inverted: ticking "don't show again" writes false, which fails the
                    // check above next time.
                    settingsSP.edit().putBoolean("show_huawei_message", !isChecked).apply();
                }
            });
            ad.setView(view);

            Utils.formatAlertDialog(context, ad);

            ad.show();
        }

        // Reload the list
        memorizeItemMap = Utils.getMIMap(MICategorySP, MISP);

        // Passing the category count means a category with no items still hides the empty screen.
        updateNoMIScreen(memorizeItemMap.size());

        // A fresh adapter on every resume picks up changes made in other activities;
        // restoreELVState then reapplies the snapshot.
        categoryAdapter = new MIExpandableListAdapter(thisContext, memorizeItemMap, recallManager, font);
        categoryAdapter.setCallback(MainActivity.this);
        categoryListView.setAdapter(categoryAdapter);

        // Restore the state of the ELV
        restoreELVState();

        // Expands the requested category and scrolls it to the top, keeping the current first
        // row's pixel offset if a row is visible.
        if (passedCategoryId != null) {
            int categoryPos = categoryAdapter.getPositionOf(new MICategory(passedCategoryId, MICategorySP));
            categoryListView.expandGroup(categoryPos);

            // Scroll to the category
            View v = categoryListView.getChildAt(0);
            if (v != null) {
                categoryListView.setSelectionFromTop(categoryPos, v.getTop());
            } else {
                categoryListView.setSelectionFromTop(categoryPos, 0);
            }

            // Cleared so later resumes, such as coming back from the drawer screens, do not expand
            // it again.
            passedCategoryId = null;
        }
    }

    /**
     * Reset in onStop so that the next onStart requests a new ad.
     */
    private boolean adLoaded = false;

    @Override
    protected void onStop() {
        super.onStop();
        adLoaded = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // False only after the activity has been stopped, so returning to it reloads the ad while
        // the first start does not repeat the call from onCreate.
        if (!adLoaded) {
            Utils.loadAd(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Every dialog closing rebuilds the list, whether or not anything changed.
        updateList();
    }

    /**
     * Re-reads both preference stores and swaps in a new adapter, which is how additions, edits
     * and deletions show up.
     */
    public void updateList() {
        memorizeItemMap = Utils.getMIMap(MICategorySP, MISP);

        updateNoMIScreen(memorizeItemMap.size());

        categoryAdapter = new MIExpandableListAdapter(context, memorizeItemMap, recallManager, font);
        categoryAdapter.setCallback(MainActivity.this);
        // setAdapter resets expanded groups, so the list's own state is captured just before and
        // put back right after.
        Parcelable savedInstanceState = categoryListView.onSaveInstanceState();
        categoryListView.setAdapter(categoryAdapter);
        categoryListView.onRestoreInstanceState(savedInstanceState);
        // Then reapplies the last field snapshot, taken before the dialog or context menu that led
        // here.
        restoreELVState();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // The snapshot is taken before any menu action can rebuild the list.
        saveELVState();
        LogUtils.log("Creating context menu");
        if (v.getId() == R.id.memorizeItemCategoryListView) {
            super.onCreateContextMenu(menu, v, menuInfo);
            MenuInflater inflater = new MenuInflater(context);
            ExpandableListView view = (ExpandableListView) v;
            ExpandableListView.ExpandableListContextMenuInfo acmi = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;


            // The packed position gives a child index of -1 for a group row, which tells a
            // category from an item.
            int childPosition = ExpandableListView.getPackedPositionChild(acmi.packedPosition);
            int groupPosition = ExpandableListView.getPackedPositionGroup(acmi.packedPosition);

            if (childPosition == -1) { // Is this a category?
                // The row id is the preferences key; the stored string, or "" if absent, is handed
                // to the MICategory constructor.
                selectedMICategory = new MICategory(acmi.id + "", MICategorySP.getString(acmi.id + "", ""));
                inflater.inflate(R.menu.elv_delete_micategory, menu);
                menu.setHeaderTitle(selectedMICategory.getName());

            } else {    // Else it must be a normal MI
                // Same lookup in the items store, keyed by the row id.
                selectedMI = new MemorizeItem(acmi.id + "", MISP.getString(acmi.id + "", ""));
                inflater.inflate(R.menu.elv_delete_mi, menu);
                menu.setHeaderTitle(selectedMI.getName());
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Acts on the item from the most recent long press; passing it makes the dialog edit
            // rather than add.
            case R.id.menu_edit_mi:
                launchMIDialog(selectedMI);
                break;
            case R.id.menu_delete_mi:
                if (selectedMI != null) {
                    // The item removes itself from storage and recall scheduling; then the list is
                    // rebuilt and the notification refreshed.
                    selectedMI.killSelf(context, recallManager);
                    updateList();
                    recallManager.updateNotification(RecallManager.EXTERNAL_USE);
                }
                break;
            case R.id.menu_rename_micategory:
                launchRenameMICategoryDialog(selectedMICategory);
                break;
            case R.id.menu_delete_micategory:
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                selectedMICategory.killSelf(context, MICategorySPEditor, MISPEditor, recallManager);
                                updateList();
                                recallManager.updateNotification(RecallManager.EXTERNAL_USE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };

                // A category holding items needs a yes or no confirmation with the item count in
                // the message; an empty one is deleted at once.
                int numberOfMIs = selectedMICategory.getMIIds().size();

                if (numberOfMIs > 0) // Dialog only if there are MIs in the category
                {

                    AlertDialog alertDialog = new AlertDialog.Builder(thisContext, R.style.Dialog)
                            .setMessage(thisContext.getString(R.string.delete_mi_category_message, selectedMICategory.getMIIds().size()))
                            .setPositiveButton(thisContext.getString(R.string.yes), dialogClickListener)
                            .setNegativeButton(thisContext.getString(R.string.no), dialogClickListener)
                            .create();

                    // The transparent window background lets the R.style.Dialog styling show; the
                    // button colours are set in onShow because the buttons exist only once the
                    // dialog is shown.
                    alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {

                            Button negativeButton = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                            Button positiveButton = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                            if ((negativeButton != null) && (positiveButton != null)) {
                                positiveButton.setTextColor(Utils.getColor(context, R.color.dialogButtonTextColor));
                                negativeButton.setTextColor(Utils.getColor(context, R.color.dialogButtonTextColor));
                            }
                        }
                    });
                    alertDialog.show();


                } else {
                    // Deleted without asking because there are no items to lose.
                    selectedMICategory.killSelf(context, MICategorySPEditor, MISPEditor, recallManager);
                    updateList();
                }
                break;
        }
        return true;
    }

    /**
     * A null item opens the dialog in add mode, as the action bar button and the empty-screen
     * button do.
     */
    public void launchMIDialog(MemorizeItem MI) {
        saveELVState();
        DialogFragment addMemorizeItem = AddMIDialog.newInstance(MI);
        FragmentManager fm = getSupportFragmentManager();
        addMemorizeItem.show(fm, "addMemorizeItem");
    }

    /**
     * Records expansion state, the first visible row and its pixel offset into fields for
     * restoreELVState.
     */
    public void saveELVState() {
        // Save the state of the ExpandableListView
        elvState = categoryListView.onSaveInstanceState();

        // Save position & item position
        categoryListPosition = categoryListView.getFirstVisiblePosition();
        View itemView = categoryListView.getChildAt(0);
        if (itemView == null) {
            categoryItemPosition = 0;
        } else {
            categoryItemPosition = itemView.getTop();
        }
    }

    public void restoreELVState() {
        // Does nothing before the first snapshot, so a fresh list opens at the top with all groups
        // collapsed.
        if (elvState != null) {
            // Restore the state of the ELV
            categoryListView.onRestoreInstanceState(elvState);

            // Set the scroll position & item position
            categoryListView.setSelectionFromTop(categoryListPosition, categoryItemPosition);
        }
    }

    public void launchRenameMICategoryDialog(MICategory category) {
        DialogFragment renameMICategory = RenameMICategoryDialog.newInstance(category);
        FragmentManager fm = getSupportFragmentManager();
        renameMICategory.show(fm, "renameMICategory");
    }

    /**
     * Closes the drawer and resets the toggle flag before opening the chosen screen.
     */
    public class NavDrawerClickListener implements ListView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            navDrawerLayout.closeDrawer(navDrawerList);
            navDrawerState = false;
            selectItem(position);
        }
    }

    /**
     * Positions follow the order of R.array.nav_drawer; a position from 5 up matches no case and
     * does nothing.
     */
    private void selectItem(int position)
    {
        switch (position) {
            case 0: Intent intent = new Intent(this, MemoryPackActivity.class);
                startActivity(intent);
                break;
            case 1: Intent intent2 = new Intent(this, StatisticsActivity.class);
                startActivity(intent2);
                break;
            case 2: Intent intent3 = new Intent(this, BackupActivity.class);
                startActivity(intent3);
                break;
            case 3: Intent intent4 = new Intent(this, SettingsActivity.class);
                startActivity(intent4);
                break;
            case 4: Intent intent5 = new Intent(this, AboutActivity.class);
                startActivity(intent5);
                break;
        }
    }


    /**
     * Called with the category count after each reload; at zero it shows the message and the
     * backup, memorize and memory pack buttons, otherwise it hides them.
     */
    private void updateNoMIScreen(int numberOfMIs)
    {
        if (numberOfMIs > 0) {
            if (nothingToRememberText != null) {
                nothingToRememberText.setVisibility(View.GONE);
            }

            memorizeSomethingButton.setVisibility(View.GONE);
            getMempacksButton.setVisibility(View.GONE);
            loadBackupButton.setVisibility(View.GONE);
        } else {
            if (nothingToRememberText != null) {
                // Fades in only when the text goes from hidden to shown, so it does not animate
                // again on every reload while still empty.
                if (nothingToRememberText.getVisibility() == View.GONE) {
                    nothingToRememberText.setAnimation(AnimationUtils.loadAnimation(context, R.anim.fadein));
                    nothingToRememberText.setVisibility(View.VISIBLE);
                }
            }

            loadBackupButton.setVisibility(View.VISIBLE);

            loadBackupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, BackupActivity.class);
                    startActivity(intent);
                }
            });

            memorizeSomethingButton.setVisibility(View.VISIBLE);
            getMempacksButton.setVisibility(View.VISIBLE);
            getMempacksButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, MemoryPackActivity.class);
                    startActivity(intent);
                }
            });

            memorizeSomethingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchMIDialog(null);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        boolean quit = true;
        // Back first collapses every expanded group and scrolls to the top; the activity exits
        // only when no group was expanded.
        for (int i = 0; i < categoryAdapter.getGroupCount(); i++) {
            if (categoryListView.isGroupExpanded(i)) {
                categoryListView.collapseGroup(i);
                categoryListView.setSelectedGroup(0); // Scroll to top
                quit = false;
            }
        }
        if (quit) {
            super.onBackPressed();
        }
    }


    /**
     * Restarts daily backups when Drive backups are on and the stored last_backup time is older
     * than the threshold.
     */
    private class BackupCheckTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            if (settingsSP.getBoolean("drive_backups", false)) {
                long lastBackupTime = settingsSP.getLong("last_backup", 0);

                // An unset last_backup reads as 0 and always passes this check; writing the
                // current time afterwards keeps the next launches from restarting again until the
                // gap passes once more.
                if (lastBackupTime < System.currentTimeMillis() - 90000000) {
                    BackupUtils.cancelAndRestartDailyBackups(context);
                    settingsSP.edit().putLong("last_backup", System.currentTimeMillis()).apply();
                }
            }

            return null;
        }
    }

    /**
     * Nudges offsetTimeInterval up or down by 0.1 from the recall success rate, at most once per
     * interval tracked by offsetCalculated.
     */
    private class OffsetCalculationTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            if (System.currentTimeMillis() - settingsSP.getLong("offsetCalculated", 0) > 25920000) {

                SharedPreferences.Editor settingsSPEditor = settingsSP.edit();

                // The rate is computed over recalls made since the current time minus 864000000
                // ms.
                float successRate = StatisticUtils.getRecallSuccessRateAfterTime(StatisticUtils.getAllRecalls(Utils.getRecallSP(context)), (System.currentTimeMillis() - 864000000));

                // A rate of 0 leaves the offset alone, but the calculation time is still stamped
                // below.
                if (successRate > 0) {

                    float offset = settingsSP.getFloat("offsetTimeInterval", 1);

                    // Rates above 90 raise the offset and lower rates cut it; from the default 1,
                    // a rate of 95 gives 1.1, and a rate of 80 gives 0.9.
                    if (successRate > 90) {
                        // Raising stops once the offset reaches 1.3, and lowering stops once it is
                        // at or below 0.7.
                        if (offset < 1.3f) {
                            offset += 0.1f;
                        }
                    } else {
                        if (offset > 0.7f) {
                            offset -= 0.1f;
                        }
                    }

                    settingsSPEditor.putFloat("offsetTimeInterval", offset);
                }

                // Stamped on every run that passes the time check, so a run that leaves the offset
                // unchanged still waits a full interval.
                settingsSPEditor.putLong("offsetCalculated", System.currentTimeMillis()).apply();
            }

            return null;
        }
    }
}
