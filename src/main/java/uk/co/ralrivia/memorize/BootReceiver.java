/*
 * Starts BootIntentService under a wake lock for each broadcast; the service releases it with
 * completeWakefulIntent after rescheduling.
 */
package uk.co.ralrivia.memorize;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class BootReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, BootIntentService.class);
        startWakefulService(context, service);
    }

}
