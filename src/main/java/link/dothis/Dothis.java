/*
 * Application subclass that sets up shared state when the process starts and keeps one Socket.IO
 * connection to Config.url_socket open while the app is visible. onCreate fills Config fields in
 * order: preferences, database, billing SKU list, night mode, socket, user id and lists. The
 * process lifecycle callbacks then cancel or schedule a disconnect five minutes after the app
 * leaves the foreground. getSocket builds the socket once and attaches listeners that write server
 * pushes ("sync_data", "sync_task_data") into Config.myDB and then reload the list and task
 * adapters through Functions. Connection state is mirrored in Config.is_socket_connected, and
 * onConnect asks for a fresh list sync on every connect.
 */
package link.dothis;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CustomizedExceptionHandler;

public class Dothis extends Application implements LifecycleObserver {

    /**
     * Set to true on the process ON_STOP event and to false on ON_START, so it is true only while
     * no activity of the app is visible.
     */
    public static boolean isAppInBackground = false;
    /**
     * Assigned in onCreate, so getAppContext returns null if called before the Application has
     * been created.
     */
    private static Context appContext;
    /**
     * Instance cached by getSocket. No shown code sets it back to null, so every later getSocket
     * call returns this same socket with its listeners already attached.
     */
    private static Socket mSocket;

    /**
     * Created in onCreate on the main thread. It holds the delayed disconnect posted when the app
     * goes to the background, so that onMoveToForeground can cancel it.
     */
    private Handler handler_disconnect;

    /**
     * Connects only when Config.mSocket is null or not connected, so the repeated calls from
     * onCreate and onMoveToForeground don't start a second connection.
     */
    public static void connectSocket() {
        if (Config.mSocket == null || !Config.mSocket.connected()) {
            Config.mSocket = getSocket();
            Functions.myLog("start mSocket.connect()");
            Config.mSocket.connect();
        }
    }

    /**
     * Disconnects and clears Config.mSocket. The private cached mSocket stays set, so the next
     * connectSocket reconnects that same socket object instead of building a new one.
     */
    public static void disconnectSocket() {
        if (Config.mSocket != null || Config.mSocket.connected()) {
            Functions.myLog("start mSocket.disconnect()");
            Config.mSocket.disconnect();
            Config.mSocket = null;
        }
    }

    /**
     * Gets the global Context object.
     *
     * @return Global context
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Creates the socket once and registers its event listeners.
     *
     * @return Socket
     */
    public static Socket getSocket() {
        // The socket is built and its listeners are registered only on the first call, so later
        // calls never add duplicate handlers.
        if (mSocket == null) {
            try {
                IO.Options opts = new IO.Options();

                // WebSocket only, with no polling transport. Timeout and reconnection delay are in
                // milliseconds: 10 s to connect and 2.5 s between retries.
                opts.transports = new String[]{"websocket"};
                opts.timeout = 10000;
                opts.reconnectionDelay = 2500;

                mSocket = IO.socket(Config.url_socket, opts);
                mSocket.on(Socket.EVENT_CONNECT, onConnect);
                // A disconnect goes to the same listener as a connection error, so both only log
                // and mark the socket as not connected.
                mSocket.on(Socket.EVENT_DISCONNECT, onConnectError);
                mSocket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);

                // Applies a single task change pushed by the server. For example, with "done":"0"
                // and "comment":"x" the task is stored as not done with an empty comment, because
                // a comment is kept only when done is "1".
                mSocket.on("sync_task_data", new Emitter.Listener() {
                    @Override
                    public void call(final Object... args) {

                        // Events that arrive without a payload are ignored.
                        if (args != null && args.length >= 1 && args[0] != null) {

                            JSONObject dataObj = (JSONObject) args[0];
                            Functions.myLog("sync_task_data:" + dataObj.toString());

                            try {

                                //{"status":"true","t_id":"egJH8c","done":"1","comment":""}

                                if (dataObj.has("status") && "true".equalsIgnoreCase(dataObj.get("status").toString())) {

                                    // Task ids shorter than six characters skip the database
                                    // write. The lists adapter below is still reloaded whenever
                                    // status is "true".
                                    if (dataObj.has("t_id") && dataObj.get("t_id").toString().length() >= 6) {

                                        String t_id = dataObj.get("t_id").toString();

                                        int sync_task_done = 0;
                                        String sync_task_comment = "";

                                        if (dataObj.has("done") && "1".equalsIgnoreCase(dataObj.get("done").toString())) {
                                            sync_task_done = 1;

                                            if (dataObj.has("comment") && dataObj.get("comment").toString().length() >= 1) {
                                                sync_task_comment = dataObj.get("comment").toString();
                                            }
                                        }

                                        // The database is updated before the adapters reload, so
                                        // that the reload reads the new state.
                                        Config.myDB.setTaskDoneAndComment(t_id, sync_task_done, sync_task_comment);
                                        Functions.reloadTasksArrayAndAdapter();
                                    }

                                    Functions.reloadListsArrayAndAdapter();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        }

                    }
                });
                // Full resync of the lists the server returns, keyed by list prefix. Only lists
                // that already exist locally (getList returns non-null) and whose access is "true"
                // are changed, so unknown prefixes are ignored and this handler never creates
                // lists.
                mSocket.on("sync_data", new Emitter.Listener() {
                    @Override
                    public void call(final Object... args) {

                        if (args != null && args.length >= 1 && args[0] != null) {

                            JSONObject dataObj = (JSONObject) args[0];
                            Functions.myLog("sync_data:" + dataObj.toString());

                            try {

                                if (dataObj.has("status") && "true".equalsIgnoreCase(dataObj.get("status").toString())) {

                                    if (dataObj.has("lists")) {
                                        // The sync time is recorded as soon as a "lists" object
                                        // arrives, even if none of its lists match a local one.
                                        Config.last_sync_data = Functions.getTimestamp();

                                        JSONObject jso_lists = dataObj.getJSONObject("lists");
                                        Iterator<String> iter = jso_lists.keys();
                                        while (iter.hasNext()) {
                                            String list_key = iter.next();

                                            JSONObject jso_list = jso_lists.getJSONObject(list_key);

                                            DothisList sync_list = Config.myDB.getList(list_key);

                                            if (sync_list != null) {

                                                if (jso_list.has("access") && "true".equalsIgnoreCase(jso_list.get("access").toString())) {

                                                    // Any "del" value other than "0" or empty marks the
                                                    // list as deleted. Its tasks are left in the
                                                    // database in this branch.
                                                    if (jso_list.has("del")
                                                            && !"0".equalsIgnoreCase(jso_list.get("del").toString())
                                                            && !"".equalsIgnoreCase(jso_list.get("del").toString())
                                                    ) {

                                                        // List deleted
                                                        Functions.myLog("DELETED (" + list_key + ")!!!!!!!!");

                                                        sync_list.setDeleted(1);

                                                        // Flags the list that is currently open as deleted,
                                                        // using a case-insensitive prefix match.
                                                        if (Config.open_list_prefix != null && Config.open_list_prefix.length() >= 1 && Config.open_list_prefix.equalsIgnoreCase(list_key)) {
                                                            Config.open_list_deleted = true;
                                                        }
                                                    } else {

                                                        // A "tasks" object is required here. Without one,
                                                        // getJSONObject throws and the catch below ends
                                                        // processing for this list and for all lists after
                                                        // it.
                                                        JSONObject jso_tasks = jso_list.getJSONObject("tasks");

                                                        Iterator<String> iter_tasks = jso_tasks.keys();

                                                        // An empty tasks object leaves the local title and
                                                        // tasks unchanged, so a sync carrying no tasks
                                                        // cannot clear a list.
                                                        if (jso_tasks.length() >= 1) {

                                                            if (jso_list.has("title")) {
                                                                sync_list.setTitle(jso_list.get("title").toString());
                                                            }

                                                            // delete all tasks of the list
                                                            Config.myDB.deleteTasksByPrefix(list_key);

                                                            // All replacement tasks share one update timestamp.
                                                            // item numbers them in key iteration order, so three
                                                            // tasks get items 0, 1 and 2.
                                                            int time_update = Functions.getTimestamp();

                                                            int item = 0;
                                                            while (iter_tasks.hasNext()) {

                                                                String task_id = iter_tasks.next();
                                                                JSONObject sync_task = jso_tasks.getJSONObject(task_id);

                                                                int sync_task_done = 0;
                                                                String sync_task_comment = "";
                                                                String sync_task_text = "";

                                                                // Same rule as in sync_task_data: a comment is kept
                                                                // only for tasks whose done value is "1".
                                                                if (sync_task.has("done") && "1".equalsIgnoreCase(sync_task.get("done").toString())) {
                                                                    sync_task_done = 1;

                                                                    if (sync_task.has("comment") && sync_task.get("comment").toString().length() >= 1) {
                                                                        sync_task_comment = sync_task.get("comment").toString();
                                                                    }
                                                                }

                                                                if (sync_task.has("text") && sync_task.get("text").toString().length() >= 1) {
                                                                    sync_task_text = sync_task.get("text").toString();
                                                                }

                                                                // Tasks are inserted fresh after
                                                                // deleteTasksByPrefix, so each sync replaces the
                                                                // list's tasks rather than merging with them.
                                                                Config.myDB.addTask(new DothisTask(list_key, task_id, sync_task_text, sync_task_comment, sync_task_done, time_update, item));

                                                                item++;
                                                            }

                                                            Functions.reloadTasksArrayAndAdapter();

                                                        }

                                                    }

                                                    // Runs for every accessible local list, whether or
                                                    // not it was deleted, and saves the deleted flag or
                                                    // the new title.
                                                    Config.myDB.updateList(sync_list);

                                                    // update the title of the open list
                                                    try {
                                                        // The UI is touched only when the current activity
                                                        // is a running TasksActivity, matched by simple
                                                        // class name. The change is posted with
                                                        // runOnUiThread because view updates must happen on
                                                        // the UI thread.
                                                        if (Config.this_activity != null && !Config.this_activity.isFinishing() && Config.this_activity.getClass().getSimpleName().equalsIgnoreCase("TasksActivity")) {

                                                            Activity this_activity = Config.this_activity;
                                                            this_activity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {

                                                                    // Updates the title only when the synced list is the
                                                                    // one that is open. An empty title shows the
                                                                    // placeholder string in gray instead.
                                                                    if (Config.task_list_title != null && Config.open_list_prefix.equalsIgnoreCase(sync_list.prefix)) {
                                                                        ((TasksActivity) this_activity).sel_item_list.setTitle(sync_list.getTitle());

                                                                        if (sync_list.getTitle().length() >= 1) {

                                                                            Config.task_list_title.setText(sync_list.getTitle());
                                                                            Config.task_list_title.setTextColor(Config.this_activity.getResources().getColor(R.color.colorText));
                                                                        } else {
                                                                            Config.task_list_title.setText(Config.this_activity.getString(R.string.text_title));

                                                                            Config.task_list_title.setTextColor(Config.this_activity.getResources().getColor(R.color.colorTextGray));
                                                                        }
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    } catch (Exception e) {
                                                    }


                                                }

                                            }
                                        }

                                        // Lists are reloaded once, after every list in the payload
                                        // has been processed.
                                        Functions.reloadListsArrayAndAdapter();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }

                });

                // The server uses this event to ask for a resync. A "true" status calls
                // Functions.serverSyncTaskLists.
                mSocket.on("task_list_reload", new Emitter.Listener() {
                    @Override
                    public void call(final Object... args) {
                        if (args != null && args.length >= 1 && args[0] != null) {

                            JSONObject dataObj = (JSONObject) args[0];
                            Functions.myLog("task_list_reload:" + dataObj.toString());

                            try {
                                if (dataObj.has("status") && "true".equalsIgnoreCase(dataObj.get("status").toString())) {
                                    Functions.serverSyncTaskLists();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

                // On a "true" status, stores the current timestamp as last_sync_user. onCreate
                // checks this value against a one-week interval before sending user data again.
                mSocket.on("sync_user_data", new Emitter.Listener() {
                    @Override
                    public void call(final Object... args) {
                        if (args != null && args.length >= 1 && args[0] != null) {

                            JSONObject dataObj = (JSONObject) args[0];
                            Functions.myLog("sync_set_user:" + dataObj.toString());

                            try {
                                if (dataObj.has("status") && "true".equalsIgnoreCase(dataObj.get("status").toString())) {
                                    Functions.tagSaveInt("last_sync_user", Functions.getTimestamp());
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });


            } catch (URISyntaxException e) {
                // An invalid Config.url_socket is treated as fatal and rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
        return mSocket;
    }

    static Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Functions.myLog("onConnectError():" + args[0].toString());
            Config.is_socket_connected = false;
        }
    };

    /**
     * Runs on each successful connect. It marks the socket as connected, then calls
     * serverSetJoinPrefix before serverSyncTaskLists, in that order.
     */
    static Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Functions.myLog("onConnect()");
            Config.is_socket_connected = true;
            // after connect
            Functions.serverSetJoinPrefix();
            Functions.serverSyncTaskLists();
        }
    };

    static Emitter.Listener onReconnect = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Functions.myLog("onReconnect()");
        }
    };

    /**
     * Sets up shared Config state in this order: preferences and editor, database, billing, night
     * mode, socket, user id, then lists and push subscriptions.
     */
    @Override
    public void onCreate() {

        // Installs a process-wide handler for uncaught exceptions on any thread without its own
        // handler. It is built with an external storage path and is set before the rest of startup
        // can throw.
        Thread.setDefaultUncaughtExceptionHandler(new CustomizedExceptionHandler("/storage/emulated/0/"));

        Functions.myLog("Dothis -->");

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate();
        appContext = this;

        // Registers for process-wide lifecycle events, which call the annotated onMoveToForeground
        // and onMoveToBackground methods.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        Config.myPref = PreferenceManager.getDefaultSharedPreferences(this);
        Config.myPrefSave = Config.myPref.edit();

        // The database helper is created only once per process.
        if (Config.myDB == null) {
            Config.myDB = new DBHelper(this);
        }

        // Billing knows a single SKU, "premium".
        Config.skuList = new ArrayList<>();
        Config.skuList.add("premium");

        AppBilling.build(this);
        AppBilling.start();

        // A saved dark-mode preference forces night mode. Otherwise the system's current night
        // flag from the configuration is examined.
        if (Functions.tagLoadBool("enable_dark_mode")) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {

            // fix dark mode
            int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (nightMode) {
                case Configuration.UI_MODE_NIGHT_YES:
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
                case Configuration.UI_MODE_NIGHT_NO:
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
            }

            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        // Created before the first connect, so that the background callback always has a handler
        // to post to.
        handler_disconnect = new Handler();
        connectSocket();

        // u_id
        String u_id = Functions.tagLoad("u_id");
        Functions.myLog("load u_id:" + u_id);
        // A stored id of at most one character counts as missing. A new id is generated and saved
        // for later launches.
        if (u_id.length() <= 1) {
            u_id = Functions.gen_user_id();
            Functions.myLog("new u_id:" + u_id);
            Functions.tagSave("u_id", u_id);
        }
        Config.u_id = u_id;

        // week 604800s
        if (Functions.getTimestamp() - Functions.tagLoadInt("last_sync_user") >= 604800) {
            Functions.myLog("time!!! serverSendUserData())");
            // Sends user data when the last confirmed sync is a week or more old. last_sync_user
            // changes only when the server acknowledges through "sync_user_data", so failed sends
            // are retried on the next start.
            Functions.serverSendUserData();
        }


        // LOAD LISTS
        Config.lists_array = null;
        Functions.reloadListsArrayAndAdapter();

        // disable_push
        if (Functions.tagLoadBool("disable_push") == false) {
            // Push subscriptions are renewed on every start unless the user has disabled push.
            Functions.resubscribeAllPush();
        }
    }

    /**
     * Called when the whole app goes to the background. It schedules a disconnect 300000 ms (five
     * minutes) later, and each call posts another runnable.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        isAppInBackground = true;
        Functions.myLog("isAppInBackground: " + String.valueOf(isAppInBackground));

        // disconnect after 300 sec in background
        handler_disconnect.postDelayed(new Runnable() {
            @Override
            public void run() {
                Functions.myLog("handler_disconnect 300 sec END ");
                disconnectSocket();
            }
        }, 300 * 1000);
    }

    /**
     * Removes every pending disconnect and reconnects if needed. Billing restarts when at least
     * 1800 s (30 minutes) have passed since Config.billingLastStart.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        isAppInBackground = false;
        Functions.myLog("isAppInBackground: " + String.valueOf(isAppInBackground));

        if (handler_disconnect != null) {
            handler_disconnect.removeCallbacksAndMessages(null);
        }

        connectSocket();

        if (Functions.getTimestamp() - Config.billingLastStart >= 1800) {
            Functions.myLog("Dothis() -> restart AppBilling() ->");
            AppBilling.start();
        }
    }

}
