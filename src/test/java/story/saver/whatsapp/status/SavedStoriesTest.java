/*
 * Checks the saved tab over files written straight into the saved folder. It covers share, preview
 * and delete from the tap sheet, deleting through the selection action mode, and reloading after
 * deletes or tab switches. Deletion is observed through the files on disk, the Deleted toast, and
 * a new fragment instance in R.id.content2. One test sets the deleted flag in preferences and then
 * destroys the activity, checking that the saved tab's poll does not crash once its activity is
 * gone.
 */
package story.saver.whatsapp.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SavedStoriesTest extends Device {

    /**
     * The saved tab has its own bottom navigation inside SavedStoriesFragment. It is found by
     * scanning the activity's fragments and switched to the videos item, and the page then shown
     * in R.id.content2 is returned.
     */
    static SavedVideosFragment showSavedVideos(MainActivity main) {
        for (Object page : main.getSupportFragmentManager().getFragments()) {
            if (page instanceof SavedStoriesFragment) {
                BottomNavigationView navigation = ((SavedStoriesFragment) page).getView().findViewById(R.id.navigation);
                navigation.setSelectedItemId(R.id.navigation_videos2);
            }
        }
        idle();
        return shown(main, R.id.content2);
    }

    @Test
    public void savedPicturesAreDeletedSharedAndPreviewedFromTheSheet() throws Exception {
        File first = file(saved(), "first.jpg", 2);
        File second = file(saved(), "second.png", 1);
        MainActivity main = launchMain();
        SavedImagesFragment pictures = shown(main, R.id.content2);
        // Newest first: second.png, one minute old, comes before first.jpg.
        assertEquals(Arrays.asList(second.getPath(), first.getPath()), pictures.imagePaths);

        tap(pictures.gridView, 0);
        sheet(pictures, "Share");
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("image/*", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        tap(pictures.gridView, 1);
        sheet(pictures, "Preview");
        Intent preview = shadowOf(main).getNextStartedActivity();
        assertEquals("file://" + first.getPath(), preview.getDataString());
        assertEquals("image/*", preview.getType());

        tap(pictures.gridView, 0);
        // Deleting position 0 removes second.png from disk right away.
        sheet(pictures, "Delete");
        assertFalse(second.exists());
        // The toast and the reload come later, so the test keeps running the looper until the
        // toast shows.
        waitFor(() -> "Deleted".equals(ShadowToast.getTextOfLatestToast()));
        SavedImagesFragment reloaded = shown(main, R.id.content2);
        // The reload replaces the fragment with a new instance that lists only the remaining file.
        assertNotSame(pictures, reloaded);
        assertEquals(Arrays.asList(first.getPath()), reloaded.imagePaths);
    }

    @Test
    public void selectedSavedPicturesAreDeleted() throws Exception {
        File a = file(saved(), "a.jpg", 3);
        File b = file(saved(), "b.jpg", 2);
        File c = file(saved(), "c.jpg", 1);
        SavedImagesFragment pictures = shown(launchMain(), R.id.content2);
        // Checking b and then cancelling the action mode must clear that check, so the later
        // delete leaves b.jpg alone.
        select(pictures.gridView, 1);
        cancel(pictures.gridView);
        // Newest first, positions 0 and 2 are c.jpg and a.jpg.
        select(pictures.gridView, 0, 2);
        action(pictures.gridView, R.id.delete);
        assertFalse(c.exists());
        assertFalse(a.exists());
        assertTrue(b.exists());
        waitFor(() -> "Deleted".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void savedVideosAreSharedPreviewedAndDeleted() throws Exception {
        File clip = file(saved(), "clip.mp4", 2);
        File other = file(saved(), "other.avi", 1);
        file(saved(), "pic.jpg", 0);
        MainActivity main = launchMain();
        SavedVideosFragment videos = showSavedVideos(main);
        // The saved-videos page lists other.avi as well, and it comes first because it is newer.
        assertEquals(Arrays.asList(other.getPath(), clip.getPath()), videos.videoPaths);

        // Position 1 is clip.mp4.
        tap(videos.gridView, 1);
        sheet(videos, "Share");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        tap(videos.gridView, 1);
        sheet(videos, "Preview");
        Intent preview = shadowOf(main).getNextStartedActivity();
        assertEquals("file://" + clip.getPath(), preview.getDataString());
        assertEquals("video/*", preview.getType());

        select(videos.gridView, 0);
        cancel(videos.gridView);
        select(videos.gridView, 0, 1);
        // Deleting from the saved-videos page restarts the whole activity with its own intent,
        // rather than reloading one fragment.
        action(videos.gridView, R.id.delete);
        assertFalse(clip.exists());
        assertFalse(other.exists());
        assertTrue(main.isFinishing());
        assertEquals(main.getIntent(), shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theSavedTabsPollDoesNotCrashOnceItsActivityIsGone() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // Setting the deleted flag that the poll watches makes the poll post a reload.
        main.get().getSharedPreferences("deleted", Context.MODE_PRIVATE).edit().putBoolean("deleted", true).commit();
        // the poll posts its reload, and the activity closes before the reload runs
        Thread.sleep(300);
        // The final idle runs whatever was posted after destruction; the test passes as long as
        // nothing throws.
        main.pause().stop().destroy();
        idle();
    }

    @Test
    public void switchingToTheSavedTabReloadsSavedPictures() throws Exception {
        MainActivity main = launchMain();
        SavedImagesFragment before = shown(main, R.id.content2);
        // The saved folder starts empty, so the file written next can only show up through a
        // reload.
        assertTrue(before.imagePaths.isEmpty());
        File later = file(saved(), "later.jpg", 0);

        TabLayout tabs = main.findViewById(R.id.tabLayout);
        // Selecting the Saved tab replaces the saved-pictures fragment. The test waits for a new
        // instance and then for its list to fill, because loading may finish later.
        tabs.getTabAt(1).select();
        waitFor(() -> shown(main, R.id.content2) != before);
        SavedImagesFragment after = shown(main, R.id.content2);
        waitFor(() -> after.imagePaths != null && !after.imagePaths.isEmpty());
        assertEquals(Arrays.asList(later.getPath()), after.imagePaths);
    }
}
