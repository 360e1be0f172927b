package uk.co.ralrivia.memorize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;

/**
 * this class allows for easy retrieval and processing of various data corresponding to the
 * performance of the user in retaining memories / recalling memories.
 *
 */
public class StatisticUtils {

    /**
     * returns the total number of mis which have at least one recall.
     *
     * @param MISP is the preferences containing mi information.
     *
     * @return an int corresponding to the total number of active memorize-items
     */
    public static int getTotalNumberActiveMIs(final SharedPreferences MISP) {
        // an item counts as active once it has at least one recall id. Items with none are
        // skipped.
        ArrayList<MemorizeItem> MIs = Utils.getAllMIs(MISP);

        int count = 0;

        for (MemorizeItem MI : MIs) {
            if (MI.getRecallIds().size() > 0) {
                count++;
            }
        }

        return count;
    }

    /**
     * returns the total number of recalls in this application; each item corresponds to
     * a recall performed by the user.
     *
     * @param recallSP is the sharedpreferences containing recall information.
     *
     * @return an int with the total number of recalls.
     */
    public static int getTotalNumberOfRecalls(final SharedPreferences recallSP) {
        // every entry in this preferences file counts as one recall.
        Map<String, ?> map = recallSP.getAll();

        return map.size();
    }

    /**
     * simply gets all of the recalls from the recall-sp.
     *
     * @param recallSP is the sharedpreferences containing recall information.
     *
     * @return an arraylist of recalls in the recall-sp.
     */
    public static ArrayList<Recall> getAllRecalls(final SharedPreferences recallSP) {
        Map<String, ?> map = recallSP.getAll();

        ArrayList<Recall> recalls = new ArrayList<Recall>(map.size());

        for (String id : map.keySet()) {
            // each value is cast to String, so every entry must hold a string.
            recalls.add(new Recall(id, (String) map.get(id)));
        }

        return recalls;
    }

    /**
     * gets the percentage of recalls which were successfully recalled by the user.
     *
     * @param recalls contains all of the recalls to be processed.
     *
     * @return float representing percentage of successfully recalled recalls
     */
    public static float getRecallSuccessRate(final ArrayList<Recall> recalls) {
        int successfulRecalls = 0;

        for (Recall recall : recalls) {
            if (recall.getSuccess()) {
                successfulRecalls++;
            }
        }

        // 3 successes out of 4 gives 3f / 4f * 100 = 75.0. An empty list gives 0f / 0f, which is
        // NaN, so callers check the size first.
        return ((float) successfulRecalls / (float) recalls.size()) * 100;
    }

    /**
     * gets the percentage of recalls which were successfully recalled by the user.
     *
     * @param recalls contains all of the recalls that will be used to calculate a percentage
     * @param afterTime is the earliest time which will be considered, if a recall was earlier than this then
     *        we ignore this result
     *
     * @return float representing percentage of successfully recalled recalls between the suplied time and now
     */
    public static float getRecallSuccessRateAfterTime(final ArrayList<Recall> recalls, final long afterTime) {

        int successfulRecalls = 0;
        int totalRecalls = 0;

        for (Recall recall : recalls) {
            //this is the key difference
            if (recall.getTime() > afterTime) {
                if (recall.getSuccess()) {
                    successfulRecalls++;
                }
                totalRecalls++;
            }
        }

        // when no recall falls after afterTime, totalRecalls is 0 and the result is NaN.
        return ((float) successfulRecalls / (float) totalRecalls) * 100;
    }

    public static String getFormattedTotalNumberOfRecalls(final Context context) {
        // the label and the count are separated by two spaces.
        return context.getString(R.string.statistics_total_number_recalls)
            + "  "
            + String.valueOf(StatisticUtils.getTotalNumberOfRecalls(Utils.getRecallSP(context)));
    }
}
