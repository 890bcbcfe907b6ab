/*
 * Shows images from the .Statuses folder under Media in external storage as a grid, opens one full
 * screen on tap, and lets the user copy several into a folder on external storage. onCreate
 * prepares an interstitial ad. When read-storage permission is granted, onCreateView fills the
 * adapter and the parallel imagePaths list in newest-first order, so one grid position indexes
 * both. A long press enters MultiChoiceListener's action mode, which tracks picked paths in
 * selectedPaths and the checked count in selectedCount. Its save action copies the files and then
 * reports through showSavedMessage.
 */
package story.saver.whatsapp.status;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class ImageFragment extends Fragment {

    protected GridView gridView;
    /**
     * Reassigned for each copy in saveSelectedImages, so afterwards it holds the last file
     * handled.
     */
    File currentFile;
    ImageAdapter imageAdapter;
    /**
     * Absolute paths of the checked tiles. onItemCheckedStateChanged keeps it in step with the
     * grid, and the set is emptied when the action mode ends.
     */
    HashSet<String> selectedPaths = new HashSet<String>();
    /**
     * Copy of the grid's checked count, refreshed on each check change; saveSelectedImages reads
     * it to catch an empty selection.
     */
    int selectedCount;
    /**
     * Holds the same paths in the same order as the adapter's list, so a grid position maps
     * straight to a file.
     */
    ArrayList<String> imagePaths = new ArrayList<>();
    private InterstitialAd interstitialAd;
    /**
     * Needs interstitialAd to have been created in onCreate first.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    public static ImageFragment newInstance() {
        return new ImageFragment();
    }

    /**
     * If an ad is ready it is shown and the next one loaded; the toast then comes from the
     * listener's onAdClosed() callback below. Otherwise the toast is shown at once.
     */
    private void showSavedMessage() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            loadInterstitialAd();
        } else {
            Toast.makeText(getActivity(), "Pictures Saved", Toast.LENGTH_LONG)
                    .show();
        }
        //show Ad and after every interstitial ad is shown, load a new interstitial ad.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Toast.makeText(ImageFragment.this.getActivity(), "Pictures Saved", Toast.LENGTH_LONG)
                        .show();
                super.onAdClosed();

            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_fragment, container, false);

        // Without this grant the grid gets no adapter, no ad and no listeners, and the inflated
        // view is returned as is.
        boolean grantedPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
        if (grantedPermission) {

            gridView = view.findViewById(R.id.grid_view);

            imageAdapter = new ImageAdapter(getActivity());

            gridView.setAdapter(imageAdapter);

            AdView adView = view.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            // A long press starts the MultiChoiceListener action mode.
            gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            gridView.setMultiChoiceModeListener(new MultiChoiceListener());
            gridView.setDrawSelectorOnTop(true);

            // The folder path is built from the external storage root, so listing it depends on
            // the read permission checked above.
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp" +
                    "/Media/.Statuses";
            File[] listOfFiles = new File(path).listFiles();
            // The statuses folder may be missing or unreadable
            if (listOfFiles == null) {
                listOfFiles = new File[0];
            }
            // Newest first: a file modified later sorts before an older one, so the grid opens on
            // the latest status.
            Arrays.sort(listOfFiles, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
            for (File file : listOfFiles) {
                String name = file.getAbsolutePath();
                // Applies the same extension test as addPath, so imagePaths only gets entries the
                // adapter also kept and the two lists stay index-aligned.
                if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                    imageAdapter.addPath(file.getAbsolutePath());
                    imagePaths.add(file.getAbsolutePath());
                }
            }
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(getActivity(), FullImageActivity.class);
                    // FullImageActivity receives the absolute path under the key path.
                    intent.putExtra("path", imagePaths.get(position));
                    startActivity(intent);
                }
            });
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fragment onCreate runs before onCreateView, so interstitialAd exists before any save can
        // reach showSavedMessage.
        String adUnitId = getResources().getString(R.string.interstitial_ad);
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(adUnitId);
        loadInterstitialAd();
    }

    /**
     * Action-mode callbacks for the grid's multi-select. The static toolbar on MainActivity is
     * hidden while the mode is open and shown again when it ends.
     */
    public class MultiChoiceListener implements AbsListView.MultiChoiceModeListener {
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // finish() ends the mode, which runs onDestroyActionMode and so clears selectedPaths
            // before the next selection.
            if (item.getItemId() == R.id.save) {
                saveSelectedImages();
                mode.finish();
                MainActivity.toolbar.setVisibility(View.VISIBLE);
            }
            // Returning true for any item marks the click as handled, even for items other than
            // save.
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MainActivity.toolbar.setVisibility(View.GONE);
            mode.setTitle("Select Items");
            // Initial text; the first onItemCheckedStateChanged call replaces it with the real
            // count.
            mode.setSubtitle("One item selected");
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.multiselect_save, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            MainActivity.toolbar.setVisibility(View.VISIBLE);
            // The grid clears its checks as the mode ends, so the next selection starts empty too.
            selectedPaths.clear();
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                                              long id, boolean checked) {
            selectedCount = gridView.getCheckedItemCount();
            // Toggles membership instead of reading checked: a path already in the set is removed,
            // otherwise it is added. This tracks the grid as long as the set is emptied whenever
            // the grid clears its checks.
            if (!selectedPaths.contains(imagePaths.get(position))) {
                selectedPaths.add(imagePaths.get(position));
                Log.e("path ", " = "+ imagePaths.get(position));
            } else {
                selectedPaths.remove(imagePaths.get(position));
                Log.e("path ", " = "+ imagePaths.get(position));
            }
            String title;
            // Example: with 3 tiles checked the subtitle reads 3 items selected, and exactly one
            // gives the singular form.
            if (selectedCount == 1) {
                title = "1 item selected";
            } else {
                title = selectedCount + " items selected";
            }
            mode.setSubtitle(title);
        }

        /**
         * Each selected file is passed with the StorySaver-WhatsApp folder to
         * FileUtils.copyFileToDirectory. An IOException is printed and the remaining files still go
         * through; the save message follows the loop only when every copy worked.
         */
        public void saveSelectedImages() {
            // Zero here means the grid reported no checked tile at its last change.
            if (selectedCount == 0) {
                Toast.makeText(getActivity(), "Select at least one image", Toast.LENGTH_SHORT).show();
            } else {
                boolean failed = false;
                for (String path : selectedPaths) {
                    currentFile = new File(path);
                            // copyFileToDirectory keeps the source file's name, so the scan path
                            // below is this folder plus that name.
                            String destinationPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                                    + "/StorySaver-WhatsApp/";
                            File destinationFolder = new File(destinationPath);
                            try {
                                FileUtils.copyFileToDirectory(currentFile, destinationFolder);
                                // The scan is requested on the copied file.
                                MediaScannerConnection.scanFile(getActivity(),
                                        new String[] { destinationPath + currentFile.getName() },
                                        null,
                                        new MediaScannerConnection.MediaScannerConnectionClient() {
                                            public void onMediaScannerConnected() {

                                            }

                                            public void onScanCompleted(String path, Uri uri) {
                                                Log.d("Scan", "Scanning Completed");
                                            }
                                        });
                                Log.d("Image Saved", "Saved");
                            }  catch (IOException e) {
                                e.printStackTrace();
                                failed = true;
                            }
                        }
                 if (failed) {
                     Toast.makeText(getActivity(), "Some pictures could not be saved", Toast.LENGTH_LONG).show();
                 } else {
                     showSavedMessage();
                 }
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Nothing in the menu changes while the mode is open, so it only reports true.
            return true;
        }
    }
}
