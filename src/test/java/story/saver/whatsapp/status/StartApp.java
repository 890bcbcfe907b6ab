package story.saver.whatsapp.status;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: Robolectric is the device. It starts the stand-in vendor server,
 * fills the emulated status folder,
 * grants storage access, starts the launcher activity from the manifest twice, and prints what
 * each launch reaches and what the main screen shows. Not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        File statuses = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses");
        statuses.mkdirs();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < colors.length; i++) {
            Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colors[i]);
            try (FileOutputStream out = new FileOutputStream(new File(statuses, "status" + i + ".jpg"))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        try (FileOutputStream out = new FileOutputStream(new File(statuses, "clip.mp4"))) {
            out.write(new byte[1024]);
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int launch = 1; launch <= 2; launch++) {
            Activity shown = follow(follow(launcher));
            System.out.println("Launch " + launch + ": " + shown.getClass().getSimpleName());
            if (shown instanceof IntroActivity) {
                shown.findViewById(R.id.btn_start).performClick();
                shown = follow(shown);
                System.out.println("Launch " + launch + ", after the intro: " + shown.getClass().getSimpleName());
            }
            if (shown instanceof MainActivity) {
                MainActivity main = (MainActivity) shown;
                shadowOf(Looper.getMainLooper()).idle();
                TabLayout tabs = main.findViewById(R.id.tabLayout);
                GridView grid = main.findViewById(R.id.grid_view);
                System.out.println("  title: " + main.getSupportActionBar().getTitle().toString().trim());
                System.out.println("  tabs: " + tabs.getTabAt(0).getText() + " | " + tabs.getTabAt(1).getText());
                System.out.println("  pictures listed: " + grid.getAdapter().getCount());
            }
        }
    }

    /** Starts the given launch intent, or the activity that the given one started last. */
    private static Activity follow(Object from) throws Exception {
        Intent intent = from instanceof Intent ? (Intent) from : shadowOf((Activity) from).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
