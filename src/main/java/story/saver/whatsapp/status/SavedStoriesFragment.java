/*
 * Hosts the saved-files tab: a bottom bar switches between saved images and saved videos in the
 * content2 container, with images shown first. onCreate also starts a background thread that
 * checks two preference flags every 100 ms while the fragment is attached. A true "deleted" flag,
 * written by SavedImagesFragment, shows a toast, puts a fresh SavedImagesFragment in place and
 * clears the flag. The "saved" flag triggers one refresh each time it turns true, gated by
 * showSaved and showRecent, and all fragment changes and flag updates run on the UI thread.
 */
package story.saver.whatsapp.status;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

public class SavedStoriesFragment extends Fragment {
    /**
     * The polling thread reads both of these; nothing in this class writes "saved".
     */
    SharedPreferences savedPrefs, deletedPrefs;
    SharedPreferences appPrefs = null;
    /**
     * showSaved and showRecent form a two-step latch and are touched only inside runnables posted
     * to the UI thread, so they change in the order the runnables were posted.
     */
    boolean showSaved = true;
    boolean showRecent = true;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                  ViewGroup container,
                  Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.saved_stories, container, false);
        BottomNavigationView nav = (BottomNavigationView)
                v.findViewById(R.id.navigation);
        nav.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {

                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        Fragment selectedFragment = null;
                        switch (item.getItemId()) {
                            case R.id.navigation_pictures2:
                                selectedFragment = SavedImagesFragment.newInstance();
                                break;
                            case R.id.navigation_videos2:
                                selectedFragment = SavedVideosFragment.newInstance();
                                break;
                        }
                        //Replacing Fragment whenever bottom nav item is clicked
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        // Each tap builds a new fragment, so switching back to images rescans the
                        // folder.
                        transaction.replace(R.id.content2, selectedFragment);
                        transaction.commit();

                        return true;
                    }
                });

        //Manually displaying the first fragment
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // This runs each time the view is built, so the images tab is what shows after any
        // recreation.
        transaction.replace(R.id.content2, SavedImagesFragment.newInstance());
        transaction.commit();

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedPrefs = getActivity().getSharedPreferences("saved", Context.MODE_PRIVATE);
        appPrefs = getActivity().getSharedPreferences("com.mycompany.myAppName", Context.MODE_PRIVATE);
        // It uses the same file name as the editor in SavedImagesFragment, so that fragment's
        // commits are visible here.
        deletedPrefs = getActivity().getSharedPreferences("deleted", Context.MODE_PRIVATE);
        //Polling the preferences every 100 ms
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends only when getActivity() returns null. An interrupt during sleep is printed,
                // and polling goes on.
                while (true) {
                    try {
                        // A flag set now is seen within about a tenth of a second.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Read once, as the fragment may detach at any point after this.
                    final FragmentActivity activity = getActivity();
                    if (activity != null) {
                        //If the fragment is still attached
                        if (deletedPrefs.getBoolean("deleted", false)) {
                            // The toast, the swap and the reset all run on the UI thread, where
                            // fragment transactions and toasts belong.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Toast.makeText(activity, "Deleted", Toast.LENGTH_LONG).show();
                                        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                                        transaction.replace(R.id.content2, SavedImagesFragment.newInstance());
                                        transaction.commit();
                                        // apply() writes asynchronously; the reset goes to the
                                        // same "deleted" file that deletedPrefs reads.
                                        activity.getSharedPreferences("deleted", Context.MODE_PRIVATE).edit().putBoolean("deleted", false).apply();

                                    } catch (IllegalStateException e) {
                                        // A commit after the activity has saved its state throws
                                        // IllegalStateException; it is only printed, the reset
                                        // above is skipped, the flag stays true, and a later poll
                                        // tries again.
                                        e.printStackTrace();
                                    }
                                }

                            });
                        }

                        if (savedPrefs.getBoolean("saved", false)) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Tracing from the start, with both flags true: a true "saved"
                                    // gives one swap and sets showSaved false, so later true polls
                                    // only reset showRecent. Once "saved" reads false, showRecent
                                    // being true sets showSaved back to true, arming the next
                                    // swap.
                                    if (showSaved) {
                                        try {
                                            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                                            transaction.replace(R.id.content2, SavedImagesFragment.newInstance());
                                            transaction.commit();

                                        } catch (IllegalStateException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    showRecent = true; //re-set this boolean
                                    showSaved = false;
                                }
                            });

                        } else {

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (showRecent) {
                                        showSaved = true;
                                        showRecent = false;
                                    }
                                }

                            });

                        }
                    } else {

                        return;
                    }
                }
            }


        }).start();
    }
}
