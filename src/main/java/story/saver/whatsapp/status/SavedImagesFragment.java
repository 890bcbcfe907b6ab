/*
 * Shows the images saved in a fixed folder on external storage, newest first, and lets the user
 * share, open or delete them. When read permission is granted, the folder is listed and sorted,
 * and each image path goes both to the adapter and to imagePaths, which the handlers index by grid
 * position. A tap opens a bottom sheet menu for one file, and a long press starts a multi-select
 * action mode tracked in selectedPaths. Deletions only set a "deleted" flag in shared preferences;
 * SavedStoriesFragment polls that flag and swaps in a fresh copy of this fragment.
 */
package story.saver.whatsapp.status;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.commons.MenuSheetView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class SavedImagesFragment extends Fragment {
    protected GridView gridView;
    PhotoGridAdapter imageAdapter;
    /**
     * This is the checked count reported by the grid, refreshed on each check change; zero blocks
     * the bulk delete.
     */
    int selectedCount;
    File currentFile;
    boolean anyDeleted;
    /**
     * The editor is on the "deleted" preferences file and is made in onCreate, which runs before
     * onCreateView, so it exists before any click.
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * Holds the paths picked in the current action mode; as a set, it holds each path at most
     * once.
     */
    HashSet<String> selectedPaths = new HashSet<>();
    /**
     * Must stay parallel to the adapter's list, with the same filter and the same order, so
     * imagePaths.get(position) is the file shown at that grid position.
     */
    ArrayList<String> imagePaths;

    public static SavedImagesFragment newInstance() {
        return new SavedImagesFragment();
    }

    public SavedImagesFragment() {
        // Fragments need a public no-argument constructor
        imagePaths = new ArrayList<String>();

    }

    @Override
    public View onCreateView(final LayoutInflater inflater,

                  ViewGroup container,
                  Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.saved_image_fragment, container, false);
        final BottomSheetLayout bottomSheetLayout = (BottomSheetLayout) v.findViewById(R.id.bottomsheet);

//holding permission result
        int hasReadExternalStoragePermission = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE);
        //checking permissions
        if (hasReadExternalStoragePermission == PackageManager.PERMISSION_GRANTED) {
            // Without the permission none of this runs: the layout is returned with no adapter and
            // gridView stays null.
            gridView = (GridView) v.findViewById(R.id.grid_view);
            imageAdapter = new PhotoGridAdapter(getActivity());
            gridView.setAdapter(imageAdapter);
            AdView adView = (AdView) v.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            //support multiple selection

            gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);

            // With CHOICE_MODE_MULTIPLE_MODAL, a long press starts an action mode and every check
            // change is routed to this callback.
            ImageSelectionCallback imageSelectionCallback = new ImageSelectionCallback();
            gridView.setMultiChoiceModeListener(imageSelectionCallback);
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/StorySaver-WhatsApp/";
            File directory = new File(path);
            // listFiles gives null if the folder is missing or unreadable; the sort then throws,
            // and the catch below logs it and leaves the grid empty.
            File[] files = directory.listFiles();
            try{
            // LASTMODIFIED_REVERSE puts the newest first: files changed at times 100, 300 and 200
            // come out as 300, 200, 100.
            Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
            for (File image : files) {
                String name = image.getAbsolutePath();
                if(name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                    imageAdapter.addImage(image.getAbsolutePath());

                    imagePaths.add(image.getAbsolutePath());
                }
            }
            }catch (Exception e){
                //no sd card available
                Log.e("Sort Error",e.getMessage()==null?"SD Card failed":e.getMessage());
            }
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                    MenuSheetView sheet = new MenuSheetView(getActivity(), MenuSheetView.MenuType.LIST, "", new MenuSheetView.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (bottomSheetLayout.isSheetShowing()) {
                                bottomSheetLayout.dismissSheet();
                            }

                            // position is captured from the tap, so it indexes the list as it
                            // stood when the sheet opened.
                            final String imagePath = imagePaths.get(position);
                            switch (item.getItemId()) {
                                case R.id.delete: {
                                    File fileToDelete = new File(imagePath);
                                    // A false return, such as for a file already gone, writes
                                    // nothing. commit() stores the flag synchronously, and the
                                    // file stays in the grid until the flag is acted on.
                                    boolean deleted = fileToDelete.delete();
                                    if (deleted)
                                        prefsEditor.putBoolean("deleted", true).commit();
                                    break;
                                }

                                case R.id.share: {
                                    File myFile = new File(imagePath);
                                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                    sharingIntent.setType("image/*");
                                    sharingIntent.putExtra(Intent.EXTRA_STREAM,
                                            Uri.parse("file://" + myFile.getAbsolutePath()));
                                    SavedImagesFragment.this.startActivity(Intent.createChooser(sharingIntent, "Share using"));
                                    break;
                                }

                                case R.id.preview: {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.parse("file://" + imagePath), "image/*");
                                    SavedImagesFragment.this.startActivity(intent);
                                    break;
                                }
                            }
                            return true;
                        }
                    });
                    sheet.inflateMenu(R.menu.bottom_sheet_two);
                    bottomSheetLayout.showWithSheetView(sheet);

                }
            });
        }
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One editor per fragment instance; "deleted" is the same file name SavedStoriesFragment
        // polls.
        prefsEditor = getActivity().getSharedPreferences("deleted", Context.MODE_PRIVATE).edit();

    }

    public class ImageSelectionCallback implements AbsListView.MultiChoiceModeListener {

        /**
         * The guard reads selectedCount, not the set size. Each selected file that exists is
         * tried, and anyDeleted ORs the results, so delete results of false, true, false still
         * raise the flag.
         */
        public void deleteSelectedImages() {
            if (selectedCount == 0) {
                Toast.makeText(getActivity(), "Select at least one image", Toast.LENGTH_SHORT).show();
            }
            else{
                anyDeleted = false;
                for(String s:selectedPaths){
                    currentFile=new File(s);
                    if(currentFile.exists())
                        anyDeleted |= currentFile.delete();
                }
                if(anyDeleted)
                    prefsEditor.putBoolean("deleted", true).commit();
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The activity's static toolbar is hidden while the mode is shown; onDestroyActionMode
            // shows it again.
            MainActivity.toolbar.setVisibility(View.GONE);
            mode.setTitle("Select Items");
            mode.setSubtitle("One item selected");
            mode.getMenuInflater().inflate(R.menu.multiselect_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // After the delete and finishing the mode, control falls into default, so every item
            // is reported as handled.
            switch (item.getItemId()) {
                case R.id.delete:
                    deleteSelectedImages();
                    MainActivity. toolbar.setVisibility(View.VISIBLE);
                    mode.finish(); // Action picked, so close the CAB
                default:
                    return true;
            }

        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            MainActivity.toolbar.setVisibility(View.VISIBLE);
            // The grid clears its checks as the mode ends, so the next selection starts empty too.
            selectedPaths.clear();


        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // The set is toggled by membership, not by the checked argument: a path not held is
            // added, and one already held is removed. Checking positions 2 and 5 and then
            // unchecking 2 leaves only position 5's path, and the grid then reports a count of 1.
            selectedCount = gridView.getCheckedItemCount();
            if (!selectedPaths.contains(imagePaths.get(position))) {
                selectedPaths.add(imagePaths.get(position));
                String path = imagePaths.get(position);
                Log.e("path ", " = " + path);

            } else {

                selectedPaths.remove(imagePaths.get(position));
                String path = imagePaths.get(position);
                Log.e("path ", " = " + path);

            }
            mode.setSubtitle(selectedCount == 1 ? "1 item selected" : selectedCount + " items selected");
        }
    }

}
