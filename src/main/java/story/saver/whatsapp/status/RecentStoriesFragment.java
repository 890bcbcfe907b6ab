package story.saver.whatsapp.status;

import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * Hosts a bottom navigation bar that swaps ImageFragment or VideosFragment into R.id.content.
 */
public class RecentStoriesFragment extends Fragment {

    @Override
    public View a(final LayoutInflater inflater,
                  ViewGroup container,
                  Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.recent_stories, container, false);
        BottomNavigationView navigation = (BottomNavigationView)
        v.findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {

                    @Override
                    public boolean a(MenuItem item) {
                        Fragment selectedFragment = null;
                        // Each selection builds a new fragment instance, so nothing from the
                        // previously shown tab is carried over.
                        switch (item.getItemId()) {
                            case R.id.navigation_pictures:
                                selectedFragment = ImageFragment.newInstance();
                                break;
                            case R.id.navigation_videos:
                                selectedFragment = VideosFragment.newInstance();
                                break;
                        }
                        FragmentTransaction transaction = n().f().a();
                        transaction.b(R.id.content, selectedFragment);
                        transaction.c();

                        // Returning true for every item makes the bar mark the tapped item as
                        // selected.
                        return true;
                    }
                });

        //Manually displaying the first fragment
        FragmentTransaction transaction = n().f().a();
        // Runs on every inflation, before any tab is tapped, with the same fragment type the
        // pictures item produces.
        transaction.b(R.id.content, ImageFragment.newInstance());
        transaction.c();

        return v;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

    }
}
