/*
 * Keeps a list of video file paths and shows each one as a thumbnail cell in a grid. Only paths
 * ending in ".mp4" or ".3gp" are accepted. getView builds a checkable frame around an ImageView
 * sized from the screen, or reuses an earlier one, then has Glide load the thumbnail from the
 * path. The frame draws a selection background and a tick when the grid's multi-choice mode checks
 * it.
 */
package story.saver.whatsapp.status;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.bumptech.glide.Glide;


import java.util.ArrayList;

public class StatusVideoGridAdapter extends BaseAdapter {
    /**
     * Filled only through addVideoPath, in insertion order, so a grid position is an index into
     * this list.
     */
    ArrayList<String> paths = new ArrayList<>();
    private Context context;

    // Constructor
    public StatusVideoGridAdapter(Context c) {
        context = c;
    }

    /**
     * Uses the whole display size from system resources, not the size of the parent grid.
     */
    private static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    private static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * The suffix test is case-sensitive, so "clip.MP4" is dropped; the fragment applies the same
     * test to its own list so both lists stay the same length.
     */
    void addVideoPath(String path){
        if (path.endsWith(".mp4") || path.endsWith(".3gp")){
            paths.add(path);
        }
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SelectableItemView itemView;
        String path = paths.get(position);
        ImageView imageView;

        if (convertView == null) {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Example: a 1080 by 1920 display gives cells of 1080/3-5 = 355 by 1920/4-10 = 470
            // pixels.
            int screenWidth = (getScreenWidth()/3) - 5;
            int screenHeight = (getScreenHeight()/4) - 10;

            imageView.setLayoutParams(new ViewGroup.LayoutParams(screenWidth, screenHeight));
            imageView.setPadding(4, 4, 4, 4);

            itemView = new SelectableItemView(context);
            itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
            itemView.addView(imageView);

        } else {
            // A reused view is cast back on the assumption that it is a SelectableItemView whose
            // first child is the ImageView added above.
            itemView = (SelectableItemView) convertView;
            imageView = (ImageView) itemView.getChildAt(0);
        }

        // Load the video thumbnail into the image view
        Glide.with(context).load(paths.get(position)).into(imageView);
        // Return the selectable container
        return itemView;
    }



    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * The grid's multi-choice mode calls setChecked on item views that implement Checkable, and
     * this is how cells show their selection.
     */
    public class SelectableItemView extends FrameLayout implements Checkable {
        private boolean checked;

        public SelectableItemView(Context context) {
            super(context);
        }

        @Override
        public boolean isChecked() {
            return checked;
        }

        @Override
        public void setChecked(boolean checked) {
            this.checked = checked;
            // Both drawables are cleared when a cell is unchecked, so a recycled cell does not
            // keep an earlier item's mark.
            this.setBackgroundDrawable( checked ? getResources().getDrawable(R.drawable.item_selector) : null);
            this.setForeground(checked? getResources().getDrawable(R.drawable.ic_green_tick3): null);
        }

        @Override
        public void toggle() {
            setChecked(!checked);
        }
    }

}
