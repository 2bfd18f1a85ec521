/*
 * Background job that starts MessagingService at most once per process, using
 * Config.start_messaging_service as the shared started flag; AutoStartService schedules it after
 * boot. Any throwable while starting turns into a failure result, and the flag then stays false.
 */
package link.dothis;

import android.content.Context;
import android.content.Intent;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class AppWorker extends Worker {

    /**
     * Set by each constructor call and read in doWork to start the service.
     */
    static Context context;

    public AppWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        AppWorker.context = context;
    }

    @Override
    public ListenableWorker.Result doWork() {
        ListenableWorker.Result result;
        try {
            Functions.myLog("AppWorker. start_messaging_service:" + Config.start_messaging_service);
            // Skips when this process has already started the service. The flag is a static field,
            // so a new process starts it again.
            if(Config.start_messaging_service) {
                Functions.myLog("AppWorker. doWork(). Skip MessagingService().");
            }else {
                Functions.myLog("AppWorker. doWork(). Start MessagingService().");
                Functions.myLog("AppWorker. startServiceIntent");
                Intent startServiceIntent = new Intent(context, MessagingService.class);
                context.startService(startServiceIntent);
                Config.start_messaging_service = true;
            }
            result = ListenableWorker.Result.success();
        } catch (Throwable e) {

            Functions.myLog("Error AppWorker. doWork(): "+e);

            result = ListenableWorker.Result.failure();
        }
        return result;
    }

}
