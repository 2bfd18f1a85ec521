/*
 * Tutorial screen showing three sample items. Tapping its button hides the button and plays a
 * short animation: at 100, 400 and 700 ms each item in turn gets a check icon and struck-through
 * text. At 1100 ms the screen saves hello_was_shown and opens the main screen. The six views are
 * looked up once in onCreate and read later by the delayed runnables, so they must be set before
 * the click handler runs.
 */
package link.dothis;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class HowToUseActivity extends AppCompatActivity {

    TextView txt_hello_1;
    TextView txt_hello_2;
    TextView txt_hello_3;

    ImageView img_hello_1;
    ImageView img_hello_2;
    ImageView img_hello_3;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Functions.adjustFontSize, so the font setting applies before
        // the layout is inflated.
        super.attachBaseContext(Functions.adjustFontSize(newBase));
    }

    public void doneHowToUseClick(View view) {

        // Hiding the button stops a second tap from scheduling the whole sequence again.
        findViewById(R.id.button_hello_ok).setVisibility(View.GONE);

        // animation strikethrough
        Handler handler_1 = new Handler();
        handler_1.postDelayed(new Runnable() {
            public void run() {
                img_hello_1.setImageResource(R.drawable.ic_list_check);

                SpannableStringBuilder message_hello_1 = new SpannableStringBuilder();
                message_hello_1.append(txt_hello_1.getText());
                // The span covers the whole current text, from 0 to its length.
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps it from spreading to text inserted at either end.
                message_hello_1.setSpan(new StrikethroughSpan(), 0, message_hello_1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                txt_hello_1.setText(message_hello_1);
            }
        }, 100);

        Handler handler_2 = new Handler();
        // 300 ms after the first item, so the checks appear one after another.
        handler_2.postDelayed(new Runnable() {
            public void run() {
                img_hello_2.setImageResource(R.drawable.ic_list_check);

                SpannableStringBuilder message_hello_2 = new SpannableStringBuilder();
                message_hello_2.append(txt_hello_2.getText());
                message_hello_2.setSpan(new StrikethroughSpan(), 0, message_hello_2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                txt_hello_2.setText(message_hello_2);
            }
        }, 400);

        Handler handler_3 = new Handler();
        handler_3.postDelayed(new Runnable() {
            public void run() {
                img_hello_3.setImageResource(R.drawable.ic_list_check);

                SpannableStringBuilder message_hello_3 = new SpannableStringBuilder();
                message_hello_3.append(txt_hello_3.getText());
                message_hello_3.setSpan(new StrikethroughSpan(), 0, message_hello_3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                txt_hello_3.setText(message_hello_3);
            }
        }, 700);


        Handler handler_go_main = new Handler();
        // Fires 400 ms after the last strikethrough, so the final item is visible as checked
        // before the screen changes.
        handler_go_main.postDelayed(new Runnable() {
            public void run() {
                // The flag is saved only when the animation has run to its end, just before
                // opening the main screen.
                Functions.tagSaveBool("hello_was_shown", true);
                //start Main
                Functions.goMain();
            }
        }, 1100);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Functions.adjustFontSize(this);
        setContentView(R.layout.activity_how_to_use);
        // Recorded so that other code, such as the sync listener in Dothis, can check which screen
        // is current.
        Config.this_activity = this;

        // Looked up after setContentView, which must come first for findViewById to find these
        // ids.
        txt_hello_1 = (TextView) findViewById(R.id.text_hello_1);
        txt_hello_2 = (TextView) findViewById(R.id.text_hello_2);
        txt_hello_3 = (TextView) findViewById(R.id.text_hello_3);


        img_hello_1 = (ImageView) findViewById(R.id.image_item_hello_1);
        img_hello_2 = (ImageView) findViewById(R.id.image_item_hello_2);
        img_hello_3 = (ImageView) findViewById(R.id.image_item_hello_3);

    }
}
