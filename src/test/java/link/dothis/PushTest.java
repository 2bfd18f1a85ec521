package link.dothis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SynchronousExecutor;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {

    static void addList(String prefix, String title, int deleted) {
        Config.myDB.addList(new DothisList(prefix, title, "Milk Bread", "", "", 0, 0, prefix.startsWith("cloud") ? 1 : 0, 1, deleted, 0, 0, 1));
    }

    static List<Notification> push(String prefix, String cmd) {
        Intent intent = new Intent().putExtra("from", "/topics/" + prefix).putExtra("cmd", cmd).putExtra("prefix", prefix);
        Robolectric.buildService(MessagingService.class, intent).create().startCommand(0, 1);
        return notices();
    }

    static List<Notification> notices() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    static String title(Notification notice) {
        return String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    // all_tasks_completed for a list that is not open shows a notice with its title (title_alt when
    // the title is empty); opening a screen clears it
    @Test
    public void pushShowsNoticeForListNotOpen() {
        addList("cloud1", "", 0);
        Dothis.isAppInBackground = false;
        List<Notification> notices = push("cloud1", "all_tasks_completed");
        assertEquals(1, notices.size());
        assertEquals("Milk Bread", title(notices.get(0)));
        open(MainActivity.class, new Intent());
        assertEquals(0, notices().size());
    }

    // Rules: none while the same list is open in front or for another cmd; one when the app is in the background,
    // and once the list is left
    @Test
    public void pushRules() {
        addList("cloud1", "Shop", 0);
        Config.myDB.addTask(new DothisTask("cloud1", "t1", "Milk", "", 0, 0, 0));
        TasksActivity tasks = ListsTest.screen(TasksActivity.class, "cloud1");
        Dothis.isAppInBackground = false;
        assertEquals(0, push("cloud1", "all_tasks_completed").size());
        Dothis.isAppInBackground = true;
        assertEquals("Shop", title(push("cloud1", "all_tasks_completed").get(0)));
        Dothis.isAppInBackground = false;
        tasks.onBackPressed();
        open(MainActivity.class, new Intent());
        assertEquals(0, push("cloud1", "ping").size());
        assertEquals(1, push("cloud1", "all_tasks_completed").size());
    }

    // Push topics follow the cloud lists that are not deleted, and none with the push switch off
    @Test
    public void topicsFollowCloudLists() {
        addList("local", "", 0);
        addList("cloud1", "", 0);
        addList("cloud2", "", 1);
        Set<String> topics = FirebaseMessaging.getInstance().topics;
        topics.clear();
        Functions.resubscribeAllPush();
        assertEquals(Collections.singleton("cloud1"), topics);
        assertEquals(Collections.singleton("cloud1"), Config.task_list_push_subscribed.keySet());
        Functions.unsubscribeAllPush();
        Functions.tagSaveBool("disable_push", true);
        Functions.resubscribeAllPush();
        assertTrue(topics.isEmpty());
    }

    // BOOT_COMPLETED enqueues AppWorker (tag dothis_ms, 90 s delay), which starts MessagingService
    // once; a run refused the start leaves it to the next run; a second run and a second boot start nothing
    @Test
    public void bootStartsMessagingServiceOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        boolean[] refuse = {true};
        // the first run is refused the service start, as Android may refuse it in the background
        WorkerFactory factory = new WorkerFactory() {
            @Override
            public ListenableWorker createWorker(Context context, String name, WorkerParameters params) {
                return new AppWorker(!refuse[0] ? context : new ContextWrapper(context) {
                    @Override
                    public ComponentName startService(Intent service) {
                        throw new IllegalStateException("not allowed");
                    }
                }, params);
            }
        };
        Configuration config = new Configuration.Builder().setExecutor(new SynchronousExecutor()).setTaskExecutor(new SynchronousExecutor()).setWorkerFactory(factory).build();
        WorkManagerImpl work = new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true);
        WorkManagerImpl.setDelegate(work);
        new AutoStartService().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(1);
        List<WorkInfo> works = work.getWorkInfosByTag(Config.TAG + "_ms").get();
        assertEquals(1, works.size());
        String id = works.get(0).getId().toString();
        assertEquals(WorkInfo.State.ENQUEUED, works.get(0).getState());
        assertEquals(90000, work.getWorkDatabase().workSpecDao().getWorkSpec(id).initialDelay);
        assertNull(shadowOf(app).getNextStartedService());
        // WorkManager times the delay by the real clock, which Robolectric does not move: start it as its test driver does
        work.startWork(id);
        idle(1);
        assertEquals(WorkInfo.State.FAILED, work.getWorkInfoById(works.get(0).getId()).get().getState());
        refuse[0] = false;
        OneTimeWorkRequest retry = OneTimeWorkRequest.from(AppWorker.class);
        work.enqueue(retry);
        idle(1);
        assertEquals(WorkInfo.State.SUCCEEDED, work.getWorkInfoById(retry.getId()).get().getState());
        assertEquals(MessagingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(Config.start_messaging_service);
        OneTimeWorkRequest again = OneTimeWorkRequest.from(AppWorker.class);
        work.enqueue(again);
        new AutoStartService().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(100);
        assertEquals(WorkInfo.State.SUCCEEDED, work.getWorkInfoById(again.getId()).get().getState());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, work.getWorkInfosByTag(Config.TAG + "_ms").get().size());
        WorkManagerImpl.setDelegate(null);
    }
}
