/*
 * Checks the start path under Robolectric. The splash sends the first launch to the intro and a
 * later launch straight to the main screen, whose tab strip shows two titled tabs.
 */
package story.saver.whatsapp.status;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends Device {

    /**
     * Builds and fully starts a fresh SplashActivity, then returns the intent it started, which
     * tells where that launch goes.
     */
    static Intent launchSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstLaunchShowsIntroThenMainScreenWithTabs() {
        assertEquals(IntroActivity.class.getName(), launchSplash().getComponent().getClassName());
        // The second splash shares the app state left by the first, which is why its target
        // changes from the intro to MainActivity.
        Intent second = launchSplash();
        assertEquals(MainActivity.class.getName(), second.getComponent().getClassName());

        MainActivity main = launch(MainActivity.class, second);
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        assertEquals("Latest Stories", tabs.getTabAt(0).getText().toString());
        assertEquals("Saved", tabs.getTabAt(1).getText().toString());
    }
}
