/*
 * Robolectric tests of app start-up and storage: the user id and push topics set when the app is
 * created, how the Start screen routes to Hello or Main, the onboarding screens, the crash handler
 * that logs a trace and passes the crash on, the database upgrade from older files and the
 * DBHelper queries. The tests share Config.myDB, Config.u_id and the tag values stored through
 * Functions. They also use open, idle, follow and nextStarted, which StartTest inherits from
 * AppTestBase.
 */
package link.dothis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.CustomizedExceptionHandler;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    /**
     * Each test gets its own folders, which are removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The cloud value goes into both the eighth and ninth constructor arguments, and every other
     * number is 0.
     */
    static DothisList list(String prefix, String title, int cloud) {
        return new DothisList(prefix, title, "", "", "", 0, 0, cloud, cloud, 0, 0, 0, 0);
    }

    /**
     * Returns the class name of the next activity that was started, so a test can check where a
     * screen sent the user.
     */
    static String started() {
        return nextStarted().getComponent().getClassName();
    }

    // The user id is made once and kept, push topics follow the cloud lists, Start opens Hello first, then Main.
    @Test
    public void startKeepsUserIdAndOpensHelloThenMain() {
        // These first checks run before onCreate is called here, so they see what the application
        // set up when Robolectric created it.
        Dothis app = (Dothis) RuntimeEnvironment.getApplication();
        String u_id = Config.u_id;
        assertTrue(u_id.length() >= 5);
        assertEquals(u_id, Functions.tagLoad("u_id"));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomizedExceptionHandler);

        // A cloud list is stored before onCreate runs again, so the second start has a list whose
        // prefix it must subscribe to.
        Config.myDB.addList(list("cloudlst", "Shared", 1));
        app.onCreate();
        assertEquals(u_id, Config.u_id);
        assertTrue(Config.task_list_push_subscribed.containsKey("cloudlst"));

        // This is the launcher intent from the manifest, the same one a home-screen tap sends.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("link.dothis");
        open(StartActivity.class, launch);
        assertEquals(HelloActivity.class.getName(), started());
        // Only this flag changes between the two opens, so it alone decides whether Hello or Main
        // comes next.
        Functions.tagSaveBool("hello_was_shown", true);
        open(StartActivity.class, launch);
        assertEquals(MainActivity.class.getName(), started());
    }

    // Hello -> HowToUse, whose button strikes the three items, marks hello as shown and opens Main.
    @Test
    public void onboardingStrikesItemsThenOpensMain() throws Exception {
        open(HelloActivity.class, new Intent()).findViewById(R.id.button_hello_next).performClick();
        // Queued work runs here before follow picks up the screen that the click started.
        idle(1);
        Activity how = follow();
        assertTrue(how instanceof HowToUseActivity);
        how.findViewById(R.id.button_hello_ok).performClick();
        idle(2);
        // Each item must end up with exactly one strikethrough span, so striking an item twice
        // would fail this check.
        for (int id : new int[]{R.id.text_hello_1, R.id.text_hello_2, R.id.text_hello_3}) {
            Spanned text = (Spanned) ((TextView) how.findViewById(id)).getText();
            assertEquals(1, text.getSpans(0, text.length(), StrikethroughSpan.class).length);
        }
        assertTrue(Functions.tagLoadBool("hello_was_shown"));
        assertEquals(MainActivity.class.getName(), started());
    }

    // The trace goes into a file of the folder, then to the previous handler; an unwritable folder only skips the file.
    @Test
    public void crashLogWritesTraceAndHandsOn() throws Exception {
        // The default handler is global, so it is saved here and put back in finally to keep other
        // tests unaffected.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handed = new ArrayList<>();
        // This recorder is installed before the CustomizedExceptionHandler is built, so that
        // handler takes it as the one to hand the crash on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handed.add(e));
        try {
            File dir = folder.newFolder();
            RuntimeException crash = new RuntimeException("boom");
            new CustomizedExceptionHandler(dir.getPath()).uncaughtException(Thread.currentThread(), crash);
            File[] files = dir.listFiles();
            assertEquals(1, files.length);
            String trace = new String(Files.readAllBytes(files[0].toPath()));
            // The test method's name shows that the log holds the stack frames and not only the
            // message.
            assertTrue(trace.contains("RuntimeException: boom") && trace.contains("crashLogWritesTraceAndHandsOn"));

            // A file path is given where a folder is expected, so no log can be written there, yet
            // the crash must still be handed on. That is why handed holds the crash twice.
            new CustomizedExceptionHandler(folder.newFile().getPath()).uncaughtException(Thread.currentThread(), crash);
            assertEquals(Arrays.asList(crash, crash), handed);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    // Files of version 1 (no modify, item, done) and 2 (no item, done) get the new columns and keep their rows.
    @Test
    public void databaseUpgradesFromVersion1And2() {
        Context app = RuntimeEnvironment.getApplication();
        for (int version = 1; version <= 2; version++) {
            // The open helper is closed and the file deleted so that DBHelper finds only the
            // old-format file built below.
            Config.myDB.close();
            Config.myDB = null;
            app.deleteDatabase(DBHelper.DATABASE_NAME);
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(DBHelper.DATABASE_NAME), null);
            // Only version 2 has the modify column. Neither version has item or done on lists.
            old.execSQL("CREATE TABLE lists (id integer primary key autoincrement, prefix text, title text, title_alt text, secret text, "
                    + "token text, pry integer, cloud integer, owner integer, deleted integer, time_update integer"
                    + (version == 2 ? ", modify integer DEFAULT 0)" : ")"));
            old.execSQL("CREATE TABLE tasks (id integer primary key autoincrement, prefix text, t_id text, text text, comment text, "
                    + "done integer DEFAULT 0, time_update integer DEFAULT 0, item integer DEFAULT 0)");
            old.execSQL("INSERT INTO lists (prefix, title) VALUES ('old', 'Kept')");
            // The stored version tells DBHelper which upgrade steps to run when it opens the file.
            old.setVersion(version);
            old.close();

            Config.myDB = new DBHelper(app);
            Config.myDB.addList(new DothisList("new", "New", "", "", "", 0, 1, 0, 0, 0, 0, 0, 1));
            // The row written under the old schema must still be first and keep its title.
            assertEquals("Kept", Config.myDB.getAllLists().get(0).getTitle());
            DothisList added = Config.myDB.getList("new");
            assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(added.getModify(), added.getItem(), added.getDone()));
        }
    }

    // The public DBHelper calls on lists and tasks.
    @Test
    public void databaseCallsWork() {
        DBHelper db = Config.myDB;
        db.addList(list("loc", "Local", 0));
        db.addList(new DothisList("cl", "Cloud", "", "pw", "tok", 1, 1, 1, 0, 0, 0, 0, 0));
        // Only "cl" was stored with cloud set, so the count is 1.
        assertEquals(1, db.getCloudListsCount());
        db.addTask(new DothisTask("loc", "tA", "Milk", "", 0, 5, 1));
        db.addTask(new DothisTask("loc", "tB", "Bread", "", 0, 5, 0));
        db.addTask(new DothisTask("cl", "tC", "Eggs", "", 1, 5, 0));

        // The text lookup ignores case, since "mILK" finds "Milk", and is limited to one prefix,
        // since "milk" under "cl" finds nothing.
        assertEquals("tA", db.getTaskByPrefixAndText("loc", "mILK").getTId());
        assertNull(db.getTaskByPrefixAndText("cl", "milk"));
        db.addTask(new DothisTask("cl", "tD", "Ice", "", 0, 5, 1));
        Locale locale = Locale.getDefault();
        // a Turkish phone lowercases the I of "Ice" without its dot, SQLite does not
        Locale.setDefault(new Locale("tr"));
        try {
            assertEquals("tD", db.getTaskByPrefixAndText("cl", "Ice").getTId());
        } finally {
            Locale.setDefault(locale);
        }
        // "Bread" comes first although it was added after "Milk", so the result is not in
        // insertion order.
        assertEquals("Bread", db.getAllTasksByPrefix("loc").get(0).getText());
        assertEquals(1, db.setTaskDoneAndComment("tA", 1, "ok"));
        DothisTask milk = db.getTaskByTId("tA");
        // Only done and the comment change. The time 5 and item 1 keep their stored values.
        assertEquals(Arrays.asList(1, 5, 1), Arrays.asList(milk.getDone(), milk.getTimeUpdate(), milk.getItem()));
        assertEquals("ok", milk.getComment());
        milk.setText("Oat milk");
        milk.setDone(0);
        assertEquals(1, db.updateTask(milk));
        // The edited text is what later lookups match against.
        assertEquals("tA", db.getTaskByPrefixAndText("loc", "oat MILK").getTId());

        DothisList cloud = db.getList("cl");
        cloud.setTitle("Renamed");
        assertEquals(1, db.updateList(cloud));
        assertEquals("Renamed", db.getList("cl").getTitle());
        // Updating a prefix that does not exist changes 0 rows and throws nothing.
        assertEquals(0, db.updateList(list("none", "", 0)));

        db.deleteTasksByPrefix("loc");
        // A prefix with no tasks gives null, not an empty list.
        assertNull(db.getAllTasksByPrefix("loc"));
        assertEquals("tC", db.getAllTasks().get(0).getTId());
        db.deleteTaskListByPrefix("loc");
        assertNull(db.getList("loc"));
        assertEquals(1, db.getAllLists().size());
    }
}
