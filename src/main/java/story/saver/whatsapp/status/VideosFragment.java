/*
 * Lists the video files of a status media folder on external storage in a grid, newest first, but
 * only when read permission is already granted. A tap opens a bottom sheet menu that copies the
 * file to a save folder, shares it, or opens it in a viewer. A long press starts a multi-select
 * action mode, where MultiSelectCallback tracks checked paths in selectedPaths and, on save,
 * copies each one and asks for a media scan. videoPaths and the adapter's list are filled in the
 * same loop with the same filter, so a grid position indexes both.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.commons.MenuSheetView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class VideosFragment extends Fragment {
    /**
     * Refreshed from the grid's checked count on every check change; saveSelected reads it to
     * decide whether anything is selected.
     */
    int selectedCount;
    /**
     * Reassigned for each path inside the loop of saveSelected.
     */
    File currentFile;
    StatusVideoGridAdapter adapter;
    /**
     * Holds the absolute paths checked while the action mode is active.
     */
    HashSet<String> selectedPaths = new HashSet<>();
    /**
     * Mirrors the adapter's list index for index, which lets click and check callbacks turn a
     * position into a path.
     */
    ArrayList<String> videoPaths = new ArrayList<>();


    public static VideosFragment newInstance(){
        return new VideosFragment();
    }
    protected GridView gridView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.download_fragment, container, false);
        final BottomSheetLayout bottomSheetLayout = (BottomSheetLayout) rootView.findViewById(R.id.bottomsheet);


        // Without permission, gridView and adapter stay null and an empty layout is returned; this
        // method does not request the permission.
        boolean grantedPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (grantedPermission){
            gridView = (GridView) rootView.findViewById(R.id.grid_view);
            adapter = new StatusVideoGridAdapter(this.getActivity());
            gridView.setAdapter(adapter);
            // A long press enters the action mode handled by MultiSelectCallback, while a plain
            // tap still goes to the item click listener.
            gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            gridView.setMultiChoiceModeListener(new MultiSelectCallback());

            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/.Statuses";
            File directory = new File(path);

            // listFiles also returns null when the path exists but is not a readable directory.
            File[] files = directory.listFiles();
            // The status folder may not exist
            if (files == null) {
                files = new File[0];
            }
            try{
                // Newest first: files modified at times 100, 300 and 200 end up in the order 300,
                // 200, 100. If sorting throws, the error is only logged and listing continues in
                // the unsorted order.
                Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
            } catch (Exception e) {
                Log.e("Sort Error", e.getMessage());
            }
            for (File f : files){
                String name = f.getAbsolutePath();
                if (name.endsWith(".mp4") || name.endsWith(".3gp")){
                    adapter.addVideoPath(f.getAbsolutePath());
                    videoPaths.add(f.getAbsolutePath());
                }
            }
            // The toast appears whether the folder is missing, empty, or simply holds no matching
            // videos.
            if (videoPaths.isEmpty()){
                Toast.makeText(getActivity(), "No Recent Videos", Toast.LENGTH_SHORT).show();
            }

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    // A new sheet is built on each tap, and the final position is captured so the
                    // menu handler resolves the path of the tapped cell.
                    MenuSheetView sheet = new MenuSheetView(getActivity(),
                            MenuSheetView.MenuType.LIST, "",
                            new MenuSheetView.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The sheet is closed first so it is not left on screen while a copy
                            // runs or another activity opens.
                            if (bottomSheetLayout.isSheetShowing()){
                                bottomSheetLayout.dismissSheet();
                            }
                            String path = videoPaths.get(position);

                            switch (item.getItemId()){
                                case R.id.download:
                                    File sourceLocation = new File(path);
                                    String destination = Environment.getExternalStorageDirectory().getAbsolutePath() + "/StorySaver-WhatsApp/";
                                    File targetLocation = new File(destination);
                                    try {
                                        // Commons IO creates the target directory if needed and
                                        // keeps the source file name inside it.
                                        FileUtils.copyFileToDirectory(sourceLocation, targetLocation);
                                        Log.d("Image Saved", "Saved");
                                        Toast.makeText(getActivity(), "Video Saved", Toast.LENGTH_LONG).show();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        Toast.makeText(getActivity(), "Video not saved", Toast.LENGTH_LONG).show();
                                    }
                                    break;
                                case R.id.share:

                                    Intent shareIntent  = new Intent(Intent.ACTION_SEND);
                                    Uri videoUri = Uri.parse("file://" + path);
                                    shareIntent .setType("video/*");
                                    shareIntent .putExtra(Intent.EXTRA_STREAM, videoUri);
                                    VideosFragment.this.startActivity(Intent.createChooser(shareIntent , "Share using"));
                                    break;
                                case R.id.preview:
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.parse("file://"+path), "video/*");
                                    VideosFragment.this.startActivity(intent);
                                    break;
                            }

                            return true;
                        }
                    });
                    sheet.inflateMenu(R.menu.bottom_sheet);
                    bottomSheetLayout.showWithSheetView(sheet);
                }
            });
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    public class MultiSelectCallback implements AbsListView.MultiChoiceModeListener {

        @Override
        public boolean onCreateActionMode(ActionMode mode,Menu menu) {
            // The shared toolbar is hidden so the mode's bar replaces it; it is shown again when
            // the mode is destroyed.
            MainActivity.toolbar.setVisibility(View.GONE);
            mode.setTitle("Select Items");
            // The mode starts from a long press that checks one item, and each later check change
            // overwrites this subtitle with the real count.
            mode.setSubtitle("One item selected");
            mode.getMenuInflater().inflate(R.menu.multiselect_save,menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.save){
                saveSelected();
                // saveSelected must run before finish, because ending the mode triggers
                // onDestroyActionMode, which empties selectedPaths.
                mode.finish();
                MainActivity.toolbar.setVisibility(View.VISIBLE);
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            MainActivity.toolbar.setVisibility(View.VISIBLE);
            // The grid clears its checks as the mode ends, so the next selection starts empty too.
            selectedPaths.clear();
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode,
                                              int position, long id, boolean checked) {

            // The grid has already applied the change, so checking a third item reads 3 here and
            // produces the subtitle "3 items selected".
            selectedCount = gridView.getCheckedItemCount();

            String path = videoPaths.get(position);
            // The path is toggled by its membership in selectedPaths, not by the checked flag.
            if (!selectedPaths.contains(videoPaths.get(position))){
                selectedPaths.add(videoPaths.get(position));
                Log.e("path ", " = " + path);
            } else {
                selectedPaths.remove(videoPaths.get(position));
                Log.e("path ", " = " + path);
            }

            String string;
            if (selectedCount == 1) {
                string = "1 item selected";
                mode.setSubtitle(string);
            } else {
                string = selectedCount + " items selected";
                mode.setSubtitle(string);
            }

        }

        /**
         * Copies every path in selectedPaths to the save folder and then shows one toast for the
         * whole batch. When nothing is selected it only shows a prompt.
         */
        public void saveSelected() {
            Toast toast;
            boolean failed = false;
            if (selectedCount == 0) {
                toast = Toast.makeText(getActivity(), "Select at least one image", Toast.LENGTH_SHORT);
            } else {
                // HashSet order is unspecified, so files are handled in no fixed order. An
                // IOException skips only that file's scan, and the final toast then reports it.
                for (String path : selectedPaths) {
                    currentFile = new File(path);
                        // Recomputed on every pass, but the same for each file, so all files land
                        // in the same folder.
                        String destination = Environment.getExternalStorageDirectory().getAbsolutePath() + "/StorySaver-WhatsApp/";
                        File targetLocation = new File(destination);
                        try {
                            FileUtils.copyFileToDirectory(currentFile, targetLocation);
                            // The scan is requested for the copied file, and its callback only logs.
                            MediaScannerConnection.scanFile(getActivity(), new String[]{ destination + currentFile.getName() }, null,
                                    new MediaScannerConnection.MediaScannerConnectionClient() {
                                        @Override
                                        public void onMediaScannerConnected() {

                                        }

                                        @Override
                                        public void onScanCompleted(String path, Uri uri) {
                                            Log.d("Scan", "Scanning Completed");
                                        }
                                    } );
                            Log.d("Image Saved", "Saved");
                        } catch (IOException e) {
                            e.printStackTrace();
                            failed = true;
                        }

                }
                // One failed copy is enough to switch the message, even if every other file was
                // saved.
                toast = Toast.makeText(getActivity(), failed ? "Some videos could not be saved" : "Video Saved", Toast.LENGTH_LONG);
            }
            toast.show();
        }
    }

}
