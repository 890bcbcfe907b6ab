/*
 * Shows a promotional dialog for another app, described by a remote JSON document. showIfDue
 * counts launches in its own preferences and calls showDialog on every fourth launch or when
 * forced. showDialog builds the dialog and calls fetchJson, which uses cached JSON from another
 * preference file when it is under a day old; otherwise it downloads the JSON on a background
 * thread and posts parseAndShow to the main thread. parseAndShow takes the StatusSaver.WelnoLia
 * object and hands it to bindPromo, which fills the views, starts the icon download and returns
 * the promoted id. The dialog is shown only when that id is non-empty, and context, dialog and
 * force flag are static and shared, while appId and jsonData belong to the instance.
 */
package com.welnolia;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UnknownFormatConversionException;

import org.json.JSONException;
import org.json.JSONObject;

import story.saver.whatsapp.status.R;

public class WelnoLia {

    private static Context context;
    private static String packageName = "";
    private static String appName = "";
    private static Dialog dialog;
    /**
     * Set inside bindPromo and again from its return value in parseAndShow; the icon's click
     * handler reads it at click time.
     */
    private String appId = "";
    /**
     * Preference file holding the launch count, the last view time and the per-app ".PROMISE"
     * markers.
     */
    public static String prefsName = "StorySaverWelnoLia";
    private static boolean forceShow;
    /**
     * Filled either from the cache or by the download thread, then read by parseAndShow on the
     * main thread.
     */
    String jsonData = "";
    URL promoUrl = null;

    /**
     * Downloads one bitmap off the main thread and sets it on the given button in onPostExecute,
     * which runs on the main thread. On any error the bitmap stays null and the button image is
     * cleared.
     */
    private class IconLoadTask extends AsyncTask {

        ImageButton button;

        public IconLoadTask(ImageButton button)
        {
          this.button = button;
        }

        protected Bitmap loadBitmap(String... strings) {
            Bitmap bitmap = null;
            String url = strings[0];
            try (InputStream in = new URL(url).openStream())
            {
                bitmap = BitmapFactory.decodeStream(in);
            }
            catch (Exception e )
            {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void showBitmap(Bitmap bmp)
        {
            button.setImageBitmap(bmp);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadBitmap((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showBitmap((Bitmap) result);
        }

    };

    /**
     * Reads six string fields in order, and getString throws on a missing key, so the fields after
     * it keep their defaults. For example, if "offer" is absent, "show" stays "false" and the row
     * is hidden. The row appears only when show parses as true, case-insensitively, and the
     * promoted package is not enabled. Otherwise an empty id is returned, which makes parseAndShow
     * dismiss the dialog.
     */
    private String bindPromo(int linLayout, int iconId, int appNameId, int offerId, JSONObject jsonObject)
    {
        LinearLayout layout = (LinearLayout) dialog.findViewById(linLayout);
        ImageButton button = (ImageButton) dialog.findViewById(iconId);
        TextView tv = (TextView) dialog.findViewById(appNameId);
        TextView tvOffer = (TextView) dialog.findViewById(offerId);
        String txt = "";
        String offer = "";
        String show = "false";
        String icon = "";
        String id = "";
        String title = "App Promo";
        try {
            icon = jsonObject.getString("icon");
            id = jsonObject.getString("app_id");
            title = jsonObject.getString("title");
            txt = jsonObject.getString("text");
            offer = jsonObject.getString("offer");
            show = jsonObject.getString("show");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        appId = id;
        dialog.setTitle(title);
        Log.i("PAX", "What I got icon: " + icon + " id: " + id + " show: " + show + " txt: " + txt);
        boolean packageEnabled = AppChecker.isAppEnabled(id, context.getPackageManager());

        if (Boolean.parseBoolean(show) && !packageEnabled)
        {
            layout.setVisibility(View.VISIBLE);
            tv.setText(Html.fromHtml(txt), TextView.BufferType.SPANNABLE);
            tvOffer.setText(Html.fromHtml(offer), TextView.BufferType.SPANNABLE);
            new IconLoadTask(button).execute(new String[]{icon});
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stores a marker keyed by the promoted id plus ".PROMISE" in prefsName before
                    // leaving for the store.
                    String key = appId + ".PROMISE";
                    SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    // remember that the promoted app was opened
                    edit.putLong(key, 1234321);
                    edit.apply();
                    openStoreListing(appId);
                  }
            });
        }
        else
        {
            layout.setVisibility(View.GONE);
            id = "";
        }
        return id;
    }

    static void openStoreListing(String id) {
        openMarketPage(id);
    }

    private void loadCachedJson()
    {
        // A forced show ignores the cache, so fetchJson always downloads.
        if ( forceShow ) jsonData = "";
        else {
            long now = System.currentTimeMillis();
            SharedPreferences preferences = context.getSharedPreferences(AdManager.prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = preferences.edit();
            String data = preferences.getString("data", "");
            long last = preferences.getLong("data_date", 0);
            Log.i("PAX", String.format(" LAST = %d NOW = %d ", last, now));
            // cached data is kept for one day (in milliseconds)
            if (last == 0 || now > last + 86400000L) {
                Log.i("PAX", "RELOAD JSON");
                data = "";
                edit.putString("data", "");
            } else Log.i("PAX", "DONT't RELOAD JSON");
            edit.apply();

            jsonData = data;
        }
    }

    private static void openMarketPage(String id)
    {
        final String appPackageName = id;
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    private void fetchJson()
    {
        try {
            // The URL is rebuilt on each call.
            promoUrl = new URL("https://promo.example/StatusSaver.json");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        loadCachedJson();
        Log.i("PAX", "LOCAL JSON :: " + jsonData);
        // Cached data is parsed right away, on the calling thread.
        if ( !jsonData.isEmpty() ) parseAndShow();
        else
        {
            new Thread( new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        Log.i("PAX", "LOADING JSON");
                        jsonData = "";
                        // Lines are joined without separators, which JSON tolerates. On an
                        // IOException nothing is posted, so the dialog is never shown.
                        try (BufferedReader in = new BufferedReader(new InputStreamReader(promoUrl.openStream()))) {
                            String inputLine;
                            while ((inputLine = in.readLine()) != null) {
                                jsonData += inputLine;
                            }

                            // parseAndShow touches views, so it is posted to the main looper
                            // rather than run on this thread.
                            Handler handlerForMainThread = new Handler(Looper.getMainLooper());
                            handlerForMainThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    parseAndShow();
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e )
                    {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Expects {"StatusSaver":{"WelnoLia":{...}}}. Returns false on empty or unparsable data.
     * BadTokenException is caught because show() throws it once the owning window is gone.
     */
    private boolean parseAndShow()
    {
        Log.i("PAX", "checkJSON :: " + jsonData);
        if ( jsonData.isEmpty() )
        {
            dialog.dismiss();
            return false;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonData);

            JSONObject saverJson = jsonObject.getJSONObject("StatusSaver");
            JSONObject promo = saverJson.getJSONObject("WelnoLia");
            appId = bindPromo(R.id.first_app, R.id.ib_first_app, R.id.tv_first_app, R.id.tv_offer, promo);
            Log.i("PAX", "APP ID :: " + appId);
            // This is the only place the dialog is shown; showDialog never calls show itself.
            if (appId.isEmpty()) dialog.dismiss();
            else dialog.show();
        } catch (JSONException | WindowManager.BadTokenException | NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * The launch count lives in prefsName, separate from the rating prompt's counter, and a
     * non-forced show happens when the count leaves remainder 3, as at 3, 7 and 11. The forced
     * branch neither sets appName nor updates last_view.
     */
    public void showIfDue(Context ctx)
    {
        WelnoLia.context = ctx;
        packageName = WelnoLia.context.getPackageName();

        SharedPreferences prefs = WelnoLia.context.getSharedPreferences(WelnoLia.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        long launch_count = prefs.getLong("launch_count", 0);
        launch_count++;
        editor.putLong("launch_count", launch_count);

        Long date_lastview      = prefs.getLong("last_view", 0);


        if (date_lastview == 0)
        {
            date_lastview = System.currentTimeMillis();
            editor.putLong("last_view", date_lastview);
        }

        // This block only logs the count; the cast has no effect on what is stored.
        try
        {
            Log.i("PAX", String.format("LaunchCount = %d", launch_count));
            int i = (int) launch_count;
            Log.i("PAX", String.format("LaunchCount = %d", i));
        }catch (UnknownFormatConversionException e)
        {
            Log.i("PAX", e.getMessage());
            e.printStackTrace();
        }
        if ( forceShow )
        {
            Log.i("PAX", "BEFORE FORCE OF SHOW");
            showDialog(WelnoLia.context, editor);
        }
        else if (launch_count % 4 == 3 && (System.currentTimeMillis() >= date_lastview + 0))
        {
            appName = WelnoLia.context.getResources().getString(R.string.app_name);

            editor.putLong("last_view", System.currentTimeMillis());
            Log.i("PAX", "BEFORE SHOW");
            showDialog(WelnoLia.context, editor);
        }
        Log.i("PAX", "AFTER SHOW");
        editor.apply();
    }

    public void showDialog(Context context, final SharedPreferences.Editor editor) {

        // Each call replaces the shared dialog that bindPromo and parseAndShow use.
        dialog = new Dialog(context);

        dialog.setTitle(context.getResources().getString(R.string.app_promo));

        dialog.setContentView(R.layout.app_promo);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.semi_blue)));

        TextView tv = (TextView) dialog.findViewById(R.id.tv_ifyou);
        tv.setText(context.getResources().getString(R.string.ifyouenjoy) + " " + appName + ", " + context.getResources().getString(R.string.get_more2));

        // With cached data, fetchJson can show the dialog synchronously here. The dismiss listener
        // is still attached on the same thread before any click can arrive.
        fetchJson();
        Button btnDismiss = (Button) dialog.findViewById(R.id.btn_dismiss);
        btnDismiss.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
    };
}
