/*
 * Imports a shared task list from the server into the local database, using a code the user types
 * in or one taken from a link that opened the screen. The text after the last "@" is split on ":"
 * into a list prefix and an option. A prefix already stored locally is rejected. Otherwise a
 * request goes out over the shared socket once it reports connected, and the acknowledgement
 * rebuilds the list and its tasks locally. When the server denies access, a password dialog stores
 * the password in a field and calls addTaskListFromCloud again, reusing the prefix and option from
 * the last click. State is shared through Config: the current activity, the database, the socket,
 * its connection flag, the progress flag and the user id.
 */
package link.dothis;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;

import io.socket.client.Ack;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for loading a list by code; the fields below carry one request's parameters between the
 * click handler, the network callbacks and the password dialog.
 */
public class LoadFromCloudActivity extends AppCompatActivity {
    Toolbar toolbar;
    /**
     * Second part of the code after ":"; only "owner", in any letter case, changes the request.
     */
    String option = "";
    /**
     * Local and server key of the list; empty means no usable code was entered.
     */
    String prefix = "";
    /**
     * Empty on a first attempt; set only by the password dialog before a retry.
     */
    String password = "";
    EditText input_prefix_for_load;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the app's font-size adjustment before any resources are
        // resolved through it.
        super.attachBaseContext(Functions.adjustFontSize(newBase));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied once more on the activity itself after the base context is attached.
        Functions.adjustFontSize(this);
        setContentView(R.layout.activity_load_from_cloud);
        // Timer, socket and dialog callbacks reach this screen through this shared reference, and
        // every toast below is shown through it.
        Config.this_activity = this;
        Intent intent = getIntent();
        // The database helper is created only if no earlier screen has made it.
        if(Config.myDB==null) {
            Config.myDB = new DBHelper(this);
        }
        String action = intent.getAction();
        Uri data = intent.getData();
        setTitle(null);
        toolbar = (Toolbar) findViewById(R.id.toolbar_load_from_cloud);
        this.setSupportActionBar(toolbar);
        input_prefix_for_load = (EditText)findViewById(R.id.input_prefix_for_load);
        // When the screen is opened from a link, the text after the last "@" is put into the input
        // with an "@" in front. For example, ".../x@abc:owner" fills the field with "@abc:owner",
        // and a link with no "@" at all is copied whole after an added "@".
        if(Intent.ACTION_VIEW.equals(action) && data!=null){
            String url = data.toString();
            if(url.length()>=1){
                Functions.myLog("STRING:"+url);
                String[] string_array = url.split("@");
                if(string_array[string_array.length-1]!=null && string_array[string_array.length-1].length()>=1){
                    input_prefix_for_load.setText("@"+string_array[string_array.length-1]);
                }
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        Functions.myLog("onResume()");
        // Clears the app's notification whenever this screen comes to the front.
        Functions.cancelNotification(this);
    }
    @Override
    public void onBackPressed() {
        // Back does not just finish this screen; it goes through the app's own route to the main
        // screen.
        Functions.goMain();
    }
    /**
     * The View parameter gives the method the signature of a click handler; the method does not
     * use it.
     */
    public void goMainClick(View v){
        Functions.myLog("goMainClick()");
        Functions.goMain();
    }
    public void addTaskListFromCloudClick(View v){
        Functions.myLog("addTaskListFromCloudClick()");
        // Resets all three fields so that a code, option or password from an earlier attempt does
        // not carry over into this one.
        prefix = "";
        option = "";
        password = "";
        // The code is lowercased and trimmed, so "@ABC" and "@abc " both look up prefix "abc".
        String prefix_from_user = input_prefix_for_load.getText().toString().toLowerCase().trim();
        if(prefix_from_user!=null && prefix_from_user.length()>=1){
            // Example: "@abc:owner" splits to ["", "abc:owner"], and the last part is split again
            // on ":" into prefix "abc" and option "owner". An input made only of "@" characters
            // splits to an empty array, which the length check guards against.
            String[] string_array = prefix_from_user.split("@");
            if(string_array.length>=1 && string_array[string_array.length-1]!=null && string_array[string_array.length-1].length()>=1){
                prefix = string_array[string_array.length-1];
                String[] option_array = prefix.split(":");
                // A code without ":" or with an empty option, such as "abc" or "abc:", is used as
                // the prefix alone.
                if(option_array.length==1 && option_array[0]!=null && option_array[0].length()>=1){
                    prefix = option_array[0];
                }
                // With three or more parts, such as "a:b:c", only the first two are used. ":owner"
                // gives an empty prefix, which later leads to the check-your-code toast.
                if(option_array.length>=2 && option_array[1]!=null && option_array[1].length()>=1){
                    prefix = option_array[0];
                    option = option_array[1];
                }
            }
        }
        Functions.myLog("prefix:"+prefix+" option:"+option);
        addTaskListFromCloud();
    }
    /**
     * Reads prefix, option and password from the fields rather than from parameters, so the click
     * handler and the password retry both drive the same request.
     */
    public void addTaskListFromCloud(){
        Functions.myLog("addTaskListFromCloud()");
        if(prefix.length()>=1){
            // A list already stored under this prefix is reported as a duplicate, and nothing is
            // sent to the server.
            DothisList ddo_list_in_db = Config.myDB.getList(prefix);
            if(ddo_list_in_db!=null && ddo_list_in_db.getPrefix().length()>=1){
                // The finishing check keeps toasts from being shown on a screen that is closing.
                if(Config.this_activity!=null && !Config.this_activity.isFinishing()) {
                    Config.this_activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Functions.showToast(Config.this_activity, Config.this_activity.getString(R.string.text_error_task_list_already_exist), Toast.LENGTH_LONG);
                        }
                    });
                }
            }else{
                if(Config.this_activity!=null && !Config.this_activity.isFinishing()) {
                    // Without a network connection, the method stops here with a toast before any
                    // socket or timer is started.
                    if(!Functions.isNetworkAvailable(Config.this_activity)){
                        Config.this_activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Functions.showToast(Config.this_activity, Config.this_activity.getString(R.string.text_error_no_connect_internet), Toast.LENGTH_LONG);
                            }
                        });
                    }else {
                        // The request carries the prefix and the password, which is empty on a
                        // first try. The user id is added only for the "owner" option.
                        JsonObject data = new JsonObject();
                        data.addProperty("prefix", prefix);
                        data.addProperty("password", password);
                        if (option.equalsIgnoreCase("owner")) {
                            data.addProperty("u_id", Config.u_id);
                        }
                        Functions.myLog(data.toString());
                        // Starts connecting, then shows the sync progress. The timeout at
                        // Config.max_time_waiting_progress_sync and the acknowledgement each clear
                        // Config.progress_sync again.
                        Dothis.connectSocket();
                        Functions.progressDialogSyncIfNeed(true);
                        Timer timer = new Timer();
                        timer.purge();
                        // Polls every 1000 ms, starting at once, until the socket reports
                        // connected or Config.max_time_waiting_progress_sync ticks have passed.
                        // With a limit of 10 it gives up after about 10 seconds. timer.cancel()
                        // stops later ticks and the timer's thread but lets the current one finish.
                        timer.scheduleAtFixedRate(new TimerTask() {
                            // num_check counts ticks for the timeout; run_emit makes sure the
                            // request is emitted at most once per timer.
                            int num_check = 0;
                            boolean run_emit = false;

                            @Override
                            public void run() {
                                num_check++;
                                Functions.myLog("sendTaskDataToServer handler:" + num_check + " connected:" + Config.is_socket_connected.toString());
                                // The emit happens on the timer's thread as soon as the connection
                                // flag is seen.
                                if (Config.is_socket_connected && !run_emit) {
                                    runEmit();
                                    timer.cancel();
                                }
                                if (num_check == Config.max_time_waiting_progress_sync) {
                                    timer.cancel();
                                    // Ends the progress state so the rest of the app no longer
                                    // treats a sync as running.
                                    Config.progress_sync = false;
                                    if (Config.this_activity != null && !Config.this_activity.isFinishing()) {
                                        Config.this_activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Functions.showToast(Config.this_activity, Config.this_activity.getString(R.string.text_error_no_server_connection), Toast.LENGTH_LONG);
                                            }
                                        });
                                    }
                                }
                            }

                            // The Ack callback runs on a thread of the socket library, not on the
                            // main thread, which is why every toast in it goes through
                            // runOnUiThread.
                            public void runEmit() {
                                run_emit = true;
                                Config.mSocket.emit("get_task_list", data, new Ack() {
                                    @Override
                                    public void call(Object... args) {
                                        // A missing or null payload is only logged, and the
                                        // progress flag is still cleared below.
                                        if (args != null && args.length >= 1 && args[0] != null) {
                                            Functions.myLog("ack...");
                                            // The acknowledgement payload is cast to an org.json
                                            // JSONObject; all fields below are read from it.
                                            JSONObject json = (JSONObject) args[0];
                                            try {
                                                // Each of status, access and del defaults to an
                                                // empty string when absent, so a missing key never
                                                // matches the values compared below.
                                                String status_str = "";
                                                if (json.has("status")) {
                                                    status_str = json.get("status").toString();
                                                }
                                                String access_str = "";
                                                if (json.has("access")) {
                                                    access_str = json.get("access").toString();
                                                }
                                                String del_str = "";
                                                if (json.has("del")) {
                                                    del_str = json.get("del").toString();
                                                }
                                                // The caller counts as owner only when the returned
                                                // u_id is at least 5 characters long and equals
                                                // Config.u_id, ignoring letter case.
                                                int is_owner = 0;
                                                if (json.has("u_id") && json.get("u_id").toString().length() >= 5 && json.get("u_id").toString().equalsIgnoreCase(Config.u_id)) {
                                                    is_owner = 1;
                                                }
                                                // The list is loaded only when status is "true" and
                                                // del is absent or "0". Any other case gives the
                                                // cannot-load toast.
                                                if ("true".equalsIgnoreCase(status_str) && ("".equalsIgnoreCase(del_str) || "0".equalsIgnoreCase(del_str))) {
                                                    if ("true".equalsIgnoreCase(access_str)) {
                                                        // Removes any stored list and task rows for this
                                                        // prefix before inserting, so the import does not
                                                        // mix with old rows.
                                                        Config.myDB.deleteTaskListByPrefix(prefix);
                                                        Config.myDB.deleteTasksByPrefix(prefix);
                                                        try {
                                                            // A missing "tasks" object throws JSONException and
                                                            // lands in the catch below. No toast is shown in
                                                            // that case, but the progress flag is still cleared.
                                                            JSONObject tasks = json.getJSONObject("tasks");
                                                            Iterator<String> keys = tasks.keys();
                                                            // An empty task object gives the error toast. The
                                                            // deletes above have already run by then.
                                                            if (tasks != null && tasks.length() >= 1 && prefix.length() >= 1) {
                                                                // all task texts joined, used for the list summary
                                                                String all_text = "";
                                                                String key = "";
                                                                String text = "";
                                                                int num = 0;
                                                                int done = 0;
                                                                String comment = "";
                                                                // Each key becomes the task's id, and num records
                                                                // the order in which the keys are iterated, starting
                                                                // at 0.
                                                                while (keys.hasNext()) {
                                                                    key = keys.next();
                                                                    JSONObject json_task_info = tasks.getJSONObject(key);
                                                                    text = "";
                                                                    if (json_task_info.has("text")) {
                                                                        text = json_task_info.get("text").toString();
                                                                    }
                                                                    all_text = all_text + text + " ";
                                                                    done = 0;
                                                                    comment = "";
                                                                    // A task is marked done only when its "done" value
                                                                    // reads "1"; any other value, or none, leaves it
                                                                    // open.
                                                                    if (json_task_info.has("done") && "1".equalsIgnoreCase(json_task_info.get("done").toString())) {
                                                                        done = 1;
                                                                    }
                                                                    // Comments are copied only when the caller is not
                                                                    // the owner; an owner's tasks are stored with empty
                                                                    // comments.
                                                                    if (is_owner == 0 && json_task_info.has("comment")) {
                                                                        comment = json_task_info.get("comment").toString();
                                                                    }
                                                                    // Every task gets the current timestamp as its time
                                                                    // value.
                                                                    DothisTask ddo_task = new DothisTask(prefix, key, text, comment, done, Functions.getTimestamp(), num);
                                                                    num++;
                                                                    Config.myDB.addTask(ddo_task);
                                                                }
                                                                String title = "";
                                                                String summary = "";
                                                                String secret = "";
                                                                String token = "";
                                                                int pry = 0;
                                                                int modify = 0;
                                                                int list_item = 0;
                                                                // Stored as a cloud list, so resubscribeAllPush
                                                                // below subscribes to it.
                                                                int list_cloud = 1;
                                                                int list_done = 0;
                                                                int list_deleted = 0;
                                                                // Unlike the optional keys, "title" is read without
                                                                // a has() check. A reply without it throws
                                                                // JSONException after the tasks are already stored,
                                                                // and no list row is added.
                                                                title = json.get("title").toString();
                                                                String preview_text = all_text.trim();
                                                                // The summary is the first 30 characters of the
                                                                // joined texts. For example, "Buy milk" and "Call
                                                                // Bob" give "Buy milk Call Bob" (17 characters),
                                                                // which is kept whole, while a 45-character text is
                                                                // cut to 30.
                                                                if (preview_text.length() >= 31) {
                                                                    summary = preview_text.substring(0, 30);
                                                                } else {
                                                                    summary = preview_text;
                                                                }
                                                                // Secret and token are stored only when they are
                                                                // non-empty; otherwise they stay "".
                                                                if (json.has("secret") && json.get("secret").toString().length() >= 1) {
                                                                    secret = json.get("secret").toString();
                                                                }
                                                                if (json.has("token") && json.get("token").toString().length() >= 1) {
                                                                    token = json.get("token").toString();
                                                                }
                                                                // The pry and modify flags become 1 only when the
                                                                // server sends "1".
                                                                if (json.has("pry") && "1".equalsIgnoreCase(json.get("pry").toString())) {
                                                                    pry = 1;
                                                                }
                                                                if (json.has("modify") && "1".equalsIgnoreCase(json.get("modify").toString())) {
                                                                    modify = 1;
                                                                }
                                                                // Arguments follow the constructor order: prefix,
                                                                // title, summary, secret, token, pry, modify, cloud
                                                                // flag, owner flag, deleted flag, timestamp, item
                                                                // count and done count.
                                                                DothisList ddo_list = new DothisList(prefix, title, summary, secret, token, pry, modify, list_cloud, is_owner, list_deleted, Functions.getTimestamp(), list_item, list_done);
                                                                Config.myDB.addList(ddo_list);
                                                                // Refreshes the in-memory lists and their adapters,
                                                                // then reports the joined prefixes to the server and
                                                                // renews the push subscriptions, so the new list
                                                                // shows up and receives updates.
                                                                Functions.reloadListsArrayAndAdapter();
                                                                Functions.reloadTasksArrayAndAdapter();
                                                                Functions.serverSetJoinPrefix();
                                                                Functions.resubscribeAllPush();
                                                                if (Config.this_activity != null && !Config.this_activity.isFinishing()) {
                                                                    Config.this_activity.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            Functions.showToast(Config.this_activity, Config.this_activity.getString(R.string.text_task_list_ready_for_use), Toast.LENGTH_LONG);
                                                                        }
                                                                    });
                                                                }
                                                                // After a successful import the app returns to the
                                                                // main screen.
                                                                Functions.goMain();
                                                            } else {
                                                                if (Config.this_activity != null && !Config.this_activity.isFinishing()) {
                                                                    Config.this_activity.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            Functions.showToast(Config.this_activity, Config.this_activity.getString(R.string.text_error_creating_task_list), Toast.LENGTH_LONG);
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    } else if ("false".equalsIgnoreCase(access_str)) {
                                                        if (Config.this_activity != null && !Config.this_activity.isFinishing()) {
                                                            Config.this_activity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if(password.length()>=1) {
                                                                        Functions.showToast(Config.this_activity, Config.this_activity.getString(R.string.text_error_password_is_not_correct), Toast.LENGTH_LONG);
                                                                    }
                                                                    dialogPasswordLoadTaskListFromCloud();
                                                                }
                                                            });
                                                        }
                                                    } else {
                                                        if (Config.this_activity != null && !Config.this_activity.isFinishing()) {
                                                            Config.this_activity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    Functions.showToast(Config.this_activity, Config.this_activity.getString(R.string.text_error), Toast.LENGTH_LONG);
                                                                }
                                                            });
                                                        }
                                                    }
                                                } else {
                                                    if (Config.this_activity != null && !Config.this_activity.isFinishing()) {
                                                        Config.this_activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Functions.showToast(Config.this_activity, Config.this_activity.getString(R.string.text_error_cant_load_task_list), Toast.LENGTH_LONG);
                                                            }
                                                        });
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }else{
                                            Functions.myLog("ack...error!");
                                        }
                                        // Runs after every acknowledgement, whether it failed or
                                        // succeeded, ending the progress state.
                                        Config.progress_sync = false;
                                    }
                                });
                            }
                        }, 0, 1000);
                    }
                }
            }
        }else{
            if(Config.this_activity!=null && !Config.this_activity.isFinishing()) {
                Config.this_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Functions.showToast(Config.this_activity, Config.this_activity.getString(R.string.text_error_check_your_code_or_link), Toast.LENGTH_LONG);
                    }
                });
            }
        }
    }
    /**
     * Asks for the list's password and retries the load with it. Cancelling ends the attempt and
     * leaves the input field as it was.
     */
    public void dialogPasswordLoadTaskListFromCloud(){
        if(Config.this_activity!=null && !Config.this_activity.isFinishing()) {
            LayoutInflater inflater = getLayoutInflater();
            View convertView = inflater.inflate(R.layout.dialog_load_from_cloud, null);
            // The dialog cannot be dismissed by tapping outside it. Both buttons get null
            // listeners here and are rewired after show(), because getButton returns them only
            // once the dialog is shown.
            final AlertDialog dialog = new AlertDialog.Builder(Config.this_activity, R.style.AppDialogStyle).setView(convertView).setCancelable(false)
                    .setPositiveButton(Config.this_activity.getString(R.string.text_yes), null)
                    .setNegativeButton(Config.this_activity.getString(R.string.text_cancel), null)
                    .setMessage(Config.this_activity.getString(R.string.text_task_list_is_password_protected)).show();
            final EditText input_password_for_load = (EditText) convertView.findViewById(R.id.input_password_for_load);
            Button positive_button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // This listener replaces the default one, so the dialog stays open while the password
            // field is empty.
            positive_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The password goes into the field that addTaskListFromCloud sends. The prefix
                    // and option stay as the last click set them.
                    password = input_password_for_load.getText().toString();
                    if (password.length() >= 1) {
                        dialog.cancel();
                        // The retry runs 500 ms later through a Handler on the main thread's
                        // looper, after the dialog has been cancelled.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                addTaskListFromCloud();
                            }
                        }, 500);
                    }
                }
            });
            Button negative_button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            negative_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closes the dialog; no request is sent and the progress state is not touched.
                    dialog.cancel();
                }
            });
        }
    }
}
