/*
 * Checks the recent-status pages against files written into the status folder: pictures and videos
 * are listed, opened, shared, previewed and copied into the saved folder. Files are created with
 * Device.file at chosen ages, so the expected newest-first order is known in advance. MainActivity
 * is then launched with storage access, and its fragments are read back through the fragment
 * manager. The selection tests save through the grid's action mode and check that each save starts
 * from an empty selection. The last test writes mixed extensions into both folders and checks that
 * each fragment's path list equals its adapter's.
 */
package story.saver.whatsapp.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.design.widget.BottomNavigationView;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RecentStoriesTest extends Device {

    /**
     * Switches the bottom navigation to the videos item and returns the fragment then shown in
     * R.id.content. Idling first lets the fragment transaction run.
     */
    static VideosFragment showVideos(MainActivity main) {
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        navigation.setSelectedItemId(R.id.navigation_videos);
        idle();
        return shown(main, R.id.content);
    }

    @Test
    public void picturesAreListedNewestFirstAndOpenFullScreen() throws Exception {
        // Ages of 10, 1 and 0 minutes set the order, so newest first puts new.png before old.jpg;
        // clip.mp4 stays out of the picture list.
        File old = file(statuses(), "old.jpg", 10);
        File recent = file(statuses(), "new.png", 1);
        file(statuses(), "clip.mp4", 0);
        MainActivity main = launchMain();
        ImageFragment pictures = shown(main, R.id.content);
        assertEquals(Arrays.asList(recent.getPath(), old.getPath()), pictures.imagePaths);
        assertEquals(2, pictures.gridView.getCount());
        // Each grid cell is a container whose first child is the image view. The bitmap loads
        // asynchronously, so the test waits for a drawable to appear.
        ImageView cell = (ImageView) ((ViewGroup) pictures.gridView.getChildAt(0)).getChildAt(0);
        waitFor(() -> cell.getDrawable() != null);

        // Position 1 is old.jpg, so the full-screen activity must receive old.jpg's path in the
        // path extra.
        tap(pictures.gridView, 1);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(FullImageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(old.getPath(), open.getStringExtra("path"));
        FullImageActivity full = Robolectric.buildActivity(FullImageActivity.class, open).setup().get();
        ImageView image = full.findViewById(R.id.full_image);
        // The test file is an 8x8 bitmap, so a width of 8 shows that the file was really decoded.
        assertEquals(8, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void selectedPicturesAreSaved() throws Exception {
        file(statuses(), "a.jpg", 3);
        file(statuses(), "b.jpg", 2);
        file(statuses(), "c.jpg", 1);
        ImageFragment pictures = shown(launchMain(), R.id.content);
        // Saving with nothing checked only shows a toast. The listener is built directly because
        // no action mode is open yet.
        pictures.new MultiChoiceListener().saveSelectedImages();
        assertEquals("Select at least one image", ShadowToast.getTextOfLatestToast());

        // Checking positions starts the action mode. Newest first, positions 0 and 2 are c.jpg and
        // a.jpg.
        select(pictures.gridView, 0, 2);
        action(pictures.gridView, R.id.save);
        String[] copies = saved().list();
        Arrays.sort(copies);
        // The listing order of File.list is unspecified, so the names are sorted before comparing.
        assertEquals(Arrays.asList("a.jpg", "c.jpg"), Arrays.asList(copies));
        assertEquals("Pictures Saved", ShadowToast.getTextOfLatestToast());

        // the next selection starts empty
        new File(saved(), "a.jpg").delete();
        new File(saved(), "c.jpg").delete();
        // Only position 0, c.jpg, is checked this time; if the earlier selection were kept, a.jpg
        // would be copied again.
        select(pictures.gridView, 0);
        action(pictures.gridView, R.id.save);
        assertEquals(Arrays.asList("c.jpg"), Arrays.asList(saved().list()));
    }

    @Test
    public void videosAreListedAndTheSheetSavesSharesAndPreviews() throws Exception {
        MainActivity main = launchMain();
        showVideos(main);
        // With no files written yet, opening the videos page shows a toast.
        assertEquals("No Recent Videos", ShadowToast.getTextOfLatestToast());

        file(statuses(), "clip.mp4", 1);
        file(statuses(), "old.3gp", 5);
        file(statuses(), "pic.jpg", 0);
        // Opening the page again after writing files reloads the list. pic.jpg is not a video,
        // which leaves two entries.
        VideosFragment videos = showVideos(main);
        assertEquals(2, videos.gridView.getCount());

        // Tapping a video opens a bottom sheet, whose rows are picked by their text.
        tap(videos.gridView, 0);
        // Position 0 is clip.mp4, the newer of the two videos.
        sheet(videos, "Download");
        assertTrue(new File(saved(), "clip.mp4").isFile());
        assertEquals("Video Saved", ShadowToast.getTextOfLatestToast());

        tap(videos.gridView, 1);
        sheet(videos, "Share");
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", send.getType());
        // The shared stream is a file URI built from the raw path of old.3gp, the entry at
        // position 1.
        assertEquals(Uri.parse("file://" + new File(statuses(), "old.3gp").getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // The cell is tapped again to open a fresh sheet before choosing Preview.
        tap(videos.gridView, 1);
        sheet(videos, "Preview");
        Intent preview = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, preview.getAction());
        assertEquals("video/*", preview.getType());
        assertTrue(preview.getData().getPath().endsWith("old.3gp"));
    }

    @Test
    public void selectedVideosAreSaved() throws Exception {
        file(statuses(), "one.mp4", 2);
        file(statuses(), "two.3gp", 1);
        VideosFragment videos = showVideos(launchMain());
        // Both videos are checked and saved through the action mode's save item, so both copies
        // must exist afterwards.
        select(videos.gridView, 0, 1);
        action(videos.gridView, R.id.save);
        assertTrue(new File(saved(), "one.mp4").isFile());
        assertTrue(new File(saved(), "two.3gp").isFile());
        assertEquals("Video Saved", ShadowToast.getTextOfLatestToast());

        // the next selection starts empty
        new File(saved(), "one.mp4").delete();
        new File(saved(), "two.3gp").delete();
        // Newest first, position 1 is one.mp4. Only it must be copied, which shows that the
        // previous selection was cleared.
        select(videos.gridView, 1);
        action(videos.gridView, R.id.save);
        assertEquals(Arrays.asList("one.mp4"), Arrays.asList(saved().list()));

        // a status that expired before the save
        new File(statuses(), "two.3gp").delete();
        // Position 0 still points to two.3gp, whose file is now gone, so the save reports a
        // failure.
        select(videos.gridView, 0);
        action(videos.gridView, R.id.save);
        assertEquals("Some videos could not be saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void extensionFiltersKeepEachAdapterAlignedWithItsPaths() throws Exception {
        // Each name goes into both folders, aged by its first letter's char value in minutes, so a
        // is the newest and g the oldest.
        for (String name : new String[] {"a.JPG", "b.jpeg", "c.gif", "d.png", "e.avi", "f.mp4", "g.3gp"}) {
            file(statuses(), name, name.charAt(0));
            file(saved(), name, name.charAt(0));
        }
        MainActivity main = launchMain();
        ImageFragment pictures = shown(main, R.id.content);
        SavedImagesFragment savedPictures = shown(main, R.id.content2);
        VideosFragment videos = showVideos(main);
        SavedVideosFragment savedVideos = SavedStoriesTest.showSavedVideos(main);

        // a.JPG and c.gif are left out of the recent pictures, and b.jpeg comes before d.png
        // because it is newer.
        assertEquals(Arrays.asList(new File(statuses(), "b.jpeg").getPath(), new File(statuses(), "d.png").getPath()), pictures.imagePaths);
        // Each fragment's list must equal its adapter's list, so a tapped position maps to the
        // same file in both.
        assertEquals(pictures.imagePaths, pictures.imageAdapter.paths);
        assertEquals(Arrays.asList(new File(saved(), "b.jpeg").getPath(), new File(saved(), "d.png").getPath()), savedPictures.imagePaths);
        assertEquals(savedPictures.imagePaths, savedPictures.imageAdapter.imagePaths);
        // Only f.mp4 and g.3gp pass the recent-video filter; e.avi is dropped.
        assertEquals(Arrays.asList(new File(statuses(), "f.mp4").getPath(), new File(statuses(), "g.3gp").getPath()), videos.videoPaths);
        assertEquals(videos.videoPaths, videos.adapter.paths);
        // The saved-videos page keeps three files, so there e.avi is counted as a video too.
        assertEquals(3, savedVideos.videoPaths.size());
        assertEquals(savedVideos.videoPaths, savedVideos.videoAdapter.videoPaths);
    }
}
