/*
 * Backs the saved-videos grid from a list of video file paths. addVideo admits only mp4, 3gp and
 * avi names. getView builds or recycles a CheckableVideoLayout frame holding one ImageView, and
 * Glide loads the file at that position into it. Because the frame implements Checkable, a
 * multiple-choice grid can mark it with a highlight background and a tick overlay.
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

public class VideoGridAdapter extends BaseAdapter {

    private Context context;
    /**
     * Insertion order defines grid positions; SavedVideosFragment keeps its own list in the same
     * order to map positions back to files.
     */
    ArrayList<String> videoPaths;
    public VideoGridAdapter(Context context) {
        this.context = context;
        videoPaths=new ArrayList<>();
    }
    private static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    private static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    void addVideo(String image) {
        // The test is case-sensitive, so a name ending in .MP4 is dropped.
        if (image.endsWith(".mp4") ||image.endsWith(".3gp") || image.endsWith(".avi")) {
            videoPaths.add(image);
        }
    }
    @Override
    public int getCount() {
        return videoPaths.size();
    }

    @Override
    public Object getItem(int position) {
        return videoPaths.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row gets id 0; callers here use positions only.
        return 0;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final String img=videoPaths.get(position);
        CheckableVideoLayout videoLayout;
        ImageView imageView;

        if (convertView == null) {
          imageView = new ImageView(context);
          imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Cells are sized from the full display: a 720 by 1280 screen gives 720/3-5 = 235 wide
            // and 1280/4-10 = 310 tall.
            final int gridViewWidth = getScreenWidth()/3-5;
            final int gridViewheight = getScreenHeight()/4-10;

          imageView.setLayoutParams(new     ViewGroup.LayoutParams(gridViewWidth,gridViewheight));

            int padding = 4;
          imageView.setPadding(padding, padding, padding, padding);
            videoLayout= new CheckableVideoLayout(context);
            videoLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,AbsListView.LayoutParams.WRAP_CONTENT));
            videoLayout.addView(imageView);
        } else {
            // Recycled views were made by this method, so the cast holds and the thumbnail view is
            // child 0.
            videoLayout = (CheckableVideoLayout) convertView;
            imageView = (ImageView) videoLayout.getChildAt(0);
    }

        if(!(img.endsWith(".3gp")|| img.endsWith(".mp4")|| img.endsWith(".avi") ))
              return videoLayout;//not a video, so skip loading it

        // Glide gets the raw file path and loads into the reused ImageView, replacing any load
        // still pending for that view.
        Glide.with(context)
            .load(videoPaths.get(position))
            .into(imageView);
        return videoLayout;
    }
  @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

    }
    public class CheckableVideoLayout extends FrameLayout implements Checkable {
      private boolean checked;

        public CheckableVideoLayout(Context context) {
            super(context);
        }
        @Override
        public boolean isChecked() {
            return this.checked;
        }
        @Override
        public void setChecked(boolean isChecked) {
            // The grid calls setChecked on Checkable items as their state changes; unchecking sets
            // both drawables to null.
            this.checked = isChecked;
            setBackgroundDrawable(isChecked ? getResources().getDrawable(R.drawable.item_selector) : null);
            setForeground(isChecked? getResources().getDrawable(R.drawable.ic_green_tick3) : null);
        }
        @Override
        public void toggle() {
            setChecked(!checked);
        }
    }

}
