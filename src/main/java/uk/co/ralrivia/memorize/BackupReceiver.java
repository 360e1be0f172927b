/*
 * Starts BackupIntentService under a wake lock for each broadcast it gets; the service releases
 * that lock through completeWakefulIntent in endBackup.
 */
package uk.co.ralrivia.memorize;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class BackupReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, BackupIntentService.class);
        startWakefulService(context, service);
    }

}
