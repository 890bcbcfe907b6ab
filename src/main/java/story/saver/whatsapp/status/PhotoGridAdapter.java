/*
 * Supplies a grid of image thumbnails from a list of file paths. Paths enter through addImage,
 * which keeps only jpg, jpeg and png names, and getView builds or reuses a cell for each position.
 * Each cell is a CheckableImageLayout holding one ImageView, and Glide loads the file at that
 * position into it. The checkable wrapper lets a multiple-choice grid mark a cell as picked by
 * swapping in a highlight background and a tick overlay.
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

public class PhotoGridAdapter extends BaseAdapter {
    /**
     * Insertion order is grid order, so a caller keeping its own list must add paths in the same
     * order for indexes to line up.
     */
    ArrayList<String> imagePaths;
    private Context context;

    public PhotoGridAdapter(Context context) {
        this.context = context;
        imagePaths = new ArrayList<>();
    }

    private static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    private static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    void addImage(String image) {
        // The suffix test is case-sensitive, so a name ending in .JPG is dropped; paths are not
        // checked for existence or duplicates.
        if (image.endsWith(".jpg") || image.endsWith(".jpeg") || image.endsWith(".png"))
            imagePaths.add(image);
    }

    @Override
    public int getCount() {
        return imagePaths.size();
    }

    @Override
    public Object getItem(int position) {
        return imagePaths.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; the fragments here look items up by position, so nothing depends
        // on the id.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final String img = imagePaths.get(position);
        CheckableImageLayout checkableImageLayout;
        ImageView imageView;

        if (convertView == null) {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Sizes come from the whole display, not the parent: a 1080 by 1920 screen gives cells
            // 1080/3-5 = 355 wide and 1920/4-10 = 470 tall.
            final int gridViewWidth = getScreenWidth() / 3 - 5;
            final int gridViewheight = getScreenHeight() / 4 - 10;
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(gridViewWidth, gridViewheight);
            imageView.setLayoutParams(params);
            int padding = 4;
            imageView.setPadding(padding, padding, padding, padding);
            checkableImageLayout = new CheckableImageLayout(context);
            checkableImageLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
            checkableImageLayout.addView(imageView);
        } else {
            // Recycled views come from this method's own earlier calls, so the cast holds and the
            // image is the first and only child.
            checkableImageLayout = (CheckableImageLayout) convertView;
            imageView = (ImageView) checkableImageLayout.getChildAt(0);
        }

        if (!(img.endsWith(".jpg") || img.endsWith(".jpeg") || img.endsWith(".png")))
            return checkableImageLayout; //not an image, so skip loading it

        Glide.with(context)
                .load(imagePaths.get(position))
                .into(imageView);

        return checkableImageLayout;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

    }

    public class CheckableImageLayout extends FrameLayout implements Checkable {
        private boolean checked;

        public CheckableImageLayout(Context context) {
            super(context);
        }

        @Override
        public boolean isChecked() {
            return checked;
        }

        @Override
        public void setChecked(boolean isChecked) {
            this.checked = isChecked;
            setBackgroundDrawable(isChecked ? getResources().getDrawable(R.drawable.item_selector) : null);
            setForeground(isChecked ? getResources().getDrawable(R.drawable.ic_green_tick3) : null);
        }

        @Override
        public void toggle() {
            setChecked(!checked);
        }
    }
}
