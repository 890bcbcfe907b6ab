package story.saver.whatsapp.status;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.flipboard.bottomsheet.BottomSheetLayout;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part in tests: storage files, permissions, and what a user's finger does. Test
 * classes extend it, so each test's activities are closed after it.
 */
class Device {

    @After
    public void close() throws InterruptedException {
        closeAll();
    }

    static File statuses() {
        return new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses");
    }

    static File saved() {
        return new File(Environment.getExternalStorageDirectory(), "StorySaver-WhatsApp");
    }

    /** A small real coloured picture (or, for other names, some bytes), last modified minutesAgo minutes ago. */
    static File file(File dir, String name, int minutesAgo) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (name.endsWith(".png") || name.endsWith(".jpg")) {
                Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
                picture.eraseColor(Color.rgb(200, 80, 40));
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            } else {
                out.write(name.getBytes());
            }
        }
        file.setLastModified(System.currentTimeMillis() - minutesAgo * 60_000L);
        return file;
    }

    private static final List<ActivityController<?>> launched = new ArrayList<>();

    static MainActivity launchMain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = launch(MainActivity.class, null);
        idle();
        return main;
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        launched.add(controller);
        return controller.get();
    }

    /**
     * Destroys this test's activities, so that the saved tab's polling threads end before the
     * next test and leave its preferences alone.
     */
    static void closeAll() throws InterruptedException {
        idle();
        for (ActivityController<?> controller : launched) {
            controller.pause().stop().destroy();
        }
        launched.clear();
        Thread.sleep(250);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static <T extends Fragment> T shown(MainActivity main, int container) {
        @SuppressWarnings("unchecked")
        T fragment = (T) main.getSupportFragmentManager().findFragmentById(container);
        return fragment;
    }

    static void tap(GridView grid, int position) {
        grid.performItemClick(null, position, 0);
        idle();
    }

    /** Long-press selection: checks the positions, which starts the grid's action mode. */
    static void select(GridView grid, int... positions) {
        for (int position : positions) {
            grid.setItemChecked(position, true);
        }
    }

    /** Taps an item of the grid's selection action mode, as the action bar would. */
    static void action(GridView grid, int itemId) {
        ActionMode mode = ReflectionHelpers.getField(grid, "mChoiceActionMode");
        ActionMode.Callback callback = ReflectionHelpers.getField(grid, "mMultiChoiceModeCallback");
        callback.onActionItemClicked(mode, mode.getMenu().findItem(itemId));
        idle();
    }

    /** Closes the grid's selection action mode without an action, as its close button does. */
    static void cancel(GridView grid) {
        ((ActionMode) ReflectionHelpers.getField(grid, "mChoiceActionMode")).finish();
        idle();
    }

    /** Taps the row of the open bottom sheet that reads title. */
    static void sheet(Fragment fragment, String title) {
        BottomSheetLayout layout = fragment.getView().findViewById(R.id.bottomsheet);
        ViewGroup menu = (ViewGroup) layout.getChildAt(layout.getChildCount() - 1);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            if (title.equals(((TextView) row).getText().toString())) {
                row.performClick();
            }
        }
        idle();
    }
}
