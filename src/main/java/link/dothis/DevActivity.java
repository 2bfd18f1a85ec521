/*
 * Provides a developer screen whose handlers each take a View, the signature layout onClick
 * handlers use. They trigger maintenance actions such as wiping the local lists or tasks tables,
 * and test individual app features through Functions. onCreate stores the activity in
 * Config.this_activity and creates the shared Config.myDB helper if it is missing. Both must be
 * set before the handlers run, because the handlers show toasts through Config.this_activity and
 * delete through Config.myDB. Back navigation, whether the back button or the toolbar up arrow,
 * goes through Functions.goMain.
 */
package link.dothis;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.Locale;

public class DevActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is passed through Functions.adjustFontSize before the activity uses it.
        super.attachBaseContext(Functions.adjustFontSize(base));
    }

    /**
     * Clears only the lists table, while the tasks stay. delAllTasks is the separate handler for
     * tasks.
     */
    public void delAllLists(View v) {
        Functions.myLog("Dev:delAllLists()");
        Config.myDB.deleteAllLists();
    }

    public void delAllTasks(View v) {
        Functions.myLog("Dev:delAllTasks()");
        Config.myDB.deleteAllTasks();
    }

    @Override
    public void onBackPressed() {
        Functions.goMain();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Functions.adjustFontSize(this);
        setContentView(R.layout.activity_dev);

        // This is set before any handler can run, because the toasts below read
        // Config.this_activity, not this.
        Config.this_activity = this;

        // The helper is created only if missing, so a DBHelper already built elsewhere is reused.
        if (Config.myDB == null) {
            Config.myDB = new DBHelper(this);
        }

        // The default title is cleared, and the header text is shown in the toolbar's own TextView
        // instead.
        setTitle(null);
        Toolbar toolbar = findViewById(R.id.toolbar_dev);
        TextView toolbar_header = findViewById(R.id.toolbar_dev_header);
        toolbar_header.setText("/DEV");
        setSupportActionBar(toolbar);
        // Enabling the up arrow makes its taps reach onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // After goMain, the call still falls through to super, so the item is also passed to the
        // default handling.
        if (id == android.R.id.home) {
            Functions.goMain();
        }

        return super.onOptionsItemSelected(item);
    }

    public void testDevId(View v) {
        Functions.myLog("androidId():" + Functions.androidId() + " fId: pseudoString():" + Functions.pseudoString() + " devId:" + Functions.devId());
        Functions.showToast(Config.this_activity, Functions.devId(), Toast.LENGTH_SHORT);
    }

    public void testHello(View v) {
        Functions.myLog("testHello()");
        Functions.goHello();
    }

    public void testLocale(View v) {
        Functions.showToast(Config.this_activity, "configuration:" + Config.this_activity.getResources().getConfiguration().locale.getLanguage()
                + " default:" + Locale.getDefault().getLanguage() + " resource:" + Config.this_activity.getString(R.string.lang_code), Toast.LENGTH_SHORT);
    }

    public void testMesToken(View v) {
        Functions.myLog("testMesToken()");
        // The token arrives asynchronously, so the toast shows after the request completes. On
        // failure, the exception is logged and no toast is shown.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    Functions.myLog("Firebase getInstanceId failed" + task.getException());
                    return;
                }
                String token = task.getResult().getToken();
                Functions.myLog(token);
                Functions.showToast(Config.this_activity, token, Toast.LENGTH_SHORT);
            }
        });
    }

    public void testNotify(View v) {
        Functions.myLog("testNotify()");
        Functions.showNotification(getApplicationContext(), 0, "", "");
    }

    public void testRate(View v) {
        Functions.myLog("testRate()");
        Functions.showRateDialog();
    }

    public void testResetLastSyncUser(View v) {
        Functions.myLog("testResetLastSyncUser()");
        // Stores the current timestamp minus 604800, which is 7 × 24 × 3600.
        Functions.tagSaveInt("last_sync_user", Functions.getTimestamp() - 604800);
        Functions.showToast(Config.this_activity, "OK", Toast.LENGTH_SHORT);
    }

    public void testResetMonthStat(View v) {
        Functions.myLog("testResetMonth()");
        // Stores 13 under m_tl_stat, then calls plusCountListsStats with zero for both arguments.
        Functions.tagSaveInt("m_tl_stat", 13);
        Functions.plusCountListsStats(0, 0);
    }

    public void testServerSendUserData(View v) {
        Functions.myLog("serverSendUserData()");
        Functions.serverSendUserData();
        Functions.showToast(Config.this_activity, "OK", Toast.LENGTH_SHORT);
    }

    public void testShowMonthStat(View v) {
        Functions.myLog("testShowMonthStat()");
        Functions.showToast(Config.this_activity,
                "m_total:" + Functions.tagLoadInt("m_tl_total") + " m_cloud:" + Functions.tagLoadInt("m_tl_cloud") +
                        " total:" + Functions.tagLoadInt("tl_total") + "  cloud:" + Functions.tagLoadInt("tl_cloud"), Toast.LENGTH_LONG);
    }

    public void testShowSync(View v) {
        Functions.myLog("testShowSync()");
        Functions.DialogSync dialog = new Functions.DialogSync();
        // The test flag is set before execute so that the dialog task runs with it.
        dialog.test = true;
        dialog.execute();
    }

    public void testSubsTopic(View v) {
        Functions.myLog("testSubsTopic()");
        // Uses the fixed topic name test_subscribe, which testUnsubsTopic later undoes with the
        // same name.
        Functions.subscribeTaskListPush("test_subscribe");
        Functions.showToast(Config.this_activity, "OK", Toast.LENGTH_SHORT);
    }

    public void testUnsubsTopic(View v) {
        Functions.myLog("testUnsubsTopic()");
        Functions.unsubscribeTaskListPush("test_subscribe");
        Functions.showToast(Config.this_activity, "OK", Toast.LENGTH_SHORT);
    }
}
