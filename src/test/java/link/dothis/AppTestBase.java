package link.dothis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared steps of the tests. Robolectric creates the Application that the manifest names (Dothis)
 * before each test; the statics that Dothis and the screens keep in Config are cleared after it,
 * as a new process would have them.
 */
public abstract class AppTestBase {

    @After
    public void newProcess() throws Exception {
        // screens of this test must not be recreated by a night mode change in the next one
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
        if (Config.myDB != null) {
            Config.myDB.close();
        }
        Config.myDB = null;
        Config.this_activity = null;
        Config.lists_adapter = null;
        Config.tasks_adapter = null;
        Config.open_list_prefix = null;
        Config.open_list_deleted = false;
        Config.progress_sync = false;
        Config.dialog_sync = null;
        Config.start_messaging_service = false;
        Dothis.isAppInBackground = false;
        Config.task_list_push_subscribed = new ContentValues();
    }

    /** Runs what the main thread has queued, with the clock moved on by the given seconds. */
    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Opens a screen as Android does for the intent, and lets its first posted work run. */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle(1);
        return activity;
    }

    /** The next screen the app asked Android to start, or null. */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the screen the app started last, as Android would. */
    static Activity follow() throws ClassNotFoundException {
        Intent intent = null;
        for (Intent next = nextStarted(); next != null; next = nextStarted()) {
            intent = next;
        }
        return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }
}
