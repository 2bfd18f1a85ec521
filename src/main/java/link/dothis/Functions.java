/*
 * Static helpers that the app's screens, socket callbacks and push code call for preferences, ids,
 * navigation, dialogs, notifications, push topics and server requests. They share state kept in
 * Config: the current activity, the database, the list and task arrays with their adapters, the
 * socket and the sync flags. These calls expect that state to be set up before they run. A list
 * edit reaches saveTaskList. A local list is written to the database at once. A cloud list first
 * goes through emitWithSync, which connects the socket and shows the sync dialog, and the database
 * step runs only after the server acknowledges with status "true". After storing, the reload
 * helpers refresh the arrays and notify the adapters on the main thread, and goActivity replaces
 * the current screen with the next one.
 */
package link.dothis;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import io.socket.client.Ack;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers: preferences, navigation, dialogs, notifications, push topics and the requests
 * the app sends to the cloud server.
 */
public class Functions {

    private static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Its first 26 characters are the lower-case letters, which gen_list_id uses for the first
     * character of a list id.
     */
    private static final String LOWER_AND_DIGITS = "abcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * One generator serves every id helper below, so ids are drawn from a single shared sequence.
     */
    private static final Random random = new Random();

    public static void myLog(String text) {
        Log.d(Config.TAG, text);
    }

    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    /**
     * Seconds since the epoch, cut to an int after the division, so the value fits the int fields
     * that use it.
     */
    public static int getTimestamp() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

//    tags

    public static void tagSave(String tag, String value) {
        // apply() writes the preference in the background, and a tagLoad call made right after
        // already sees the new value.
        Config.myPrefSave.putString(tag, value).apply();
    }

    public static String tagLoad(String tag) {
        // A tag that was never saved reads as the empty string. tagLoadBool and tagLoadInt read it
        // as false and 0.
        return Config.myPref.getString(tag, "");
    }

    public static void tagSaveBool(String tag, boolean value) {
        Config.myPrefSave.putBoolean(tag, value).apply();
    }

    public static boolean tagLoadBool(String tag) {
        return Config.myPref.getBoolean(tag, false);
    }

    public static void tagSaveInt(String tag, int value) {
        Config.myPrefSave.putInt(tag, value).apply();
    }

    public static int tagLoadInt(String tag) {
        return Config.myPref.getInt(tag, 0);
    }

//    context

    /**
     * The large font setting gives a context with a larger font scale; without it the context is
     * returned as it is.
     */
    public static Context adjustFontSize(Context context) {
        if (!tagLoadBool("enable_large_font")) return context;
        // The configuration is copied so the scale is set only on the returned context and the
        // activity's own configuration stays as it is. For example, a default scale of 1.0 becomes
        // 1.15.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.fontScale = 1.15f;
        return context.createConfigurationContext(configuration);
    }

    /**
     * master true applies Config.master_lang to the context's resources, false the device's
     * language.
     */
    public static void updateLangResources(Context context, boolean master) {
        Locale locale = master ? new Locale(Config.master_lang) : Locale.getDefault();
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        // This changes the Resources object the context shares, so strings loaded afterwards
        // through these resources come in the chosen language.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null here, which counts as offline. So does a network that
        // exists but is not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static String clearInputText(String text) {
        return text.trim();
    }

//    ids

    private static String randomString(String chars, int length) {
        // Draws each of the length characters at random from chars, so a length of 0 gives an
        // empty string.
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < length; i++) {
            result.append(chars.charAt(random.nextInt(chars.length())));
        }
        return result.toString();
    }

    /**
     * Lower-case letters and digits, since a typed code is lower-cased before it is looked up.
     */
    public static String gen_list_id() {
        // The result has 8 characters: 1 lower-case letter, then 7 characters that are lower-case
        // letters or digits.
        return randomString(LOWER_AND_DIGITS.substring(0, 26), 1) + randomString(LOWER_AND_DIGITS, 7);
    }

    public static String gen_user_id() {
        // The result has 16 characters: 1 letter of either case, then 15 letters or digits.
        return randomString(LETTERS, 1) + randomString(LETTERS + "0123456789", 15);
    }

    public static String gen_token() {
        // 32 characters, each a letter of either case or a digit.
        return randomString(LETTERS + "0123456789", 32);
    }

    /**
     * Starts with a letter, so no task id looks like a number (the server keeps tasks in key
     * order).
     */
    public static String gen_task_id() {
        // The result has 10 characters in all.
        return randomString(LETTERS, 1) + randomString(LETTERS + "0123456789", 9);
    }

    public static String androidId() {
        // Reads the platform's per-device ANDROID_ID through the application context, so no
        // activity is needed.
        return Settings.Secure.getString(Dothis.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String pseudoString() {
        // Joins the build fields into one string. nameUUIDFromBytes then gives the same name-based
        // UUID each time for the same fields, so the value stays stable on one device across runs.
        String build_str = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT + Build.HARDWARE;
        return UUID.nameUUIDFromBytes(build_str.getBytes()).toString();
    }

    public static String devId() {
        String android_id = androidId();
        // A null or empty ANDROID_ID falls back to the id built from the build fields.
        if (android_id != null && android_id.length() >= 1) return android_id;
        return pseudoString();
    }

//    navigation

    /**
     * Opens the screen from Config.this_activity and finishes the screen that is left. Runs on the
     * UI thread, so socket callbacks may call it too.
     */
    private static void goActivity(final Class<?> activity_class, final String prefix) {
        // The activity is read once, so the runnable still starts from and finishes the screen
        // that was current when the call was made.
        final Activity activity = Config.this_activity;
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Intent intent = new Intent(activity, activity_class);
                // The target screen reads the chosen list from the "sel_prefix" extra. Screens
                // that take no list get no extra.
                if (prefix != null) intent.putExtra("sel_prefix", prefix);
                activity.startActivity(intent);
                // Finishing the current screen keeps only one of these screens on the back stack
                // at a time.
                activity.finish();
            }
        });
    }

    public static void goMain() {
        // No list is open on Main, so a push for the list left shows again.
        Config.open_list_prefix = "";
        goActivity(MainActivity.class, null);
    }

    public static void goHello() {
        goActivity(HelloActivity.class, null);
    }

    public static void goHowToUse() {
        goActivity(HowToUseActivity.class, null);
    }

    public static void goMore() {
        goActivity(MoreActivity.class, null);
    }

    public static void goDev() {
        goActivity(DevActivity.class, null);
    }

    public static void goLoadFromCloud() {
        goActivity(LoadFromCloudActivity.class, null);
    }

    public static void goTaskList(String prefix) {
        goActivity(TasksActivity.class, prefix);
    }

    /**
     * An empty prefix opens the editor for a new list.
     */
    public static void goEditTaskList(String prefix) {
        goActivity(TasksEditActivity.class, prefix);
    }

    public static void goDothisSite(String path) {
        // The path is joined directly onto Config.url_site, so it must carry whatever separator
        // the site's URL needs.
        Config.this_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Config.url_site + path)));
    }

    public static void goNotificationSettings() {
        // This opens the system settings page for this app's notifications. The package name tells
        // the page which app to show.
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, Config.this_activity.getPackageName());
        Config.this_activity.startActivity(intent);
    }

//    lists and tasks

    private static void runOnUi(Runnable runnable) {
        // On the main thread the runnable runs at once. From any other thread, such as a socket
        // callback, it is posted to the main thread, because adapters must be changed there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    private static void toastOnUi(final int text_id) {
        final Activity activity = Config.this_activity;
        // With no current activity, or one that is finishing, the message is dropped, because
        // there is no screen to show it on.
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    showToast(activity, activity.getString(text_id), Toast.LENGTH_LONG);
                }
            });
        }
    }

    public static void reloadListsArrayAndAdapter() {
        // The array is replaced before the list counters are refreshed and before the adapter is
        // told, so the adapter redraws from the new data.
        Config.lists_array = Config.myDB.getAllLists();
        Config.myDB.refreshCountListStat();
        if (Config.lists_adapter != null) {
            runOnUi(new Runnable() {
                public void run() {
                    Config.lists_adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Loads the tasks of the open list; an empty list when it has none, so the tasks screen never
     * sees null.
     */
    public static void reloadTasksArrayAndAdapter() {
        ArrayList<DothisTask> tasks = Config.myDB.getAllTasksByPrefix(Config.open_list_prefix);
        // When no list is open, open_list_prefix is "", and whatever the database returns for ""
        // is shown.
        Config.tasks_array = tasks != null ? tasks : new ArrayList<DothisTask>();
        if (Config.tasks_adapter != null) {
            runOnUi(new Runnable() {
                public void run() {
                    Config.tasks_adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * The texts of the tasks, one task a line.
     */
    public static String getTasksInTextFormat(ArrayList<DothisTask> tasks) {
        ArrayList<String> texts = new ArrayList<>();
        if (tasks != null) {
            for (DothisTask task : tasks) {
                texts.add(task.getText());
            }
        }
        // A null or empty task list gives "". For example, tasks "milk" and "bread" give
        // "milk\nbread".
        return TextUtils.join("\n", texts);
    }

    /**
     * One task a line, also split at commas when that setting is on. Empty tasks are dropped.
     */
    public static String[] getTasksArrayFromTextList(String text) {
        // The separator is a regex character class. Each \r or \n, and also each comma when the
        // setting is on, cuts the text into pieces.
        String separator = tagLoadBool("enable_comma_as_separator") ? "[\\r\\n,]" : "[\\r\\n]";
        ArrayList<String> tasks = new ArrayList<>();
        for (String task : text.split(separator)) {
            // Trimming before the length check drops blank pieces as well as empty ones. For
            // example, with commas on, "a, b\r\n\r\nc" gives [a, b, c]. With commas off it gives
            // [a, b, c] as two items: "a, b" and "c".
            task = task.trim();
            if (task.length() >= 1) tasks.add(task);
        }
        return tasks.toArray(new String[0]);
    }

    /**
     * A task whose text the list already has keeps its t_id, done flag and comment; any other text
     * becomes a new task.
     */
    public static void saveTasksListAfterEditTask(DothisList list, String[] texts) {
        ArrayList<DothisTask> tasks = new ArrayList<>();
        HashSet<String> used_t_ids = new HashSet<>();
        for (String text : texts) {
            // Finds a stored task of this list whose text matches, so a line that was only moved
            // keeps its identity.
            DothisTask task = Config.myDB.getTaskByPrefixAndText(list.getPrefix(), text);
            // the same text twice: the second one is a task of its own
            if (task == null || !used_t_ids.add(task.getTId())) {
                task = new DothisTask(list.getPrefix(), gen_task_id(), text, "", 0, getTimestamp(), 0);
            }
            // The text is set on both paths, so every task in the list carries exactly the text of
            // its line.
            task.setText(text);
            tasks.add(task);
        }
        saveTaskList(list, tasks);
    }

    /**
     * A local list is stored at once. A cloud list is stored only after the server accepted it.
     */
    public static void saveTaskList(final DothisList list, final ArrayList<DothisTask> tasks) {
        String all_text = "";
        for (int i = 0; i < tasks.size(); i++) {
            DothisTask task = tasks.get(i);
            // Each task's position is stored in item, numbered 0 to n-1 in the order the list was
            // passed in.
            task.setItem(i);
            all_text = all_text + task.getText() + " ";
        }
        String preview_text = all_text.trim();
        // The preview is the task texts joined with spaces. A preview of 31 or more characters is
        // cut to its first 30. For example, a 45-character preview keeps characters 0 to 29, and a
        // 30-character one is kept whole.
        list.setTitleAlt(preview_text.length() >= 31 ? preview_text.substring(0, 30) : preview_text);
        list.setTimeUpdate(getTimestamp());

        Runnable store = new Runnable() {
            public void run() {
                // All stored tasks of the list are deleted and the given ones are added again.
                // This rewrite is what removes tasks that are gone from the edit.
                Config.myDB.deleteTasksByPrefix(list.getPrefix());
                for (DothisTask task : tasks) {
                    Config.myDB.addTask(task);
                }
                Config.myDB.updateList(list);
                reloadListsArrayAndAdapter();
                reloadTasksArrayAndAdapter();
                // For a cloud list this runnable runs in the socket's acknowledgement, so the
                // reloads and the navigation run after the server replied.
                goTaskList(list.getPrefix());
            }
        };

        // Any value other than 1 counts as a local list.
        if (list.getCloud() != 1) {
            store.run();
        } else {
            try {
                emitWithSync("save_task_list", taskListData(list, tasks), store);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The month counts (m_tl_total, m_tl_cloud) start again at 0 when m_tl_stat is not this
     * month; the all-time counts (tl_total, tl_cloud) only grow.
     */
    public static void plusCountListsStats(int total, int cloud) {
        int month = Calendar.getInstance().get(Calendar.MONTH);
        // Calendar.MONTH runs from 0 to 11. For example, if m_tl_stat is 3 and the month is now 4,
        // both month counts go back to 0 before total and cloud are added. A tag that was never
        // saved reads 0, which matches January.
        if (tagLoadInt("m_tl_stat") != month) {
            tagSaveInt("m_tl_stat", month);
            tagSaveInt("m_tl_total", 0);
            tagSaveInt("m_tl_cloud", 0);
        }
        tagSaveInt("m_tl_total", tagLoadInt("m_tl_total") + total);
        tagSaveInt("m_tl_cloud", tagLoadInt("m_tl_cloud") + cloud);
        tagSaveInt("tl_total", tagLoadInt("tl_total") + total);
        tagSaveInt("tl_cloud", tagLoadInt("tl_cloud") + cloud);
    }

//    dialogs

    private static AlertDialog.Builder dialogBuilder(String message) {
        // The builder is tied to the current activity, so callers first check canShowDialog.
        return new AlertDialog.Builder(Config.this_activity, R.style.AppDialogStyle).setMessage(message);
    }

    private static boolean canShowDialog() {
        // A finishing activity cannot show a new dialog, so every dialog helper returns early when
        // this is false.
        return Config.this_activity != null && !Config.this_activity.isFinishing();
    }

    /**
     * An owner's cloud list that is not deleted is first marked deleted on the server.
     */
    public static void dialogDelTaskList(final DothisList list) {
        if (list == null || !canShowDialog()) return;
        dialogBuilder(Config.this_activity.getString(R.string.text_question_delete_task_list))
                .setPositiveButton(Config.this_activity.getString(R.string.text_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Runnable delete = new Runnable() {
                            public void run() {
                                // The list row and its tasks are deleted, then its push topic is
                                // dropped. The list array is reloaded before leaving for Main, so
                                // Main shows the list as gone.
                                Config.myDB.deleteTaskListByPrefix(list.getPrefix());
                                Config.myDB.deleteTasksByPrefix(list.getPrefix());
                                unsubscribeTaskListPush(list.getPrefix());
                                reloadListsArrayAndAdapter();
                                goMain();
                            }
                        };
                        // Only a live cloud list that this user owns needs the server's consent.
                        // Lists that are local, shared with this user or already deleted are
                        // removed from this device only.
                        if (list.getCloud() == 1 && list.getOwner() == 1 && list.getDeleted() != 1) {
                            try {
                                emitWithSync("del_task_list", userData().put("prefix", list.getPrefix()), delete);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            delete.run();
                        }
                    }
                })
                .setNegativeButton(Config.this_activity.getString(R.string.text_no), null)
                .show();
    }

    /**
     * A local list is first saved on the server as the user's cloud list; then its code and link
     * go to the share sheet.
     */
    public static void dialogShare(final DothisList list) {
        if (list == null || !canShowDialog()) return;
        if (list.getCloud() == 1) {
            shareTaskList(list);
            return;
        }
        View view = Config.this_activity.getLayoutInflater().inflate(R.layout.dialog_share, null);
        final EditText input_password = (EditText) view.findViewById(R.id.input_share_password);
        final CheckBox check_pry = (CheckBox) view.findViewById(R.id.check_share_pry);
        final CheckBox check_modify = (CheckBox) view.findViewById(R.id.check_share_modify);
        dialogBuilder(Config.this_activity.getString(R.string.text_share_save_in_cloud))
                .setView(view)
                .setPositiveButton(Config.this_activity.getString(R.string.text_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The typed password is trimmed and stored as the list's secret. A blank
                        // field gives an empty secret.
                        list.setSecret(clearInputText(input_password.getText().toString()));
                        list.setPry(check_pry.isChecked() ? 1 : 0);
                        list.setModify(check_modify.isChecked() ? 1 : 0);
                        ArrayList<DothisTask> tasks = Config.myDB.getAllTasksByPrefix(list.getPrefix());
                        try {
                            // A list whose tasks cannot be read from the database is sent with no
                            // tasks.
                            emitWithSync("save_task_list", taskListData(list, tasks != null ? tasks : new ArrayList<DothisTask>()), new Runnable() {
                                public void run() {
                                    // These steps run only after the server accepts, so a refused
                                    // upload leaves the list marked as local. After the count
                                    // rises by one cloud list, the socket joins the rooms of all
                                    // cloud lists, push topics are renewed and the share sheet
                                    // opens.
                                    list.setCloud(1);
                                    list.setOwner(1);
                                    Config.myDB.updateList(list);
                                    plusCountListsStats(0, 1);
                                    serverSetJoinPrefix();
                                    resubscribeAllPush();
                                    reloadListsArrayAndAdapter();
                                    shareTaskList(list);
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(Config.this_activity.getString(R.string.text_cancel), null)
                .show();
    }

    private static void shareTaskList(final DothisList list) {
        final Activity activity = Config.this_activity;
        if (activity == null || activity.isFinishing()) return;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The link and the code both use "@" plus the list prefix. The code is what a user
                // types to open the list.
                String link = "https://" + Config.url_for_link + "/@" + list.getPrefix();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.text_share_task_list, "@" + list.getPrefix(), link));
                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.text_share_via)));
            }
        });
    }

    public static void dialogBuyPro() {
        if (!canShowDialog()) return;
        dialogBuilder(Config.this_activity.getString(R.string.text_buy_pro_offer, Config.price_always))
                .setPositiveButton(Config.this_activity.getString(R.string.text_buy), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Buys the first product id in Config.skuList, so that list must not be
                        // empty when this button is pressed.
                        AppBilling.buy(Config.skuList.get(0));
                    }
                })
                .setNegativeButton(Config.this_activity.getString(R.string.text_cancel), null)
                .show();
    }

    public static void dialogAvailableInOnlyPro(String message) {
        if (!canShowDialog()) return;
        dialogBuilder(message)
                .setPositiveButton(Config.this_activity.getString(R.string.text_upgrade), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialogBuyPro();
                    }
                })
                .setNegativeButton(Config.this_activity.getString(R.string.text_cancel), null)
                .show();
    }

    public static void showRateDialog() {
        if (!canShowDialog()) return;
        dialogBuilder(Config.this_activity.getString(R.string.text_rate_app))
                .setPositiveButton(Config.this_activity.getString(R.string.text_rate_now), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The market: link opens the store's page for this package. Setting
                        // hide_rate_app after the store opens keeps the offer from coming back.
                        Config.this_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Config.this_activity.getPackageName())));
                        tagSaveBool("hide_rate_app", true);
                    }
                })
                .setNeutralButton(Config.this_activity.getString(R.string.text_rate_later), null)
                .setNegativeButton(Config.this_activity.getString(R.string.text_rate_never), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        tagSaveBool("hide_rate_app", true);
                    }
                })
                .show();
    }

    public static void dialogLongClickInfo() {
        if (!canShowDialog()) return;
        dialogBuilder(Config.this_activity.getString(R.string.text_long_click_info))
                .setCancelable(false)
                .setPositiveButton(Config.this_activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        tagSaveBool("show_long_click_info", true);
                    }
                })
                .show();
    }

//    sync dialog

    /**
     * true sets Config.progress_sync and shows the sync dialog (unless one is showing); false
     * clears the flag, which closes the dialog.
     */
    public static void progressDialogSyncIfNeed(boolean show) {
        // The flag is set before the check, so a dialog that is already showing keeps waiting
        // instead of a second one being opened.
        Config.progress_sync = show;
        if (show && (Config.dialog_sync == null || !Config.dialog_sync.isShowing())) {
            new DialogSync().execute();
        }
    }

    /**
     * Shows the sync dialog until Config.progress_sync clears or
     * Config.max_time_waiting_progress_sync seconds pass; with test set it always waits that
     * long.
     */
    public static class DialogSync extends AsyncTask<Void, Void, Void> {

        /**
         * When true, the wait ignores Config.progress_sync and lasts the full time.
         */
        public boolean test = false;

        @Override
        protected void onPreExecute() {
            // The dialog is kept in Config.dialog_sync, so progressDialogSyncIfNeed can tell
            // whether one is already showing.
            if (canShowDialog()) {
                Config.dialog_sync = dialogBuilder(Config.this_activity.getString(R.string.text_sync_in_progress))
                        .setCancelable(false)
                        .create();
                Config.dialog_sync.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // For example, a limit of 10 seconds gives a deadline 10000 ms away. The flag is
            // checked every 100 ms, so the dialog closes at most about 0.1 s after the flag
            // clears.
            long time_end = System.currentTimeMillis() + Config.max_time_waiting_progress_sync * 1000L;
            while (System.currentTimeMillis() < time_end && (test || Config.progress_sync)) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early, and onPostExecute still closes the dialog.
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (Config.dialog_sync != null && Config.dialog_sync.isShowing()) {
                    Config.dialog_sync.dismiss();
                }
            } catch (Exception e) {
                // the activity of the dialog is already gone
            }
            // The flag is cleared here as well, so a wait that hit the time limit does not leave
            // the app marked as syncing.
            Config.progress_sync = false;
        }
    }

//    notifications

    public static void showNotification(Context context, int id, String title, String text) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channel_id = Config.TAG;
        // Notification channels exist only from Android O on. Creating the channel again with the
        // same id does not make a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(channel_id, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, StartActivity.class);
        // Tapping the notification starts StartActivity in a fresh task, which clears any screens
        // that were open.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The notification id is also the request code, so each id keeps its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes that PendingIntent when the same id is used again.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel_id)
                .setSmallIcon(R.drawable.ic_list_check)
                .setContentTitle(TextUtils.isEmpty(title) ? context.getString(R.string.app_name) : title)
                .setContentText(TextUtils.isEmpty(text) ? context.getString(R.string.text_all_tasks_done) : text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // Notifying again with an id that is already showing replaces that notification.
        notificationManager.notify(id, builder.build());
    }

    public static void cancelNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

//    push

    public static void subscribeTaskListPush(String prefix) {
        // The list prefix is the Firebase topic name. The map records the prefix so
        // unsubscribeAllPush can find it later.
        FirebaseMessaging.getInstance().subscribeToTopic(prefix);
        Config.task_list_push_subscribed.put(prefix, 1);
        myLog("subscribeTaskListPush() " + prefix);
    }

    public static void unsubscribeTaskListPush(String prefix) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(prefix);
        Config.task_list_push_subscribed.remove(prefix);
        myLog("unsubscribeTaskListPush() " + prefix);
    }

    public static void resubscribeAllPush() {
        // With push turned off nothing is subscribed. Lists already marked deleted on the server
        // are skipped.
        if (tagLoadBool("disable_push")) return;
        for (DothisList list : getCloudLists()) {
            if (list.getDeleted() != 1) subscribeTaskListPush(list.getPrefix());
        }
    }

    public static void unsubscribeAllPush() {
        // The keys are copied first because unsubscribeTaskListPush removes entries from the same
        // map. Removing from a map while iterating its live key set would throw
        // ConcurrentModificationException.
        for (String prefix : new ArrayList<>(Config.task_list_push_subscribed.keySet())) {
            unsubscribeTaskListPush(prefix);
        }
    }

//    server

    private static ArrayList<DothisList> getCloudLists() {
        ArrayList<DothisList> cloud_lists = new ArrayList<>();
        // A null result from the database gives an empty list, so callers can loop over the result
        // without a check.
        ArrayList<DothisList> lists = Config.myDB.getAllLists();
        if (lists != null) {
            for (DothisList list : lists) {
                if (list.getCloud() == 1) cloud_lists.add(list);
            }
        }
        return cloud_lists;
    }

    private static boolean isSocketConnected() {
        return Config.mSocket != null && Config.mSocket.connected();
    }

    private static JSONObject userData() throws JSONException {
        // Every request starts from this object holding the user id, and the caller adds the
        // request's own fields.
        return new JSONObject().put("u_id", Config.u_id);
    }

    private static JSONObject taskListData(DothisList list, ArrayList<DothisTask> tasks) throws JSONException {
        JSONObject jso_tasks = new JSONObject();
        for (DothisTask task : tasks) {
            // Tasks are keyed by their t_id, and each one carries its text, its done flag as a
            // string and its comment. For example: {"Ab12cd34ef": {"text": "milk", "done": "0",
            // "comment": ""}}.
            jso_tasks.put(task.getTId(), new JSONObject()
                    .put("text", task.getText())
                    .put("done", String.valueOf(task.getDone()))
                    .put("comment", task.getComment()));
        }
        return userData()
                .put("prefix", list.getPrefix())
                .put("token", list.getToken())
                .put("secret", list.getSecret())
                .put("pry", String.valueOf(list.getPry()))
                .put("modify", String.valueOf(list.getModify()))
                .put("title", list.getTitle())
                .put("tasks", jso_tasks);
    }

    /**
     * Sends a request that needs the server's answer while the sync dialog shows. The socket gets
     * Config.max_time_waiting_progress_sync seconds to connect and answer; on status "true"
     * on_success runs (on the socket's thread), otherwise the refusal or the missing answer is
     * toasted.
     */
    private static void emitWithSync(final String event, final JSONObject data, final Runnable on_success) {
        // Without a network no request is sent and no dialog is shown.
        if (!isNetworkAvailable(Dothis.getAppContext())) {
            toastOnUi(R.string.text_error_no_connect_internet);
            return;
        }
        myLog(event + ":" + data.toString());
        // connectSocket is called before the timer starts, so the first checks may find the socket
        // still connecting. The emit then waits for a later tick.
        Dothis.connectSocket();
        progressDialogSyncIfNeed(true);

        final AtomicBoolean answered = new AtomicBoolean(false);
        // The timer fires at once and then every 1000 ms, so num_check counts roughly whole
        // seconds spent waiting.
        final Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            int num_check = 0;
            boolean run_emit = false;

            @Override
            public void run() {
                num_check++;
                // run_emit makes sure the request is sent at most once, even though the timer
                // keeps ticking while it waits for the answer.
                if (!run_emit && Config.is_socket_connected && Config.mSocket != null) {
                    run_emit = true;
                    Config.mSocket.emit(event, data, new Ack() {
                        @Override
                        public void call(Object... args) {
                            // The acknowledgement and the timeout both claim answered with
                            // compareAndSet, so only the first of the two acts. An answer that
                            // comes after the timeout is ignored.
                            if (!answered.compareAndSet(false, true)) return;
                            timer.cancel();
                            // Clearing the flag lets the DialogSync wait loop end, and the dialog
                            // closes.
                            Config.progress_sync = false;
                            // A missing answer, or one that is not a JSONObject, is treated as {}.
                            // It then has no status and reaches the final branch.
                            JSONObject json = args != null && args.length >= 1 && args[0] instanceof JSONObject ? (JSONObject) args[0] : new JSONObject();
                            myLog(event + " ack:" + json.toString());
                            if ("true".equalsIgnoreCase(json.optString("status"))) {
                                on_success.run();
                            } else if ("view_only".equalsIgnoreCase(json.optString("error"))) {
                                toastOnUi(R.string.text_view_only);
                            } else if ("not_exist".equalsIgnoreCase(json.optString("error"))) {
                                toastOnUi(R.string.text_task_list_not_exist);
                            } else {
                                toastOnUi(R.string.text_error_editing_prohibited);
                            }
                        }
                    });
                }
                // For example, with a limit of 10, the tenth tick comes about 9 s after the first
                // one. If nothing has been answered by then, the timer stops and the toast reports
                // that the server could not be reached.
                if (num_check >= Config.max_time_waiting_progress_sync && answered.compareAndSet(false, true)) {
                    timer.cancel();
                    Config.progress_sync = false;
                    toastOnUi(R.string.text_error_no_server_connection);
                }
            }
        }, 0, 1000);
    }

    /**
     * Asks the server to join this socket to the rooms of the cloud lists.
     */
    public static void serverSetJoinPrefix() {
        // With no connected socket the request is skipped silently and not queued.
        if (!isSocketConnected()) return;
        try {
            JSONArray prefixes = new JSONArray();
            for (DothisList list : getCloudLists()) {
                prefixes.put(list.getPrefix());
            }
            Config.mSocket.emit("join_prefix", userData().put("prefixes", prefixes));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the state of the cloud lists; the server answers with "sync_data".
     */
    public static void serverSyncTaskLists() {
        if (!isSocketConnected()) return;
        try {
            JSONObject lists = new JSONObject();
            for (DothisList list : getCloudLists()) {
                // Each cloud list is sent with its secret, keyed by its prefix.
                lists.put(list.getPrefix(), new JSONObject().put("secret", list.getSecret()));
            }
            Config.mSocket.emit("sync_task_lists", userData().put("lists", lists));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The server answers with "sync_user_data". The socket keeps the request until it is
     * connected.
     */
    public static void serverSendUserData() {
        try {
            JSONObject data = userData()
                    .put("os", Config.os)
                    .put("app_ver", Config.app_ver)
                    .put("lang", Locale.getDefault().getLanguage())
                    .put("premium", tagLoadBool("is_premium_version") ? "1" : "0");
            Dothis.connectSocket();
            Config.mSocket.emit("set_user_data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a task's done flag and comment; on success the task is stored as sent.
     */
    public static void sendTaskDataToServer(DothisList list, final DothisTask task) {
        try {
            JSONObject data = userData()
                    .put("prefix", list.getPrefix())
                    .put("secret", list.getSecret())
                    .put("t_id", task.getTId())
                    .put("done", String.valueOf(task.getDone()))
                    .put("comment", task.getComment());
            emitWithSync("set_task_data", data, new Runnable() {
                public void run() {
                    // The database stores the comment only while the task is done. A task that is
                    // not done is stored with an empty comment.
                    Config.myDB.setTaskDoneAndComment(task.getTId(), task.getDone(), task.getDone() == 1 ? task.getComment() : "");
                    reloadTasksArrayAndAdapter();
                    reloadListsArrayAndAdapter();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
