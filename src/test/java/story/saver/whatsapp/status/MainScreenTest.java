/*
 * Drives the main screen's permission prompt, back-key exit dialog, menu entries and star rating
 * dialog through Robolectric. Each test launches MainActivity with the Device helpers and clicks
 * views or menu items directly. It then reads the started intent, the latest dialog or the latest
 * toast from Robolectric's shadows. The rating tests show that four and five stars lead to the
 * store listing, while one and three stars turn the dialog into a feedback form.
 */
package story.saver.whatsapp.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends Device {

    /**
     * The rate button is expected to open this store address for a high rating; it is compared
     * with the data string of the started intent.
     */
    static final String STORE = "market://details?id=story.saver.whatsapp.status";

    /**
     * Opens the rate dialog through the options menu and takes the most recently shown dialog,
     * which that menu item is expected to have created.
     */
    static Dialog openRateDialog(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_rate);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The star number is 1-based, so star 2 maps to index 1, which is R.id.iv_star2. Values
     * outside 1..5 throw ArrayIndexOutOfBoundsException.
     */
    static void star(Dialog dialog, int star) {
        int[] stars = {R.id.iv_star1, R.id.iv_star2, R.id.iv_star3, R.id.iv_star4, R.id.iv_star5};
        dialog.findViewById(stars[star - 1]).performClick();
    }

    @Test
    public void storagePermissionIsAskedAndItsAnswerRestartsOrCloses() {
        // Launched with launch rather than launchMain, so storage access is not granted and the
        // activity requests it on creation with code 199.
        MainActivity main = launch(MainActivity.class, null);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(199, request.requestCode);

        // A grant is answered by starting MainActivity again and finishing this instance, so the
        // new instance starts with access.
        main.onRequestPermissionsResult(199, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());

        // A second instance is needed because the first one is already finishing; the request code
        // and permission list are reused.
        MainActivity denied = launch(MainActivity.class, null);
        denied.onRequestPermissionsResult(199, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        assertTrue(denied.isFinishing());
    }

    @Test
    public void backAsksBeforeLeaving() {
        MainActivity main = launchMain();
        // Back is sent straight to onKeyDown, and the activity answers with an exit dialog instead
        // of finishing.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // The negative button closes the prompt and keeps the activity running.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(main.isFinishing());

        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The button comes from the same dialog reference as before; the positive answer finishes
        // the activity.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void menuSharesOpensPrivacyAndTheIntro() {
        MainActivity main = launchMain();
        shadowOf(main).clickMenuItem(R.id.action_share);
        // The share item starts a chooser, and the actual send intent travels in its EXTRA_INTENT
        // extra.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("text/plain", share.getType());
        // Only the end of the text is checked, so any wording before the store link can change
        // without breaking this test.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                "https://play.google.com/store/apps/details?id=story.saver.whatsapp.status"));

        shadowOf(main).clickMenuItem(R.id.action_privacy);
        // The privacy item starts an intent whose data is the policy page address.
        assertEquals("https://privacy.example/story-saver-for-whatsapp", shadowOf(main).getNextStartedActivity().getDataString());

        // The item with id splash_screens reopens the intro, not the splash.
        shadowOf(main).clickMenuItem(R.id.splash_screens);
        assertEquals(IntroActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void highRatingOpensTheStoreAndLowRatingAsksForFeedback() throws Exception {
        MainActivity main = launchMain();
        Dialog dialog = openRateDialog(main);
        Button rate = dialog.findViewById(R.id.btn_rate);
        // The rate button stays disabled until a star is chosen.
        assertFalse(rate.isEnabled());
        star(dialog, 2);
        assertTrue(rate.isEnabled());
        // Choosing star 2 fills every star up to it with single_star_1 and leaves later stars as
        // single_star_0; the shadow records which resource each drawable came from.
        assertEquals(R.drawable.single_star_1, shadowOf(((ImageView) dialog.findViewById(R.id.iv_star2)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.single_star_0, shadowOf(((ImageView) dialog.findViewById(R.id.iv_star3)).getDrawable()).getCreatedFromResId());
        // Raising the rating to five stars and then rating opens the store and closes the dialog.
        star(dialog, 5);
        rate.performClick();
        assertEquals(STORE, shadowOf(main).getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());

        dialog = openRateDialog(main);
        rate = dialog.findViewById(R.id.btn_rate);
        TextView feedback = dialog.findViewById(R.id.tv_feedback);
        // With one star, the first rate click reveals the feedback field and relabels the button
        // as Send Feedback, instead of leaving the dialog.
        star(dialog, 1);
        rate.performClick();
        assertEquals(View.VISIBLE, feedback.getVisibility());
        assertEquals("Send Feedback", rate.getText().toString());
        ((EditText) dialog.findViewById(R.id.et_feedback)).setText("too slow");
        // A second click with text shows a thank-you message while the dialog stays open. The
        // dialog closes by itself after a delay, so sleeping 2100 ms and then idling the main
        // looper runs the delayed close.
        rate.performClick();
        assertEquals("Thank you for your feedback!", feedback.getText().toString());
        assertTrue(dialog.isShowing());
        Thread.sleep(2100);
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void ratingCountsTheFilledStars() {
        MainActivity main = launchMain();
        Dialog dialog = openRateDialog(main);
        Button rate = dialog.findViewById(R.id.btn_rate);
        TextView feedback = dialog.findViewById(R.id.tv_feedback);
        // Picking 5 and then 3 checks that the later pick wins. The rating is three, so the
        // feedback field appears and no activity is started.
        star(dialog, 5);
        star(dialog, 3);
        rate.performClick();
        assertEquals(View.VISIBLE, feedback.getVisibility());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Moving to four stars hides the feedback field again and restores the rate label, and
        // four stars are enough to open the store.
        star(dialog, 4);
        assertEquals(View.GONE, feedback.getVisibility());
        assertEquals("Rate Status Saver", rate.getText().toString());
        rate.performClick();
        assertEquals(STORE, shadowOf(main).getNextStartedActivity().getDataString());
    }
}
