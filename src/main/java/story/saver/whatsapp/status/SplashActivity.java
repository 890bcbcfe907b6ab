/*
 * Sends each launch to the intro the first time and to MainActivity afterwards, using a firstrun
 * flag in the storysaver preferences.
 */
package story.saver.whatsapp.status;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class SplashActivity extends Activity {

    SharedPreferences prefs = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);

        prefs = getSharedPreferences("storysaver", MODE_PRIVATE);

    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent;
        // The default of true means a missing flag counts as a first run. The flag is written
        // false before the intro opens, and finish() keeps this screen off the back stack.
        if (!prefs.getBoolean("firstrun", true)) {
            intent = new Intent(this, MainActivity.class);

        }
        else {
            prefs.edit().putBoolean("firstrun", false).commit();
            intent = new Intent(this, IntroActivity.class);
        }

        startActivity(intent);
        finish();
    }
}
