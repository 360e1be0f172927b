/*
 * Lists the memory packs in an expandable list and, when the list adapter calls back to add one,
 * turns every pack entry into a saved MemorizeItem inside a new category. A confirmation dialog
 * sets activate, and its answer, or any dismissal, schedules a single background task that creates
 * the items, optionally queues staggered reviews with the RecallManager, and shows progress in a
 * dialog. The task posts back through a Handler to close that dialog and then either shows a toast
 * or opens RecallActivity. An ad is loaded on create and again when the activity starts after
 * being stopped.
 */
package uk.co.ralrivia.memorize;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MemoryPackActivity extends AppCompatActivity implements MemoryPackExpandableListAdapter.MemoryPackCallback {

    /**
     * Set after the ad loads in onCreate and cleared in onStop, so onStart reloads only after a
     * stop and not on the first start.
     */
    private boolean adLoaded = false;
    private ExpandableListView memoryPackListView;
    private HashMap<String, ArrayList<MemoryPack>> memoryPackMap;
    private MemoryPackExpandableListAdapter memoryPackAdapter;
    private Context context;
    private Button importCSVButton;
    private Resources res;
    private App app;
    /**
     * The confirmation dialog's answer, read by the background task; handledActivateDialog makes
     * sure only the first dialog callback acts on it.
     */
    private boolean activate;
    private boolean handledActivateDialog;
    private RecallManager recallManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_memory_pack);

        context = getBaseContext();

        res = getResources();

        app = (App) getApplication();

        Utils.loadAd(this, app);
        adLoaded = true;



        Utils.formatSubactivityActionbar(this, R.string.memory_packs);

        recallManager = app.getRecallManager();

        memoryPackMap = Utils.getMemoryPackMap(context);

        Log.v("mempackmap", "" + memoryPackMap.keySet().size());


        memoryPackAdapter = new MemoryPackExpandableListAdapter(this, memoryPackMap, recallManager,
                app.getFont());
        memoryPackAdapter.setCallback(this);

        memoryPackListView = (ExpandableListView) findViewById(R.id.add_memory_pack_listview);
        memoryPackListView.setAdapter(memoryPackAdapter);

        importCSVButton = (Button) findViewById(R.id.import_csv_button);
        importCSVButton.setVisibility(View.GONE);
        importCSVButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImportCSVDialog.newInstance().show(getSupportFragmentManager(), "importCSVDialog");
            }
        });

    }

    @Override
    protected void onStop() {
        super.onStop();

        adLoaded = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!adLoaded) {
            Utils.loadAd(this);
        }
    }

    public void startRecallActivity() {

        Intent intent = new Intent(this, RecallActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing RecallActivity in this task to the front and
        // closes the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }

    @Override
    public void addMemoryPack(TextView nameText, ImageButton addButton, final MemoryPack memoryPack,
                              boolean mempackState) {

        /*
            1) Create categoryID
            2) create MI's and add to MI category
                a) start ids at 0
                b) skip ids already in the sp or already used in this pack
            3) save the MI category
         */

        final SharedPreferences MICategorySP = Utils.getMICategorySP(context);

        final SharedPreferences.Editor MICategorySPEditor = MICategorySP.edit();


        final SharedPreferences MISP = Utils.getMISP(context);

        final SharedPreferences.Editor MISPEditor = MISP.edit();

        SharedPreferences.Editor mempackSPEditor = Utils.getMemoryPackSP(context).edit();

        final String newCategoryId = Utils.getNewId(MICategorySP);


        // The pack-to-category mapping is written before any items exist; MemoryPack.deactivate
        // reads it back to find the category.
        mempackSPEditor.putString(memoryPack.getIdName(), newCategoryId).apply();

        final MICategory category = new MICategory(newCategoryId, memoryPack.getName());
        category.setMempackIdName(memoryPack.getIdName());

        final ArrayList<String> keys = memoryPack.getKeys();
        final ArrayList<String> values = memoryPack.getValues();

        final String mempackName = memoryPack.getName();

        final int sensitivity = memoryPack.getSensitivity();

        // The Handler is created on the UI thread, so Runnables posted to it run there, while the
        // single-thread executor creates the items off that thread.
        final Handler handler = new Handler();
        final ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor();




        if (memoryPack.getType() == Utils.MI_TYPE_STRING || memoryPack.getType() == Utils.MI_TYPE_DECIMAL ||
                memoryPack.getType() == Utils.MI_TYPE_IMAGE) {


            final int size = keys.size();
            // Progress moves in steps of a tenth of the pack, and at least 1. For 30 keys the
            // increment is 3 and the max 33: ten steps in the loop reach 30, and the final step
            // fills the bar to 33.
            int tempIncrement = size / 10;
            if (tempIncrement == 0) {
                tempIncrement = 1;
            }
            final int increment = tempIncrement;


            AlertDialog.Builder progressBuilder = new AlertDialog.Builder(this, R.style.Dialog);

            final AlertDialog progressDialog = progressBuilder.setTitle(context.getString(R.string
                    .loading_memory_pack, mempackName)).
                    setMessage(R.string.please_wait).setCancelable(false).create();

            Utils.formatAlertDialog(context, progressDialog);

            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_progress,null);

            final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.dialog_progress_bar);
            progressBar.setMax(size + increment); // just to show that its fully loading at end
            progressBar.setProgress(0);

            progressDialog.setView(view);
            progressDialog.show();



            final Runnable addMempack = new Runnable() {
                @Override
                public void run() {

                    try {

                        long now = System.currentTimeMillis();

                        long offset = 0;

                        // Each item takes the lowest free id, skipping ids already stored in MISP
                        // and ids given earlier in this run, which MISP cannot see yet because
                        // shallowSave only stages them. With stored ids 0, 1 and 3, the first
                        // items get 2, 4 and 5.
                        int newId = 0;
                        Log.v("buckfast_newid_init", "" + newId);

                        ArrayList<String> usedIds = new ArrayList<>();

                        for (int i = 0; i < size; i++) {

                            String key = keys.get(i);

                            Log.v("buckfast_ley", key);

                            if (i % increment == 0) {
                                progressBar.incrementProgressBy(increment);
                            }

                            String strId = String.valueOf(newId);
                            while (MISP.contains(strId) || usedIds.contains(strId)) {
                                newId++;

                                strId = String.valueOf(newId);
                            }

                            usedIds.add("" + newId);

                            // A value such as "cat;;kitty" gives the main value "cat" and the
                            // alternate "kitty".
                            String[] s = values.get(i).split(";;");

                            MemorizeItem MI = new MemorizeItem(key, s[0], "" + newId, newCategoryId,
                                    mempackName);

                            MI.setType(memoryPack.getType());

                            if (s.length > 1) {
                                for (int j = 1; j < s.length; j++) {
                                    MI.addAlternateValue(s[j]);
                                }
                            }
                            MI.setSensitivity(sensitivity);
                            if (activate) {

                                // Staggers the first reviews: items 0 to 4 are due now, 5 to 9 two
                                // hours later (7,200,000 ms), 10 to 14 four hours later, and so
                                // on.
                                if (i != 0 && i % 5 == 0) {
                                    offset = offset + 2000 * 60 * 60; //two more hours every 5 items
                                }

                                long nextRecallTime = now + offset;

                                MI.setNextRecallTime(nextRecallTime);
                                MI.setPaused(false);

                                // Only the first five items have an offset of 0 and go straight to
                                // the due list; the rest join the timed queue.
                                if (nextRecallTime == now) {
                                    recallManager.basicAddInstantDueRecall(MI.getId());
                                } else {
                                    recallManager.basicAddRecallToQueue(MI.getId(), nextRecallTime);
                                }
                            }

                            // Staged only; MISPEditor.apply after the loop writes all the items
                            // together.
                            MI.shallowSave(MISPEditor);
                            category.addMemorizeItem(MI);
                        }

                        MISPEditor.apply();
                        category.save(MICategorySPEditor);

                        // Once every item has been added with the basic calls, the queue is sorted
                        // and the next recall scheduled a single time for the whole pack.
                        recallManager.externalSortRecallQueue();


                        recallManager.externalScheduleNextRecall();

                        progressBar.incrementProgressBy(increment);


                        // Closing the dialog and the follow-up UI work run on the main thread
                        // through the handler.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                progressDialog.dismiss();

                                if (!activate) {
                                    String toastMsg = res.getString(R.string.add_memory_pack_toast,
                                            memoryPack.getName());

                                    Toast toast = Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 1, 16);
                                    toast.show();
                                }

                                if (activate) {

                                    startRecallActivity();
                                }

                            }
                        });

                    } catch (Throwable t) {
                        Log.v("mempack_ERROR", String.valueOf(t.getMessage()));
                        for (StackTraceElement s: t.getStackTrace()) {
                            Log.v("mempack_ERROR", s.toString());
                        }
                        // The pack was not added: its mapping goes and the dialog closes.
                        mempackSPEditor.remove(memoryPack.getIdName()).apply();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                            }
                        });
                    }
                    // The executor's one task is done, so its thread can end.
                    ses.shutdown();

                }
            };

            // Reset for each pack so that the new dialog's first callback is handled.
            handledActivateDialog = false;

            AlertDialog ad = new AlertDialog.Builder(this, R.style.Dialog)
                    .setMessage(getString(R.string.start_learning_memory_pack_question, size, mempackName))
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            // Pressing a button also dismisses the dialog, so onDismiss fires
                            // after every click, and the flag stops it from scheduling the task a
                            // second time or overwriting activate. Dismissing without a button
                            // counts as NO.
                            if (!handledActivateDialog) {
                                activate = false;
                                handledActivateDialog = true;
                                ses.schedule(addMempack, 0, TimeUnit.MILLISECONDS);
                            }

                        }
                    })
                    .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (!handledActivateDialog) {
                                activate = false;
                                handledActivateDialog = true;
                                ses.schedule(addMempack, 0, TimeUnit.MILLISECONDS);
                            }
                        }
                    })
                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (!handledActivateDialog) {
                                activate = true;
                                handledActivateDialog = true;
                                ses.schedule(addMempack, 0, TimeUnit.MILLISECONDS);
                            }
                        }
                    })
                    .create();

            Utils.formatAlertDialog(context, ad);

            ad.show();

        }

    }
}
