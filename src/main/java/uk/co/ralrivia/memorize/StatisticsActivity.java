/*
 * Shows the user's memorize statistics in a list. The statistics are recomputed each time the
 * screen resumes: a background task reads every recall and memorize item and builds label and
 * value rows. It then hands those rows to an AboutAdapter on the UI thread. The adLoaded flag ties
 * the ad loading across onCreate, onStop and onStart.
 */
package uk.co.ralrivia.memorize;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * class shows an activity with statistics on the user's memorize items and recalls.
 *
 */
public class StatisticsActivity extends AppCompatActivity {

    /** holds a reference to the shared preferences containing memorize items. */
    private SharedPreferences MISP;

    private Resources res;
    private App app;

    /** holds a reference to the context. */
    private Context context;

    /** holds a reference to this activity as a context. */
    private Context thisContext;

    /**
     * Set to true by onCreate and cleared by onStop, so onStart reloads the ad only after the
     * activity has been stopped, not on the first start that follows onCreate.
     */
    private boolean adLoaded = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);
        this.app = (App) getApplication();
        Utils.loadAd(this, app);
        this.adLoaded = true;

        this.context = this.getBaseContext();
        this.thisContext = this;
        this.MISP = Utils.getMISP(this.context);
        this.res = this.getResources();

        Utils.formatSubactivityActionbar(this, R.string.statistics);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh task is made on each resume because an AsyncTask instance can be executed only
        // once; running it here refreshes the figures when the user returns from another screen.
        GetStatsTask getStatsTask = new GetStatsTask();
        getStatsTask.execute();
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.adLoaded = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!this.adLoaded) {
            Utils.loadAd(this);
        }
    }

    /**
     * private class used to get the statistics displayed to the user, doing so as
     * non-blocking and the like.
     *
     */
    private class GetStatsTask extends AsyncTask<String, Void, ArrayList<AboutItem>> {
        @Override
        protected ArrayList<AboutItem> doInBackground(final String... strings) {
            // The preferences are read in doInBackground, so the reads of every recall stay off
            // the UI thread.
            SharedPreferences recallSP = Utils.getRecallSP(StatisticsActivity.this.context);
            ArrayList<Recall> recalls = StatisticUtils.getAllRecalls(recallSP);
            ArrayList<AboutItem> items = new ArrayList<>();

            items.add(new AboutItem(
                        StatisticsActivity.this.res.getString(R.string.statistics_number_things_memorized),
                        String.valueOf(StatisticUtils.getTotalNumberActiveMIs(MISP))));
            items.add(new AboutItem(StatisticsActivity.this.res.getString(R.string.statistics_total_number_recalls),
                        String.valueOf(recalls.size())));

            // getRecallSuccessRate divides by the number of recalls, so with none the float
            // division 0/0 would give NaN; "N/A" is shown instead.
            if (recalls.size() > 0) {
                // The rate is a percentage from 0 to 100, and "%.0f" rounds it to a whole number:
                // 2 successes out of 3 give 66.67, shown as "67 %".
                float recallSuccessRateValue = StatisticUtils.getRecallSuccessRate(recalls);

                if (recallSuccessRateValue == 100) {
                    items.add(new AboutItem(
                                StatisticsActivity.this.res.getString(R.string.statistics_recall_success_rate),
                                String.format("%.0f %%", recallSuccessRateValue)));
                } else {
                    items.add(new AboutItem(
                        StatisticsActivity.this.res.getString(R.string.statistics_recall_success_rate),
                        String.format("%.0f %%", recallSuccessRateValue)));
                }
            } else {
                items.add(new AboutItem(
                    StatisticsActivity.this.res.getString(R.string.statistics_recall_success_rate),
                    "N/A"));
            }

            return items;
        }

        @Override
        protected void onPostExecute(final ArrayList<AboutItem> items) {
            // This runs on the UI thread and builds the adapter with the activity itself and the
            // app's font.
            AboutAdapter adapter = new AboutAdapter(StatisticsActivity.this.thisContext,
                    items,
                    StatisticsActivity.this.app.getFont());

            ListView list = (ListView) StatisticsActivity.this.findViewById(R.id.statistics_list);
            list.setAdapter(adapter);
        }
    }
}
