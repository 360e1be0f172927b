/*
 * Calls the App's RecallManager.rescheduleAllRecalls with EXTERNAL_USE on the IntentService worker
 * thread, then releases the wake lock that BootReceiver took when it started this service.
 */
package uk.co.ralrivia.memorize;

import android.app.IntentService;
import android.content.Intent;

public class BootIntentService extends IntentService {

    public BootIntentService() {
        super("BootIntentService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        App app = (App) getApplication();
        app.getRecallManager().rescheduleAllRecalls(RecallManager.EXTERNAL_USE);
        BootReceiver.completeWakefulIntent(intent);
    }
}
