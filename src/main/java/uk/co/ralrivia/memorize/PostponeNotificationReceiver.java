/*
 * Starts PostponeNotificationIntentService under a wake lock when the broadcast arrives, and that
 * service releases the lock after postponing the notification.
 */
package uk.co.ralrivia.memorize;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class PostponeNotificationReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent stopConstantRecallIntent = new Intent(context, PostponeNotificationIntentService.class);
        startWakefulService(context, stopConstantRecallIntent);
    }
}
