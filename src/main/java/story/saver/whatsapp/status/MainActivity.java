/*
 * Hosts the two-tab pager under a shared toolbar, plus a back-key exit dialog carrying a banner ad
 * and menu actions for sharing, rating, a privacy page, more apps and intro screens. onCreate
 * wires the pager to the tabs, records in the saved preferences whether the second tab is
 * selected, and asks for read-storage permission; on a grant the activity starts a new
 * MainActivity and finishes. Feedback goes from submitFeedback through the account-permission
 * check to sendFeedback, which builds URL-encoded query parameters and hands them to fetchUrl for
 * a background GET.
 */
package story.saver.whatsapp.status;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.welnolia.AdManager;
import com.welnolia.WelnoLia;
import com.welnolia.AppRater;
import com.welnolia.MoreAppsDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity {
    /**
     * Static so ImageFragment can hide and show it during multi-select; it holds the toolbar of
     * the most recently created MainActivity.
     */
    public static Toolbar toolbar;
    ViewPager viewPager;
    TabLayout tabLayout;
    PagerAdapter pagerAdapter;
    AlertDialog.Builder exitDialogBuilder;
    AlertDialog exitDialog;
    private FirebaseAnalytics analytics;
    /**
     * These three are set by submitFeedback and read by sendFeedback, which may run later, once
     * the permission result arrives.
     */
    private String email;
    private String feedbackTitle;
    private String feedbackMessage;
    /**
     * Created in onCreate with setMaxAds(0); this class makes no other call on it.
     */
    private AdManager interstitialAd = null;
    /**
     * Runs the GET on a new thread, keeping network work off the main thread. Connecting and
     * reading each time out after 3000 ms, a failure is only logged, and the finally block closes
     * the reader chain and disconnects whatever was opened.
     */
    private void fetchUrl(final String url) {

        Thread t=new Thread(){
            @Override
            public void run() {
                StringBuffer buffer= new StringBuffer();
                BufferedReader bufReader = null;
                InputStreamReader inputStreamReader=null;
                HttpURLConnection httpConn=null;
                try {
                    URL urlObj=new URL(url);
                    httpConn=(HttpURLConnection)urlObj.openConnection();
                    httpConn.setRequestMethod("GET");
                    httpConn.setConnectTimeout(3000);
                    httpConn.setReadTimeout(3000);
                    InputStream inputStream=httpConn.getInputStream();
                    inputStreamReader=new InputStreamReader(inputStream);
                    bufReader=new BufferedReader(inputStreamReader);

                    String line="";
                    while((line=bufReader.readLine())!=null) {
                        buffer.append(line);
                    }
                } catch (MalformedURLException e) {
                    Log.e("ERROR:",e.getMessage(), e);
                } catch (IOException e) {
                    Log.e("ERROR:",e.getMessage(), e);
                }finally{
                    try {
                        if (bufReader != null) {
                            bufReader.close();
                        }
                        if (inputStreamReader != null) {
                            inputStreamReader.close();
                        }
                        if (httpConn != null) {
                            httpConn.disconnect();
                        }
                    } catch (IOException e) {
                        Log.e("ERROR:",e.getMessage(), e);
                    }
                }
            }
        };
        t.start();
    }

    private void sendFeedback() {

        String params="";
        String contentHeaderStr = getResources().getString(R.string.app_name);
        String email= "";
        String name= "";

        AccountManager accountManager = AccountManager.get(this);
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        for (Account a : accountManager.getAccounts()) {
            if (emailPattern.matcher(a.name).matches()) {
                email+=a.name+";";
                break;
            }
        }
        try {
            // Needs READ_CONTACTS; without it the SecurityException is caught and name stays
            // empty. An empty profile makes getString throw CursorIndexOutOfBoundsException, which
            // is also caught.
            Cursor c = getApplication().getContentResolver().query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
            try {
                c.moveToFirst();
                name = c.getString(c.getColumnIndex("display_name"));
            } finally {
                c.close();
            }
        } catch (CursorIndexOutOfBoundsException e){ }
        catch (SecurityException e){}
        // A row without a display name counts as no name.
        if(name == null) name = "";
        if(name.isEmpty() && !email.isEmpty()){
            final String[] split = email.split("@");
            if(split.length>0 && split[0]!=null)
                name = split[0];
            else
                name = "Unknown";
        }

        try{

            params=URLEncoder.encode("from", "UTF-8")+"="+URLEncoder.encode(email, "UTF-8");
            params+="&"+URLEncoder.encode("app", "UTF-8")+"="+URLEncoder.encode(contentHeaderStr, "UTF-8");
            params+="&"+URLEncoder.encode("name", "UTF-8")+"="+URLEncoder.encode(name, "UTF-8");
            params+="&"+URLEncoder.encode("email", "UTF-8")+"="+URLEncoder.encode(this.email, "UTF-8");
            params+="&"+URLEncoder.encode("title", "UTF-8")+"="+URLEncoder.encode(this.feedbackTitle, "UTF-8");
            params+="&"+URLEncoder.encode("message", "UTF-8")+"="+URLEncoder.encode(this.feedbackMessage, "UTF-8");

        }catch(UnsupportedEncodingException e){

        }

        fetchUrl("https://feedback.example/webservices/feedback.php?"+params);

    }

    /**
     * True only when both GET_ACCOUNTS and READ_CONTACTS are granted, the permissions behind
     * sendFeedback's account and profile lookups.
     */
    private boolean hasAccountPermissions() {
        int result1 = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
        int result2 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        return (result1 == PackageManager.PERMISSION_GRANTED)  && (result2 == PackageManager.PERMISSION_GRANTED);
    }

    private void requestAccountPermissions() {
        // Request code 16 routes the answer to onRequestPermissionsResult, which then sends the
        // feedback.
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_CONTACTS
        },16);
    }

    public void submitFeedback(String email,String subject, String feedback){

        this.email = email;
        this.feedbackTitle = subject;
        // feedback must be non-null. trim removes surrounding whitespace before the pattern strips
        // any trailing line breaks.
        this.feedbackMessage = feedback.trim();
        this.feedbackMessage = this.feedbackMessage.replaceAll("([\\n\\r]+\\s*)*$" , "");
        if(hasAccountPermissions())
        {
            sendFeedback();
        }
        else
        {
            requestAccountPermissions();
        }

    }

    /**
     * Returns true when read-storage is already granted. Otherwise it asks with request code 199
     * and returns false, and the outcome arrives in onRequestPermissionsResult.
     */
    public boolean checkStoragePermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 199);

            return false;
        } else {
            return true;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        LayoutInflater layoutInflater=getLayoutInflater();
        exitDialogBuilder = new AlertDialog.Builder(this);
        exitDialogBuilder.setTitle(R.string.want_to_leave);

        View viewDialogBack = layoutInflater.inflate(R.layout.custom_back, null);
        exitDialogBuilder.setView(viewDialogBack);

        // Exit finishes the activity, while Cancel only lets the dialog close.
        exitDialogBuilder.setPositiveButton("Exit",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        exitDialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });
        // The banner sits inside the exit dialog's custom view, so it loads once here and appears
        // whenever the dialog opens.
        AdView adView = viewDialogBack.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        interstitialAd = new AdManager(this, "MainActivity", R.string.interstitial_ad, true);
        interstitialAd.setMaxAds(0);
        exitDialog = exitDialogBuilder.create();
        new WelnoLia().showIfDue(this);

        analytics = FirebaseAnalytics.getInstance(this);

        toolbar = (Toolbar)findViewById(R.id.toolbar);

        if (toolbar != null) {

            toolbar.setTitle(R.string.app_name);
            setSupportActionBar(toolbar);

        }

        // The saved flag records whether tab 1, Saved, is the selected tab; commit writes it
        // synchronously on every selection.
        final SharedPreferences prefs = getSharedPreferences("saved",MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        // Installs a VM policy with no checks enabled, replacing any earlier VM policy for the
        // process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        if(getSupportActionBar()!=null) {

            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setLogo(R.drawable.logo2);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
            // The leading spaces put a gap between the logo and the title text.
            getSupportActionBar().setTitle("  " + getTitle());

        }

        pagerAdapter=new PagerAdapter(getSupportFragmentManager());
        tabLayout=(TabLayout)findViewById(R.id.tabLayout);
        viewPager=(ViewPager)findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        viewPager.setCurrentItem(0);
        // A grant is handled in onRequestPermissionsResult, which starts a new MainActivity and
        // finishes this one.
        checkStoragePermission();


        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                if(tab.getPosition()==1)
                    editor.putBoolean("saved", true).commit();
                else
                    editor.putBoolean("saved", false).commit();

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        if (menu instanceof MenuBuilder) {
            ((MenuBuilder)menu).setOptionalIconsVisible(true);
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never leaves directly: it opens the exit dialog and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitDialog.show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Checked outside the switch, so after opening the intro the item still goes through the
        // switch and the super call.
        if (id == R.id.splash_screens) {
            Intent intent = new Intent(this, IntroActivity.class);
            startActivity(intent);
        }
        switch(id){
            case R.id.action_share:

                String text = "Hey we can save whatsapp status stories with this app\n"+ " https://play.google.com/store/apps/details?id="
                        + getPackageName();
                ShareHelper.shareText(text, this);
                break;

            case R.id.action_rate:
                AppRater.showIfDue(this,true);
                break;

            case R.id.action_privacy :
                Intent privacyIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://privacy.example/story-saver-for-whatsapp"));
                startActivity(privacyIntent);
                break;
        }

        if(item.getItemId()==R.id.more_apps){

            MoreAppsDialog moreAppsDialog = new MoreAppsDialog();
            moreAppsDialog.initialize(this,true);
        }
        // Every item, handled or not, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // The result is only logged. sendFeedback runs either way, and its profile query
            // catches the SecurityException when access is missing.
            case 16: {
                String TAG ="value";
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        Log.e(TAG, "Permission Granted, Now you can get user information.");
                    }
                } else {
                    Log.e(TAG, "Permission Denied, You cannot get user information.");
                }
                sendFeedback();
                break;
            }
            case 199:{
                // On a grant a new MainActivity starts; in every case this instance finishes, so a
                // denial closes it after the toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        }
    }

    /**
     * Exactly two pages: position 0 is recent stories, 1 is saved stories. getItem(int) creates a new
     * fragment per call, getCount() gives the count, and getPageTitle(int) gives the tab title.
     */
    class PagerAdapter extends FragmentPagerAdapter {

        /**
         * Holds the fragment created by the last getItem call.
         */
        Fragment currentFragment = null;


        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position==0)
                currentFragment=new RecentStoriesFragment();
            if(position==1)
                currentFragment=new SavedStoriesFragment();
            return currentFragment;
        }

        @Override
        public int getCount() {
            return 2;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            if(position==0)
                return "Latest Stories";
            else if(position == 1)
                return "Saved";

            return null;
        }
    }

}
