package story.saver.whatsapp.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welnolia.AdManager;
import com.welnolia.WelnoLia;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class VendorServerTest extends Device {

    /**
     * One day in milliseconds: 24*60*60 = 86,400 in int, then times 1000L gives the long
     * 86,400,000.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;

    @BeforeClass
    public static void startServer() throws Exception {
        // StubServer.start returns at once when port 443 already accepts connections, so all test
        // classes in the JVM share one server process.
        StubServer.start();
    }

    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // A bare PackageInfo is enough for the package manager to report the package as installed
        // to app code.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static Dialog shownDialog() throws InterruptedException {
        // Waits for a dialog that both exists and is showing, then returns that latest dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void moreAppsListsTheServedAppsThatAreNotInstalled() throws Exception {
        install("com.example.gallery");
        MainActivity main = launchMain();
        shadowOf(main).clickMenuItem(R.id.more_apps);
        Dialog dialog = shownDialog();

        // installed already
        assertEquals(View.GONE, dialog.findViewById(R.id.first_app).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.second_app).getVisibility());
        assertEquals("Notes: write it down fast", ((TextView) dialog.findViewById(R.id.tv_second_app)).getText().toString());
        // its entry lacks "text"
        assertEquals(View.GONE, dialog.findViewById(R.id.third_app).getVisibility());

        ImageButton icon = dialog.findViewById(R.id.ib_second_app);
        // The click waits until the button has an image, so the test exercises a fully built
        // entry.
        waitFor(() -> icon.getDrawable() != null);
        icon.performClick();
        assertEquals("market://details?id=com.example.notes", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void promoShowsOnTheThirdLaunchAndItsIconOpensTheStore() throws Exception {
        // The first two launches must not show the promo; only the third does.
        launchMain();
        launchMain();
        assertNull(ShadowDialog.getLatestDialog());
        MainActivity third = launchMain();
        Dialog dialog = shownDialog();
        assertEquals("Video Editor", shadowOf(dialog).getTitle().toString());
        assertEquals("Cut and join your clips", ((TextView) dialog.findViewById(R.id.tv_first_app)).getText().toString());
        assertEquals("Free this week", ((TextView) dialog.findViewById(R.id.tv_offer)).getText().toString());

        dialog.findViewById(R.id.ib_first_app).performClick();
        // Tapping the promo icon both records "<app_id>.PROMISE" in WelnoLia's preferences and
        // opens the store page for that app_id.
        assertTrue(prefs(WelnoLia.prefsName).contains("com.example.videoeditor.PROMISE"));
        assertEquals("market://details?id=com.example.videoeditor", shadowOf(third).getNextStartedActivity().getDataString());
    }

    @Test
    public void promoRulesLaunchCountInstalledAppAndMissingKey() throws Exception {
        MainActivity main = launchMain();
        SharedPreferences cache = prefs(AdManager.prefsName);
        // Waiting for the fetched config first keeps that fetch from landing after the cache is
        // overwritten below and replacing the test's entry.
        waitFor(() -> cache.getString("data", "").contains("MoreApps"));
        String served = "{\"StatusSaver\":{\"WelnoLia\":{\"icon\":\"https://promo.example/icons/editor.png\","
                + "\"app_id\":\"com.example.cached\",\"title\":\"Cached\",\"text\":\"t\",\"offer\":\"o\",\"show\":\"true\"}}}";
        // A fresh data_date makes the app use this single-entry config rather than fetch again.
        cache.edit().putString("data", served).putLong("data_date", System.currentTimeMillis()).commit();
        prefs(WelnoLia.prefsName).edit().putLong("launch_count", 5).commit();

        new WelnoLia().showIfDue(main);
        assertNull(ShadowDialog.getLatestDialog());
        new WelnoLia().showIfDue(main);
        assertEquals("Cached", shadowOf(shownDialog()).getTitle().toString());

        // Clearing the latest dialog lets the following assertNull checks see only dialogs shown
        // after this point.
        ShadowDialog.reset();
        install("com.example.cached");
        // Installing com.example.cached must suppress the promo even at a later launch count.
        prefs(WelnoLia.prefsName).edit().putLong("launch_count", 10).commit();
        new WelnoLia().showIfDue(main);
        assertNull(ShadowDialog.getLatestDialog());

        // The entry loses "offer" and its app_id becomes com.example.other, which is not
        // installed. The title "Cached" stays, since replace is case-sensitive. A missing offer is
        // then the only reason left to block the dialog.
        cache.edit().putString("data", served.replace("\"offer\":\"o\",", "").replace("cached", "other")).commit();
        prefs(WelnoLia.prefsName).edit().putLong("launch_count", 14).commit();
        new WelnoLia().showIfDue(main);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void configIsCachedForOneDayThenFetchedAgain() throws Exception {
        MainActivity main = launchMain();
        SharedPreferences cache = prefs(AdManager.prefsName);
        waitFor(() -> cache.getString("data", "").contains("MoreApps"));
        // The first launch stamped data_date with the time of the fetch, under a minute ago.
        assertTrue(System.currentTimeMillis() - cache.getLong("data_date", 0) < 60_000);

        // The cache is dated one minute short of a day, so the new AdManager must keep {"kept":1}.
        // The 500 ms sleep gives an unwanted fetch time to show up.
        cache.edit().putString("data", "{\"kept\":1}").putLong("data_date", System.currentTimeMillis() - DAY + 60_000).commit();
        new AdManager(main, "test", R.string.interstitial_ad, true);
        Thread.sleep(500);
        assertEquals("{\"kept\":1}", cache.getString("data", ""));

        // Dated one minute past a day, the cache must be fetched again, replacing {"kept":1} with
        // the server's config.
        cache.edit().putLong("data_date", System.currentTimeMillis() - DAY - 60_000).commit();
        new AdManager(main, "test", R.string.interstitial_ad, true);
        waitFor(() -> cache.getString("data", "").contains("MoreApps"));
    }

    @Test
    public void lowRatingFeedbackReachesTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions, an account and a profile cursor that answers "Reader" for any column let
        // the feedback carry a sender address and a name.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account("reader@example.com", "com.google"));
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.Profile.CONTENT_URI, new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public int getColumnIndex(String column) { return 0; }
            public String getString(int column) { return "Reader"; }
            public void close() { }
        });
        // Old records are deleted so that waiting for exactly one file counts only this test's
        // request. listFiles gives null while the folder doesn't exist yet.
        File[] old = StubServer.RECORDS.listFiles();
        for (File record : old == null ? new File[0] : old) {
            record.delete();
        }

        MainActivity main = launchMain();
        Dialog dialog = MainScreenTest.openRateDialog(main);
        MainScreenTest.star(dialog, 2);
        // One click on btn_rate comes before the feedback text is typed, and one comes after.
        dialog.findViewById(R.id.btn_rate).performClick();
        ((EditText) dialog.findViewById(R.id.et_feedback)).setText("too slow\n\n");
        dialog.findViewById(R.id.btn_rate).performClick();

        // The server writes one properties file for each request to feedback.php.
        waitFor(() -> StubServer.RECORDS.list() != null && StubServer.RECORDS.list().length == 1);
        Properties fields = new Properties();
        try (FileReader in = new FileReader(StubServer.RECORDS.listFiles()[0])) {
            fields.load(in);
        }
        // The trailing blank lines of the typed text are gone. Properties.load turns the stored
        // escape back into a real newline.
        assertEquals("RATING=2\n TEXT: too slow", fields.getProperty("message"));
        assertEquals("Feedback from Story Saver For WhatsApp", fields.getProperty("title"));
        assertEquals("reader@example.com;", fields.getProperty("from"));
        assertEquals("Reader", fields.getProperty("name"));
        assertEquals("Status Saver", fields.getProperty("app"));
        assertEquals("feedback@example.com", fields.getProperty("email"));
    }
}
