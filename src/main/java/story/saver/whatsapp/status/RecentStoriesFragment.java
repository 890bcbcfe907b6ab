/*
 * Hosts a bottom navigation bar that switches between the picture and video lists. Each tap
 * replaces whatever sits in the activity's content container with a fresh ImageFragment or
 * VideosFragment. The picture list is put in place as soon as the view is built.
 */
package story.saver.whatsapp.status;

import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class RecentStoriesFragment extends Fragment {

    @Override
    public View onCreateView(final LayoutInflater inflater,
                  ViewGroup container,
                  Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.recent_stories, container, false);
        BottomNavigationView navigation = (BottomNavigationView)
        v.findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {

                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        Fragment selectedFragment = null;
                        switch (item.getItemId()) {
                            case R.id.navigation_pictures:
                                selectedFragment = ImageFragment.newInstance();
                                break;
                            case R.id.navigation_videos:
                                selectedFragment = VideosFragment.newInstance();
                                break;
                        }
                        // The activity's fragment manager is used, so the new fragment is not a
                        // child of this one.
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.content, selectedFragment);
                        transaction.commit();

                        // Returning true lets the bar show the tapped item as selected.
                        return true;
                    }
                });

        //Manually displaying the first fragment
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        // This runs on every view creation, so coming back to this screen shows pictures again
        // whatever tab was last picked, and a new fragment is made each time.
        transaction.replace(R.id.content, ImageFragment.newInstance());
        transaction.commit();

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
