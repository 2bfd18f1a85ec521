/*
 * Settings and about screen. It shows the app type, version and a fixed label, sets each switch's
 * starting state from stored boolean tags, and writes every toggle back through
 * Functions.tagSaveBool. onResume repeats the premium and label setup from onCreate, using the
 * view fields that onCreate found, so that state is checked again each time the screen returns to
 * the foreground. The large-font and master-language toggles finish and restart this activity so
 * that new resources take effect, while the push and dark-mode toggles apply at once. Many
 * handlers act through Config.this_activity, which onCreate points at this instance.
 */
package link.dothis;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import java.util.Locale;

public class MoreActivity extends AppCompatActivity {

    /**
     * These views are kept as fields because onResume updates them again after onCreate has looked
     * them up; the lifecycle always runs onCreate first, so they are set by then.
     */
    TextView label_app_type;
    TextView label_app_version;
    TextView label_u_id;
    Button button_upgrade_version;

    /**
     * When the billing client is not ready, this only explains why, telling a missing network
     * connection apart from other billing failures. When it is ready, it opens the purchase dialog
     * through Functions.dialogBuyPro.
     */
    public void buyProClick(View view) {
        Functions.myLog("buyProClick()");
        if (!Config.billingClient.isReady()) {
            if (!Functions.isNetworkAvailable(Config.this_activity))
                Functions.showToast(Config.this_activity, Config.this_activity.getString(R.string.text_error_no_connect_internet), Toast.LENGTH_LONG);
            else
                Functions.showToast(Config.this_activity, Config.this_activity.getString(R.string.text_error_no_billing), Toast.LENGTH_LONG);
        } else
            Functions.dialogBuyPro();
    }

    /**
     * Builds a SENDTO intent with a mailto: URI for Config.app_mail and a bug-report subject, then
     * shows a chooser. An ActivityNotFoundException from startActivity is caught and shown as a
     * generic error toast.
     */
    public void contactEmailClick(View view) {
        Functions.myLog("contactEmailClick()");
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"+Config.app_mail));
            intent.putExtra(Intent.EXTRA_SUBJECT, Config.this_activity.getString(R.string.text_contact_repot_a_bug));
            startActivity(Intent.createChooser(intent, "E-mail..."));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(Config.this_activity, Config.this_activity.getString(R.string.text_error), Toast.LENGTH_LONG).show();
        }
    }


    public void goMainFromMoreClick(View view) {
        Functions.myLog("goMainFromMoreClick()");
        Functions.goMain();
    }

    public void goNotificationSettingsClick(View view) {
        Functions.myLog("goNotificationSettingsClick()");
        Functions.goNotificationSettings();
    }

    /**
     * Back always goes to the main screen through Functions.goMain instead of popping the back
     * stack, because super is not called.
     */
    @Override
    public void onBackPressed() {
        Functions.goMain();
    }

    /**
     * Wraps the base context in the result of Functions.adjustFontSize before the activity is
     * built, so resources read in onCreate see the adjusted configuration.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Functions.adjustFontSize(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Functions.adjustFontSize(this);
        setContentView(R.layout.activity_more);
        // This is set after setContentView. The Functions helpers and the listeners below use this
        // shared reference as the current screen.
        Config.this_activity = this;

        // The notification settings button is hidden below API 19 (KitKat).
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT) {
            ImageButton button_notifications_settings = (ImageButton) findViewById(R.id.button_notifications_settings);
            button_notifications_settings.setVisibility(View.GONE);
        }

        label_app_version = (TextView) findViewById(R.id.label_app_version);
        label_app_type = (TextView) findViewById(R.id.label_app_type);
        label_u_id = (TextView) findViewById(R.id.label_u_id);
        // Tapping the label decodes a fixed Base64 string, parses it as a URI, and opens it with
        // ACTION_VIEW in a new task.
        label_u_id.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = (new Intent(Intent.ACTION_VIEW))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setData(Uri.parse(
                                new String(Base64.decode("aHR0cHM6Ly90Lm1lL2FsZXhzdHJhbm5pa2xpdGU=", Base64.DEFAULT))));
                v.getContext().startActivity(intent);
            }
        });

        // This defaults to the free-version label. It becomes the premium label only when the
        // is_premium_version tag reads true, and that same case hides the upgrade button.
        String app_type = Config.this_activity.getString(R.string.text_free_version);

        button_upgrade_version = (Button) findViewById(R.id.button_upgrade_version);

        if (Functions.tagLoadBool("is_premium_version")) {
            button_upgrade_version.setVisibility(View.GONE);
            app_type = Config.this_activity.getString(R.string.text_premium_version);
        } else {
            button_upgrade_version.setVisibility(View.VISIBLE);
        }

        // The label text comes from decoding a fixed Base64 string to bytes and reading them with
        // the platform default charset.
        String label_u_id_text = new String(Base64.decode("TW9kZGVkIHdpdGgg8J+boQ==", Base64.DEFAULT));
        label_u_id.setText(label_u_id_text);

        label_app_type.setText(app_type);

        // Formats the line as "v.", then Config.app_ver_name, then Config.app_ver in parentheses.
        label_app_version.setText("v." + Config.app_ver_name + " ("+Config.app_ver+")");

        Switch switch_large_font = (Switch)findViewById(R.id.switch_large_font);
        Switch switch_comma_as_separator = (Switch)findViewById(R.id.switch_comma_as_separator);
        Switch switch_push_notification = (Switch)findViewById(R.id.switch_push_notification);
        Switch switch_enable_dark_mode = (Switch)findViewById(R.id.switch_enable_dark_mode);
        Switch switch_ui_master_lang = (Switch)findViewById(R.id.switch_ui_master_lang);
        Switch switch_sort_tasks_by_status = (Switch)findViewById(R.id.switch_sort_tasks_by_status);

        // The master-language switch starts visible and is hidden in two cases. The first is when
        // the option is off and the UI strings' lang_code already equals Config.master_lang. The
        // second is when the device locale's language equals Config.master_lang, ignoring case. In
        // the second case it is hidden even when the option is on.
        switch_ui_master_lang.setVisibility(View.VISIBLE);

        if (!Functions.tagLoadBool("enable_master_lang") && Config.this_activity.getString(R.string.lang_code).equalsIgnoreCase(Config.master_lang)) {
            switch_ui_master_lang.setVisibility(View.GONE);
        }

        Locale current = Locale.getDefault();
        if (current.getLanguage().equalsIgnoreCase(Config.master_lang)) {
            switch_ui_master_lang.setVisibility(View.GONE);
        }

        // Every checked state is set before any listener is attached below, so restoring the saved
        // values does not fire the save or restart logic.
        if (Functions.tagLoadBool("enable_large_font")) switch_large_font.setChecked(true);
        else switch_large_font.setChecked(false);

        if (Functions.tagLoadBool("enable_comma_as_separator")) switch_comma_as_separator.setChecked(true);
        else switch_comma_as_separator.setChecked(false);

        if (Functions.tagLoadBool("enable_dark_mode")) switch_enable_dark_mode.setChecked(true);
        else switch_enable_dark_mode.setChecked(false);

        // disable_push is stored inverted: the switch shows on when the tag reads false.
        if (Functions.tagLoadBool("disable_push")) switch_push_notification.setChecked(false);
        else switch_push_notification.setChecked(true);

        if (Functions.tagLoadBool("enable_sort_tasks_by_status")) switch_sort_tasks_by_status.setChecked(true);
        else switch_sort_tasks_by_status.setChecked(false);

        if (Functions.tagLoadBool("enable_master_lang")) switch_ui_master_lang.setChecked(true);
        else switch_ui_master_lang.setChecked(false);

        // Saves the choice and reloads the language resources on the current activity. It then
        // restarts this screen with its own intent, so the newly loaded strings are inflated.
        switch_ui_master_lang.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Functions.myLog("switch_ui_master_lang="+isChecked);

                if (isChecked) {
                    Functions.tagSaveBool("enable_master_lang", true);
                    Functions.updateLangResources(Config.this_activity, true);
                } else {
                    Functions.tagSaveBool("enable_master_lang", false);
                    Functions.updateLangResources(Config.this_activity, false);
                }

                // finish() runs before startActivity on the same intent. The
                // overridePendingTransition(0, 0) calls and FLAG_ACTIVITY_NO_ANIMATION suppress
                // the exit and enter animations, and CLEAR_TOP reuses the task entry.
                Intent intent = Config.this_activity.getIntent();
                Config.this_activity.overridePendingTransition(0, 0);
                Config.this_activity.finish();
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Config.this_activity.overridePendingTransition(0, 0);
                Config.this_activity.startActivity(intent);
            }
        });

        // Saves the font choice, then restarts the screen the same way. The font scale is only
        // applied through attachBaseContext and adjustFontSize when an activity is created, so a
        // restart is needed for it to show.
        switch_large_font.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Functions.myLog("switch_large_font="+isChecked);

                if (isChecked) {
                    Functions.tagSaveBool("enable_large_font", true);
                } else {
                    Functions.tagSaveBool("enable_large_font", false);
                }

                Intent intent = Config.this_activity.getIntent();
                Config.this_activity.overridePendingTransition(0, 0);
                Config.this_activity.finish();
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Config.this_activity.overridePendingTransition(0, 0);
                Config.this_activity.startActivity(intent);
            }
        });

        // Only stores the tag. There is no restart, so nothing on this screen changes.
        switch_comma_as_separator.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Functions.myLog("switch_comma_as_separator="+isChecked);

                if (isChecked) {
                    Functions.tagSaveBool("enable_comma_as_separator", true);
                } else {
                    Functions.tagSaveBool("enable_comma_as_separator", false);
                }
            }
        });

        // Only stores the sorting tag, with no restart and no immediate effect here.
        switch_sort_tasks_by_status.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Functions.myLog("switch_sort_tasks_by_status="+isChecked);

                if (isChecked) {
                    Functions.tagSaveBool("enable_sort_tasks_by_status", true);
                } else {
                    Functions.tagSaveBool("enable_sort_tasks_by_status", false);
                }
            }
        });

        // The tag is saved first in both branches. Checking clears disable_push and calls
        // resubscribeAllPush; unchecking sets it and calls unsubscribeAllPush.
        switch_push_notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Functions.myLog("switch_push_notification="+isChecked);

                if (isChecked) {
                    Functions.tagSaveBool("disable_push", false);
                    Functions.resubscribeAllPush();
                } else {
                    Functions.tagSaveBool("disable_push", true);
                    Functions.unsubscribeAllPush();
                }
            }
        });

        // Sets both the process-wide default night mode and this activity's local mode. The local
        // call switches the current screen right away, and the default covers activities created
        // later. The tag keeps the choice for later launches.
        switch_enable_dark_mode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Functions.myLog("switch_enable_dark_mode="+isChecked);

                if (isChecked) {
                    Functions.tagSaveBool("enable_dark_mode", true);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                } else {
                    Functions.tagSaveBool("enable_dark_mode", false);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                }
            }
        });
    }

    /**
     * Cancels notifications through Functions.cancelNotification, then re-applies the premium
     * label, upgrade button visibility, fixed label text and version line. A change to
     * is_premium_version while the screen was away therefore shows on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Functions.myLog("onResume()");
        Functions.cancelNotification(this);

        String app_type = Config.this_activity.getString(R.string.text_free_version);

        button_upgrade_version = (Button) findViewById(R.id.button_upgrade_version);

         if (Functions.tagLoadBool("is_premium_version")) {
            button_upgrade_version.setVisibility(View.GONE);
            app_type = Config.this_activity.getString(R.string.text_premium_version);
        } else {
            button_upgrade_version.setVisibility(View.VISIBLE);
        }

        String label_u_id_text = new String(Base64.decode("TW9kZGVkIHdpdGgg8J+boQ==", Base64.DEFAULT));
        label_u_id.setText(label_u_id_text);

        label_app_type.setText(app_type);

        label_app_version.setText("v." + Config.app_ver_name + " ("+Config.app_ver+")");
    }
}
