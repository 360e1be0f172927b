/*
 * Runs on the service's worker thread: it reads the recall id from the intent and passes it to the
 * application's shared RecallManager.
 */
package uk.co.ralrivia.memorize;

import android.app.IntentService;
import android.content.Intent;

public class RecallIntentService extends IntentService {
    public RecallIntentService() {
        super("RecallIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        App app = (App)getApplication();
        RecallManager recallManager = app.getRecallManager();

        // The id must be stored under the "recallMIId" extra key by the sender.
        String recallMIId = intent.getStringExtra("recallMIId");
        recallManager.receivedRecall(recallMIId);
        // Release the wake lock held by the receiver
        RecallReceiver.completeWakefulIntent(intent);
    }
}
