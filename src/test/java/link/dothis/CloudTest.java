/*
 * Runs the app's cloud features end to end against a node server process that the class starts
 * once, on the port taken from Config.url_socket, so the app's own socket connects to it. Before
 * each test a second socket.io client is opened to play another phone. It saves, ticks, renames or
 * deletes lists through acknowledged emits (call), and it receives the app's task pushes in
 * otherTaskData. Tests drive the screens with Robolectric, then use await, which keeps idling the
 * main looper, until the database, a toast, a dialog or that queue shows the result.
 * syncDialogWithoutServer also stops and restarts the server partway through its test.
 */
package link.dothis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.File;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sharing, loading, live sync, comments and the sync dialog against the cloud server stand-in (stubs/server), which the class starts. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest extends AppTestBase {

    /**
     * User id of the other phone; the nanoTime suffix makes it differ from run to run.
     */
    static final String OTHER = "OtherPhone" + System.nanoTime();
    /**
     * Static because startServer and stopServer are class-level, and syncDialogWithoutServer
     * restarts the process through them.
     */
    static Process server;
    /** The other phone. */
    Socket other;
    /**
     * Filled on the socket's event thread by the sync_task_data listener and read on the test
     * thread, hence a blocking queue; commentOnDoneTask clears it before acting so only its own
     * push is seen.
     */
    final BlockingQueue<JSONObject> otherTaskData = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // The server listens on the port the app itself connects to.
        int port = URI.create(Config.url_socket).getPort();
        // stderr is merged into stdout and appended to cloud-server.log under build.dir (default
        // "target"), so output from a restart in the same run lands in the same file.
        ProcessBuilder builder = new ProcessBuilder("node", "stubs/server/server.js").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(System.getProperty("build.dir", "target"), "cloud-server.log")));
        builder.environment().put("PORT", String.valueOf(port));
        server = builder.start();
        // Probes with a plain TCP connect until the server accepts. There are at most 201 tries,
        // 50 ms apart (about 10 s); the last connect failure is rethrown.
        for (int i = 0; ; i++) {
            try (java.net.Socket probe = new java.net.Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException e) {
                if (i == 200) throw e;
                Thread.sleep(50);
            }
        }
    }

    /** Killed, as a server goes down: a SIGTERM close waits ~30 s for the client's websocket close. */
    @AfterClass
    public static void stopServer() throws Exception {
        // waitFor returns only once the process has exited, so a following startServer does not
        // start while the old process still holds the port.
        server.destroyForcibly();
        server.waitFor();
    }

    @Before
    public void connect() throws Exception {
        // The app's own connection must be up before any step that goes through the server.
        await(() -> Config.is_socket_connected);
        IO.Options opts = new IO.Options();
        // Websocket only, with no polling transport first; forceNew gives this client its own
        // connection rather than sharing one with the app.
        opts.transports = new String[]{"websocket"};
        opts.forceNew = true;
        other = IO.socket(Config.url_socket, opts);
        // Registered before connect so that no push is missed.
        other.on("sync_task_data", args -> otherTaskData.add((JSONObject) args[0]));
        other.connect();
    }

    @After
    public void disconnect() {
        // other stays null if connect failed before IO.socket returned.
        if (other != null) other.close();
    }

    // A local list saved on the server as the user's cloud list, then sent to the share sheet
    @Test
    public void shareLocalList() throws Exception {
        // In the argument order that ListsTest.addList uses, this is a local list (cloud 0) owned
        // by the user (owner 1), with no password.
        DothisList list = new DothisList(Functions.gen_list_id(), "Trip", "", "", Functions.gen_token(), 0, 0, 0, 1, 0, 0, 0, 0);
        String prefix = list.getPrefix();
        Config.myDB.addList(list);
        ArrayList<DothisTask> tasks = new ArrayList<>();
        for (String text : new String[]{"tent", "map", "food"}) {
            tasks.add(new DothisTask(prefix, Functions.gen_task_id(), text, "", 0, 0, 0));
        }
        Functions.saveTaskList(list, tasks);
        TasksActivity screen = open(TasksActivity.class, new Intent().putExtra("sel_prefix", prefix));
        // Sharing opens the password dialog; "pw" and the modify box go with the list to the
        // server.
        screen.findViewById(R.id.button_share_task_list).performClick();
        AlertDialog dialog = dialogWith(R.id.input_share_password);
        ((EditText) dialog.findViewById(R.id.input_share_password)).setText("pw");
        ((CheckBox) dialog.findViewById(R.id.check_share_modify)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The share sheet starts only after the server has answered, so this waits for it instead
        // of reading nextStarted once.
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text carries the list as "@" plus prefix, the same code form that load
        // accepts.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("@" + prefix));
        DothisList shared = Config.myDB.getList(prefix);
        assertEquals(1, shared.getCloud());
        assertEquals(1, shared.getOwner());
        assertEquals(1, shared.getModify());
        assertEquals("pw", shared.getSecret());
        // Asks the server directly with the same password, to prove the title and all three tasks
        // arrived.
        JSONObject answer = call("get_task_list", new JSONObject().put("prefix", prefix).put("password", "pw"));
        assertEquals("Trip", answer.getString("title"));
        assertEquals(3, answer.getJSONObject("tasks").length());
        // A fresh screen reads the list, now cloud, so its share button shows the green tint and
        // the share icon.
        FloatingActionButton button = open(TasksActivity.class, new Intent().putExtra("sel_prefix", prefix)).findViewById(R.id.button_share_task_list);
        assertEquals(screen.getColor(R.color.colorGreen), button.getBackgroundTintList().getDefaultColor());
        assertEquals(R.drawable.ic_share_for_btn, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    // Load by code with a password, as the owner, by a link, and the errors
    @Test
    public void loadFromCloud() throws Exception {
        // share arguments are owner, secret, pry, modify, title, then task texts; the prefix is
        // the one share generated.
        String prefix = share(OTHER, "pw", "0", "0", "Shop", "milk", "eggs", "bread").getString("prefix");
        load("@" + prefix);
        // A wrong password must leave the password dialog up again, since the next enter waits for
        // that same dialog.
        enter(R.id.input_password_for_load, "nope");
        toast(R.string.text_error_password_is_not_correct);
        enter(R.id.input_password_for_load, "pw");
        toast(R.string.text_task_list_ready_for_use);
        // A successful load moves on to the main screen.
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        DothisList list = Config.myDB.getList(prefix);
        assertEquals(1, list.getCloud());
        assertEquals(0, list.getOwner());
        assertEquals("Shop", list.getTitle());
        // Tasks come back in the order the other phone sent them, joined by newlines.
        assertEquals("milk\neggs\nbread", Functions.getTasksInTextFormat(Config.myDB.getAllTasksByPrefix(prefix)));

        // Saved under the app's own Config.u_id, so loading with the ":owner" suffix yields owner
        // 1; editRules shows that the same suffix on another user's list still gives 0.
        String mine = share(Config.u_id, "pw2", "0", "0", "Mine", "a").getString("prefix");
        load("@" + mine + ":owner");
        toast(R.string.text_task_list_ready_for_use);
        assertEquals(1, Config.myDB.getList(mine).getOwner());

        // Error cases in order: a prefix already stored, an empty code, a prefix never saved, and
        // a list deleted on the server.
        load("@" + prefix);
        toast(R.string.text_error_task_list_already_exist);
        load("");
        toast(R.string.text_error_check_your_code_or_link);
        load("@" + Functions.gen_list_id());
        toast(R.string.text_error_cant_load_task_list);
        String gone = share(OTHER, "", "0", "0", "Gone", "a").getString("prefix");
        call("del_task_list", new JSONObject().put("u_id", OTHER).put("prefix", gone));
        load("@" + gone);
        toast(R.string.text_error_cant_load_task_list);
        // With no active network the app reports no connection. This stays in force for the rest
        // of the test, so it comes last among the loads.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        load("@" + Functions.gen_list_id());
        toast(R.string.text_error_no_connect_internet);

        // A VIEW intent fills the code field with the "@" path of its URI; only the field is
        // checked, not a load.
        LoadFromCloudActivity link = open(LoadFromCloudActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://todoapp.example/@abc1")));
        assertEquals("@abc1", ((EditText) link.findViewById(R.id.input_prefix_for_load)).getText().toString());
    }

    // Ticks, titles (on the open list's header too) and deletes by the other phone reach the app; a view-only
    // list refuses ticks
    @Test
    public void liveSync() throws Exception {
        JSONObject camp = share(OTHER, "", "0", "0", "Camp", "tent", "map");
        String prefix = camp.getString("prefix");
        // Picks whichever task id the JSON iterator yields first.
        String t_id = camp.getJSONObject("tasks").keys().next();
        load("@" + prefix);
        toast(R.string.text_task_list_ready_for_use);
        JSONObject tick = new JSONObject().put("u_id", OTHER).put("prefix", prefix).put("secret", "").put("t_id", t_id).put("done", "1").put("comment", "");
        assertEquals("true", call("set_task_data", tick).getString("status"));
        // The other phone's tick is pushed by the server and stored locally without any action in
        // the app.
        await(() -> Config.myDB.getTaskByTId(t_id).getDone() == 1);
        TasksActivity open = open(TasksActivity.class, new Intent().putExtra("sel_prefix", prefix));
        // put changes camp itself, so save_task_list resends the whole list with only the title
        // changed.
        call("save_task_list", camp.put("title", "Camping"));
        await(() -> Config.myDB.getList(prefix).getTitle().equals("Camping"));
        // Rebinding the rows makes the header refresh Config.task_list_title; idle lets that bind
        // run.
        open.tasks.getAdapter().notifyDataSetChanged();
        idle(1);
        assertEquals("Camping", Config.task_list_title.getText().toString());
        call("del_task_list", new JSONObject().put("u_id", OTHER).put("prefix", prefix));
        // A deletion by the other phone marks the local list deleted (1) instead of removing it.
        await(() -> Config.myDB.getList(prefix).getDeleted() == 1);

        // pry "1" makes the list view-only for the app.
        String look = share(OTHER, "", "1", "0", "Look", "a", "b").getString("prefix");
        load("@" + look);
        toast(R.string.text_task_list_ready_for_use);
        TasksActivity screen = open(TasksActivity.class, new Intent().putExtra("sel_prefix", look));
        // Position 1 is the first task, because position 0 of the tasks screen holds the list
        // header.
        ListsTest.row(screen.tasks, 1, R.id.task_layout).performClick();
        toast(R.string.text_view_only);
        // Even a direct send with done set is refused with the same toast, and the stored task
        // keeps done 0.
        DothisTask task = Config.myDB.getAllTasksByPrefix(look).get(0);
        task.setDone(1);
        Functions.sendTaskDataToServer(Config.myDB.getList(look), task);
        toast(R.string.text_view_only);
        assertEquals(0, Config.myDB.getTaskByTId(task.getTId()).getDone());
    }

    // A comment on a done task is cut to 360, sent, and reaches the other phone
    @Test
    public void commentOnDoneTask() throws Exception {
        JSONObject gifts = share(OTHER, "", "0", "0", "Gifts", "card", "cake");
        String prefix = gifts.getString("prefix");
        String t_id = gifts.getJSONObject("tasks").keys().next();
        // The task is marked done on the server before loading, so the loaded copy is already done
        // and its comment button applies.
        call("set_task_data", new JSONObject().put("u_id", OTHER).put("prefix", prefix).put("secret", "").put("t_id", t_id).put("done", "1"));
        load("@" + prefix);
        toast(R.string.text_task_list_ready_for_use);
        otherTaskData.clear();
        TasksActivity screen = open(TasksActivity.class, new Intent().putExtra("sel_prefix", prefix));
        ListsTest.row(screen.tasks, 1, R.id.button_task_add_comment).performClick();
        // 400 characters, over the 360 limit; both the copy pushed to the other phone and the
        // local copy must hold only the first 360.
        String comment = "c".repeat(400);
        enter(R.id.input_task_comment, comment);
        await(() -> !otherTaskData.isEmpty());
        assertEquals(t_id, otherTaskData.peek().getString("t_id"));
        assertEquals(comment.substring(0, 360), otherTaskData.peek().getString("comment"));
        await(() -> Config.myDB.getTaskByTId(t_id).getComment().length() == 360);
    }

    // With the server down the sync dialog gives up after max_time_waiting_progress_sync; with it up it closes on the answer
    @Test
    public void syncDialogWithoutServer() throws Exception {
        // The app must notice the loss of its connection before the load, or the sync dialog would
        // not take the no-server path.
        stopServer();
        await(() -> !Config.is_socket_connected);
        // A 2 s wait keeps the timeout short. The finally block restores 13 and restarts the
        // server even if an assertion fails, so the following tests still have a server.
        Config.max_time_waiting_progress_sync = 2;
        try {
            load("@" + Functions.gen_list_id());
            assertTrue(Config.progress_sync);
            // The dialog is up while progress_sync is set; the no-server toast shows, and then the
            // dialog closes by itself once the wait runs out.
            assertTrue(Config.dialog_sync.isShowing());
            toast(R.string.text_error_no_server_connection);
            await(() -> !Config.dialog_sync.isShowing());
            assertFalse(Config.progress_sync);
        } finally {
            Config.max_time_waiting_progress_sync = 13;
            startServer();
        }
        await(() -> Config.is_socket_connected);
        // With the server back, an unknown prefix gets an answer, and that answer alone closes the
        // dialog.
        load("@" + Functions.gen_list_id());
        assertTrue(Config.dialog_sync.isShowing());
        toast(R.string.text_error_cant_load_task_list);
        await(() -> !Config.dialog_sync.isShowing());
        assertFalse(Config.progress_sync);
    }

    // rules: the owner's u_id goes only to the owner; others edit only while the owner allows it
    @Test
    public void editRules() throws Exception {
        // modify "1" lets users other than the owner edit.
        JSONObject open = share(OTHER, "", "0", "1", "Open", "tea", "jam");
        String prefix = open.getString("prefix");
        // ":owner" from a user who is not the owner still gives owner 0.
        load("@" + prefix + ":owner");
        toast(R.string.text_task_list_ready_for_use);
        assertEquals(0, Config.myDB.getList(prefix).getOwner());
        editFirstTask(prefix, "green tea");
        // The edit must show up both locally and in the server's copy of the tasks.
        await(() -> Config.myDB.getTaskByPrefixAndText(prefix, "green tea") != null);
        assertTrue(call("get_task_list", new JSONObject().put("prefix", prefix)).getJSONObject("tasks").toString().contains("green tea"));
        // The owner withdraws editing and renames in one save; waiting for the new title makes
        // sure the change reached the app before it tries to edit again.
        call("save_task_list", open.put("modify", "0").put("title", "Closed"));
        await(() -> Config.myDB.getList(prefix).getTitle().equals("Closed"));
        editFirstTask(prefix, "black tea");
        toast(R.string.text_error_editing_prohibited);
        assertEquals(null, Config.myDB.getTaskByPrefixAndText(prefix, "black tea"));
    }

    /** Waits (bounded) for answers from other threads while the main looper runs. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Checked once first, so a condition that already holds costs no waiting.
        boolean holds = done.getAsBoolean();
        // At most 200 rounds. Each moves the main looper's clock on by 100 ms and sleeps 50 ms of
        // real time so socket threads can deliver, about 10 s in all; assertTrue fails if the
        // condition never held.
        for (int i = 0; i < 200 && !holds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            holds = done.getAsBoolean();
        }
        assertTrue(holds);
    }

    static Intent started() throws InterruptedException {
        // A one-element array, because the lambda cannot assign a local variable; it keeps the
        // first non-null intent taken from the queue.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = nextStarted()) != null);
        return next[0];
    }

    static void toast(int text_id) throws InterruptedException {
        String text = RuntimeEnvironment.getApplication().getString(text_id);
        // Reset after a match, so a later call for the same text (for example
        // text_task_list_ready_for_use in a row) cannot match an old toast.
        await(() -> ShadowToast.showedToast(text));
        ShadowToast.reset();
    }

    static AlertDialog dialogWith(int view_id) throws InterruptedException {
        // Requiring the view inside the showing dialog picks out the right dialog when others were
        // shown before it.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(view_id) != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types the text into the dialog that shows the view and presses yes. */
    static void enter(int view_id, String text) throws InterruptedException {
        AlertDialog dialog = dialogWith(view_id);
        ((EditText) dialog.findViewById(view_id)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static void load(String code) {
        // Opens a fresh load screen each time and calls its button handler directly, with no view.
        LoadFromCloudActivity screen = open(LoadFromCloudActivity.class, new Intent());
        ((EditText) screen.findViewById(R.id.input_prefix_for_load)).setText(code);
        screen.addTaskListFromCloudClick(null);
    }

    static void editFirstTask(String prefix, String text) throws InterruptedException {
        TasksActivity screen = open(TasksActivity.class, new Intent().putExtra("sel_prefix", prefix));
        // Row 1 is the first task; its edit button opens the text dialog that enter fills in.
        ListsTest.row(screen.tasks, 1, R.id.button_menu_task_edit).performClick();
        enter(R.id.input_task_text, text);
    }

    /** The other phone saves a new list on the server; returns what it sent. */
    JSONObject share(String owner, String secret, String pry, String modify, String title, String... texts) throws Exception {
        // Each task gets a new id, done "0" and an empty comment, in the shape the server stores.
        JSONObject tasks = new JSONObject();
        for (String text : texts) {
            tasks.put(Functions.gen_task_id(), new JSONObject().put("text", text).put("done", "0").put("comment", ""));
        }
        JSONObject list = new JSONObject().put("u_id", owner).put("prefix", Functions.gen_list_id()).put("token", "")
                .put("secret", secret).put("pry", pry).put("modify", modify).put("title", title).put("tasks", tasks);
        // The server acknowledges a save with status "true"; anything else fails here.
        assertEquals("true", call("save_task_list", list).getString("status"));
        return list;
    }

    JSONObject call(String event, JSONObject data) throws InterruptedException {
        BlockingQueue<JSONObject> answer = new LinkedBlockingQueue<>();
        // The acknowledgement callback runs on the socket thread and hands its answer over through
        // the queue.
        other.emit(event, new Object[]{data}, args -> answer.add((JSONObject) args[0]));
        // Waits at most 10 s; no answer leaves null and fails the assertion.
        JSONObject json = answer.poll(10, TimeUnit.SECONDS);
        assertTrue(json != null);
        return json;
    }
}
