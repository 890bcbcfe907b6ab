package story.saver.whatsapp.status;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        for (int i = 0; i < 3; i++) {
            Device.file(Device.statuses(), "status" + i + ".jpg", i);
        }
        Device.file(Device.statuses(), "clip.mp4", 0);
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
                Device.idle();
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
        return Device.launch(type, intent);
    }
}
