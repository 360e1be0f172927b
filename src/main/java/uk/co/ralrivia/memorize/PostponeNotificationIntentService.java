package uk.co.ralrivia.memorize;

import android.app.IntentService;
import android.content.Intent;

/**
 * Postpones the recall notification on a worker thread, then releases the
 * wake lock held by {@link PostponeNotificationReceiver}.
 */
public class PostponeNotificationIntentService extends IntentService {

    public PostponeNotificationIntentService() {
        super("PostponeNotificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        App app = (App) getApplication();
        RecallManager recallManager = app.getRecallManager();
        recallManager.postponeNotification();
        // Runs after the postpone so the wake lock lasts until the work is done. It must receive
        // the intent passed to startWakefulService.
        PostponeNotificationReceiver.completeWakefulIntent(intent);
    }
}
