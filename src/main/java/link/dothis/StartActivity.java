/*
 * Splash screen. It applies the font scale and, when the device language is the master language or
 * the option is enabled, the master-language resources, all before inflating its layout. It then
 * queues strike-through steps on the start label on the main-thread handler. A final queued step
 * routes to the hello screen when the hello_was_shown tag is false, and to the main screen
 * otherwise.
 */
package link.dothis;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;
import java.util.Timer;

public class StartActivity extends AppCompatActivity {

    TextView label_start;


    /**
     * Counts the leading characters currently struck through. It grows by one per step and never
     * passes the label length.
     */
    int count_strike = 0;
    int count_click = 0;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Functions.adjustFontSize(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Functions.adjustFontSize(this);

        Locale current = Locale.getDefault();
        // Language resources are updated before setContentView so the inflated layout uses them.
        if (current.getLanguage().equalsIgnoreCase(Config.master_lang) || Functions.tagLoadBool("enable_master_lang")) {
            Functions.updateLangResources(this, true);
        }

        setContentView(R.layout.activity_start);
        Config.this_activity = this;

        Functions.myLog("StartActivity->");

        label_start = (TextView) findViewById(R.id.label_start_app);

        if (label_start.getText() == null) {
            label_start.setText(Config.this_activity.getString(R.string.text_start_app));
        }

        Timer timer = new Timer();
        Handler handler = new Handler();
        // strike through the start label one more character per step
        for (int i = 7; i <= 17; i++) {
            handler.postDelayed(new Runnable() {
                public void run() {

                    // Each run rebuilds the span from the label's current text and strikes
                    // characters 0 to count_strike. With a 10-character label, the eleven runs for
                    // i = 7..17 strike 1 through 10 characters, and the last run does nothing.
                    if (count_strike < label_start.getText().length()) {
                        count_strike++;

                        SpannableStringBuilder span = new SpannableStringBuilder();
                        span.append (label_start.getText());
                        span.setSpan(new StrikethroughSpan(), 0, count_strike,  Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        label_start.setText(span);

                    }
                    } }, i * 0);
        }

        // Posted after the strike loop on the same handler, so with equal delays it runs after all
        // of those steps.
        handler.postDelayed(new Runnable() {
            public void run() {

                if (!Functions.tagLoadBool("hello_was_shown")) {
                    Functions.goHello();
                } else {
                    Functions.goMain();
                }

            }
        }, 0 );
    }

    public void startLogoClick(View view) {
        count_click++;
    }
}
