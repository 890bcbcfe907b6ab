/*
 * Does for video files what the saved-images screen does for images: it lists mp4, 3gp and avi
 * files from the same external-storage folder, newest first. It feeds them to a VideoGridAdapter
 * and keeps a parallel videoPaths list for position lookups. A tap offers share and preview
 * through a bottom sheet. A long press starts a multi-select action mode whose delete removes the
 * files and then restarts the hosting activity to rebuild the screen, and no preference flag is
 * written here.
 */
package story.saver.whatsapp.status;

import android.Manifest;
import android.content.Intent;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class SavedVideosFragment extends Fragment {
    protected GridView gridView;
    VideoGridAdapter videoAdapter;
    /**
     * Taken from the grid on each check change; deleteSelectedVideos does nothing but show a toast
     * while it is zero.
     */
    int selectedCount;
    File currentFile;
    HashSet<String> selectedPaths=new HashSet<>();
    /**
     * Filled in the same order and with the same filter as the adapter's list, so index i names
     * the file in grid cell i.
     */
    ArrayList<String> videoPaths=new ArrayList<>();
    public static SavedVideosFragment newInstance() {
        return new SavedVideosFragment();
    }

    public SavedVideosFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                  ViewGroup container,
                  Bundle savedInstanceState) {

        // Reuses the saved-images layout, which supplies the grid, the bottom sheet and the ids
        // used below.
        View v = inflater.inflate(R.layout.saved_image_fragment, container, false);
        final BottomSheetLayout bottomSheetLayout = (BottomSheetLayout) v.findViewById(R.id.bottomsheet);

        //holding permission result
        int hasReadExternalStoragePermission = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE);

         //checking permissions
        if (hasReadExternalStoragePermission == PackageManager.PERMISSION_GRANTED) {

            // Without read permission none of this runs, and the returned view has no adapter.
            gridView = (GridView) v.findViewById(R.id.grid_view);

            videoAdapter = new VideoGridAdapter(getActivity());
            gridView.setAdapter(videoAdapter);

            gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);

            VideoSelectionCallback videoSelectionCallback = new VideoSelectionCallback();
            gridView.setMultiChoiceModeListener(videoSelectionCallback);
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/StorySaver-WhatsApp/";
            File directory = new File(path);
            // A missing or unreadable folder gives null here; the sort then throws and is caught
            // below, leaving the grid empty.
            File[] files = directory.listFiles();
            try {
                Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
                for (File video : files) {
                    String name = video.getAbsolutePath();
                    // This case-sensitive suffix test is the same one addVideo applies, so both
                    // lists receive the same paths.
                    if (name.endsWith(".mp4") || name.endsWith(".3gp") || name.endsWith(".avi")) {
                        videoAdapter.addVideo(video.getAbsolutePath()); //allows the video to be added to the adapter class


                        videoPaths.add(video.getAbsolutePath());

                    }
                }

            } catch (Exception e) {
                //no sd card available
                Log.e("Sort Error", e.getMessage() == null ? "SD Card failed" : e.getMessage());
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

                            // position comes from the tap that opened this sheet, so it indexes
                            // videoPaths as it was filled when the view was built.
                            final String videoPath = videoPaths.get(position);
                            // Only share and preview are handled; any other menu id just closes
                            // the sheet.
                            switch (item.getItemId()) {

                                case R.id.share: {
                                    File myFile = new File(videoPath);
                                    Intent videoShare = new Intent(Intent.ACTION_SEND);
                                    // The file Uri goes both into the data, with a video MIME
                                    // type, and into EXTRA_STREAM.
                                    videoShare.setDataAndType(Uri.parse("file://" + myFile.getAbsolutePath()), "video/*");
                                    videoShare.putExtra(Intent.EXTRA_STREAM,
                                            Uri.parse("file://" + myFile.getAbsolutePath()));
                                    SavedVideosFragment.this.startActivity(Intent.createChooser(videoShare, "Share using"));
                                    break;


                                }

                                case R.id.preview: {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.parse("file://" + videoPath), "video/*");
                                    SavedVideosFragment.this.startActivity(intent);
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
    }

    public class VideoSelectionCallback implements AbsListView.MultiChoiceModeListener {

        /**
         * Each selected path that still exists is passed to delete(); the screen is then rebuilt
         * by restarting the activity rather than by changing the grid's adapter.
         */
        public void deleteSelectedVideos() {
            if (selectedCount == 0) {
                Toast.makeText(getActivity(), "Select at least one image", Toast.LENGTH_SHORT).show();
            } else {


                for (String s : selectedPaths) {
                    currentFile = new File(s);
                    if (currentFile.exists()) {
                        currentFile.delete();
                        VideoGridAdapter vGridAdapter = new VideoGridAdapter(getActivity());
                        vGridAdapter.notifyDataSetChanged();
                    }
                }

                // restart the activity without animation to reload the list
                getActivity().finish();
                // Passing 0, 0 after both the finish and the new start suppresses the exit and
                // enter animations, so the restart looks like an in-place refresh.
                getActivity().overridePendingTransition(0, 0);
                // The activity is relaunched with its own launch intent.
                startActivity(getActivity().getIntent());
                getActivity().overridePendingTransition(0, 0);

            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The activity's static toolbar is hidden for the life of the mode and shown again in
            // onDestroyActionMode.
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
            switch (item.getItemId()) {
                case R.id.delete:
                    // deleteSelectedVideos may finish the activity before the mode is finished
                    // here; control then falls into default and returns true.
                    deleteSelectedVideos();
                    MainActivity.toolbar.setVisibility(View.VISIBLE);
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
            // selectedPaths is flipped by membership, ignoring checked: checking cells 0 and 3 and
            // then unchecking 0 leaves only cell 3's path, while the grid reports a count of 1.
            selectedCount = gridView.getCheckedItemCount();
            if (!selectedPaths.contains(videoPaths.get(position))) {
                selectedPaths.add(videoPaths.get(position));

                String path = videoPaths.get(position);
                Log.e("path ", " = " + path);

            } else {

                selectedPaths.remove(videoPaths.get(position));
                String path = videoPaths.get(position);
                Log.e("path ", " = " + path);

            }
            // A count of 1 gives "1 item selected", and 3 gives "3 items selected".
            mode.setSubtitle(selectedCount == 1 ? "1 item selected" : selectedCount + " items selected");
        }
    }

}
