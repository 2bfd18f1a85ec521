/*
 * Receiver that, once boot completes, schedules AppWorker to run after a 90 second delay, unless
 * this process has already started MessagingService.
 */
package link.dothis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class AutoStartService extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Functions.myLog("AutoStartService onReceive() -> ");

        // Any other broadcast action is ignored. The work is tagged with Config.TAG plus "_ms".
        if ((Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) && !Config.start_messaging_service) {

            // start service after 90 sec
            int time_in_seconds = 90;
            OneTimeWorkRequest mWorkRequest =
                    new OneTimeWorkRequest.Builder(AppWorker.class)
                            .setInitialDelay(time_in_seconds, TimeUnit.SECONDS)
                            .addTag(Config.TAG + "_ms")
                            .build();

            WorkManager.getInstance(context).enqueue(mWorkRequest);

        }
    }

}
