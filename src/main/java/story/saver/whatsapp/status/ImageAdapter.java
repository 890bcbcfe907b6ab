/*
 * Supplies a grid with image tiles built from a list of file paths. Callers add paths through
 * addPath, which keeps only .jpg, .jpeg and .png names. getView builds or reuses a
 * CheckableFrameLayout that wraps an ImageView sized from the screen, then has Glide load the file
 * into it. The inner CheckableFrameLayout lets a multi-choice grid mark tiles as checked by
 * swapping in a highlight background and a tick foreground.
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

public class ImageAdapter extends BaseAdapter {

    private Context context;

    /**
     * Backs getCount and getItem, so grid position n is the nth path accepted by addPath.
     */
    ArrayList<String> paths;

    public ImageAdapter(Context context) {
        paths = new ArrayList<>();
        this.context = context;
    }

    private static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    private static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    void addPath(String path) {
        // The match is case-sensitive, so a name ending in .JPG is dropped; any other name is
        // ignored without error.
        if (path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".png"))
        paths.add(path);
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
        ImageView imageView;
        CheckableFrameLayout layout;
        String current = paths.get(position);
        if (convertView == null) {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Gives about three tiles across and four down. On a 1080x1920 screen this is 1080/3-5
            // = 355 by 1920/4-10 = 470 pixels, and the 4-pixel padding then insets the picture
            // inside that box.
            int width = getScreenWidth() / 3 - 5, height = getScreenHeight() / 4 - 10;
            imageView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
            imageView.setPadding(4, 4, 4, 4);
            layout = new CheckableFrameLayout(context);
            layout.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
            layout.addView(imageView);
        } else {
            // A recycled view is one this method returned earlier, so it is the frame built above
            // with the ImageView as its child at index 0.
            layout = (CheckableFrameLayout) convertView;
            imageView = (ImageView) layout.getChildAt(0);
        }


            if (current.endsWith(".jpg") || current.endsWith(".jpeg") || current.endsWith(".png"))
            Glide.with(this.context)
                    .load(paths.get(position))
                    .into(imageView);

        return layout;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }


    public class CheckableFrameLayout extends FrameLayout implements Checkable {
        private boolean checked;

        public CheckableFrameLayout(Context context) {
            super(context);
        }

        @Override
        public boolean isChecked() {
            return checked;
        }

        @Override
        public void setChecked(boolean state) {
            checked = state;
            // The list calls setChecked on Checkable item views as check state changes; true shows
            // the selector background and tick, and false clears both with null.
            setBackgroundDrawable(state ? getResources().getDrawable(R.drawable.item_selector) :
                    null);
            setForeground(checked ? getResources().getDrawable(R.drawable.ic_green_tick3) : null);
        }

        @Override
        public void toggle() {
            setChecked(!checked);
        }
    }
}
