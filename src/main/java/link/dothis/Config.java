/*
 * Process-wide static fields read and written from anywhere in the app. They hold the billing
 * client and product ids used by AppBilling, the started flag shared by AppWorker and
 * AutoStartService, the current activity and context, socket state, list adapters, database
 * helper, cached lists and tasks, and app constants. Nothing here is synchronized, and most fields
 * start null or empty until other code sets them.
 */
package link.dothis;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;

import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.List;

public class Config {

    /**
     * AppBilling treats index 0 as the premium product and reads it with get(0), so this list must
     * hold at least one id before billing results arrive.
     */
    public static List<String> skuList = new ArrayList<>();
    public static String price_month = "";
    public static String price_year = "";
    public static String price_always = "";
    public static BillingClient billingClient = null;
    /**
     * Zero while disconnected; AppBilling.start sets it to the setup time once setup finishes.
     */
    public static int billingLastStart = 0;

    /**
     * Used by AppBilling for toasts and to launch the purchase flow.
     */
    public static Activity this_activity = null;
    public static Context this_context = null;
    public static AlertDialog dialog_sync = null;
    public static Boolean progress_sync = false;
    /**
     * Becomes true once AppWorker has started MessagingService in this process.
     */
    public static Boolean start_messaging_service = false;
    public static String progress_stat = "";
    public static TextView task_list_title = null;

    public static String u_id = "";

    public static String open_list_prefix = null;
    public static boolean open_list_deleted = false;
    public static int last_sync_data = 0; //timestamp
    public static int max_time_waiting_progress_sync = 13;
    public static Boolean is_socket_connected = false;
    public static Socket mSocket = null;

    public static MainActivity.RecyclerViewAdapter lists_adapter = null;
    public static TasksActivity.RecyclerViewAdapter tasks_adapter = null;
    public static DBHelper myDB = null;

    public static String TAG = "dothis";
    public static String master_lang = "en";
    public static String os = "android";
    public static String app_ver = String.valueOf(26);
    public static String app_ver_name = "1.8";
    public static String app_mail = "team@todoapp.example";


    public static ArrayList<DothisTask> tasks_array = new ArrayList<DothisTask>();
    public static ArrayList<DothisList> lists_array = new ArrayList<DothisList>();

    public static String url_site = "https://todoapp.example";
    public static String url_for_link = "todoapp.example";
    /**
     * Taken from the dothis.url_socket system property when set, otherwise the default.
     */
    public static String url_socket = System.getProperty("dothis.url_socket", "https://todoapp.example");
    public static String url_socket_test = "https://todoapp.example";


    public static ContentValues task_list_total = new ContentValues();
    public static ContentValues task_list_done = new ContentValues();
    public static ContentValues task_list_push_subscribed = new ContentValues();

    public static SharedPreferences myPref = null;
    public static SharedPreferences.Editor myPrefSave = null;

}
