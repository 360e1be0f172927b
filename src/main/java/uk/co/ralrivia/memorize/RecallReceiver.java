package uk.co.ralrivia.memorize;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Holds a wake lock while the service runs; the service must call completeWakefulIntent to release
 * it.
 */
public class RecallReceiver extends WakefulBroadcastReceiver {
    // receives incoming recalls and starts the service to deal with them, wakelocking means the device will stay awake while the service is running
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent recallServiceIntent = new Intent(context, RecallIntentService.class);
        // Passes the alarm's id, which may be "update", unchanged to the service.
        recallServiceIntent.putExtra("recallMIId", intent.getStringExtra("recallMIId"));
        startWakefulService(context, recallServiceIntent);
    }
}
