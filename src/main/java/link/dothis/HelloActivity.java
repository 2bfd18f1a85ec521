/*
 * Welcome screen that applies the adjusted font scale, registers itself as Config.this_activity,
 * and opens the how-to-use screen when its button is tapped.
 */
package link.dothis;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class HelloActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Functions.adjustFontSize, so the font setting is in place
        // before views are inflated.
        super.attachBaseContext(Functions.adjustFontSize(newBase));
    }

    public void doneHelloClick(View view) {
        Functions.goHowToUse();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Functions.adjustFontSize(this);
        setContentView(R.layout.activity_hello);
        // Recorded so that other code, such as the sync listener in Dothis, can check which screen
        // is current.
        Config.this_activity = this;
    }
}
