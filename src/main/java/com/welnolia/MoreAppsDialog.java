/*
 * Builds and shows a "more apps" dialog that promotes up to three apps listed in a remote JSON
 * configuration. initialize stores the context and app name in static fields and calls
 * buildDialog. buildDialog sets up the layout and calls fetchConfig, which downloads the JSON on a
 * worker thread and then posts showMoreApps to the main thread. showMoreApps reads
 * StatusSaver.MoreApps and passes its first_app, second_app and third_app entries to bindApp.
 * bindApp fills or hides one row, and tapping a row's icon opens that app's store page. initialize
 * must run first, because bindApp and openMarket use the static context.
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
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import story.saver.whatsapp.status.R;

public class MoreAppsDialog {

	private static boolean ready;
	/**
	 * Holds the most recently built dialog, which bindApp and showMoreApps look up views in and
	 * show.
	 */
	private static Dialog dialog;
	private static String packageName = "";
	private static String appName = "";
	private static Context context;
	/**
	 * Index 0, 1 and 2 match the first, second and third rows; showMoreApps fills them from
	 * bindApp's return values.
	 */
	private String[] appIds = new String[3];
	String json = "";
	URL url = null;

	/**
	 * Async task for loading app icon
	 */
	private class IconLoader extends AsyncTask {

		ImageButton button = null;

		public IconLoader(ImageButton btn) {
			button = btn;
		}

		/**
		 * Only the first URL is used.
		 */
		protected Bitmap loadIcon(String... urls) {
			String url = urls[0];
			Bitmap icon = null;
			try (InputStream in = new URL(url).openStream()) {
				icon = BitmapFactory.decodeStream(in);
			} catch (Exception ex) {
				Log.e("Error", ex.getMessage());
				ex.printStackTrace();
			}
			return icon;
		}

		protected void setIcon(Bitmap result) {
			button.setImageBitmap(result);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadIcon((String[]) params);
		}

		@Override
		protected void onPostExecute(Object o) {
			setIcon((Bitmap) o);
		}
	}

	/**
	 * The dialog is not shown here; showMoreApps shows it only after a successful download and
	 * parse.
	 */
	public void buildDialog(final Context context, SharedPreferences.Editor prefsEditor) {

		final Dialog dialog = new Dialog(context);
		MoreAppsDialog.dialog = dialog;
		dialog.setTitle(context.getResources().getString(R.string.more_apps));

		dialog.setContentView(R.layout.more_apps);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(context.getResources().getColor(
						R.color.semi_blue)));

		TextView tv = (TextView) dialog.findViewById(R.id.tv_ifyou);
		tv.setText(context.getResources().getString(R.string.ifyouenjoy) + " "
				+ appName + ", "
				+ context.getResources().getString(R.string.get_more));

		// Returns at once; the download finishes later on its own thread.
		fetchConfig();

		Button dismissButton = (Button) dialog
				.findViewById(R.id.btn_dismiss);
		dismissButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * The keys are read in order icon, app_id, text, show, and the first missing key stops the
	 * reading. For example, if "text" is missing, show keeps its "false" default and the row is
	 * hidden. If "icon" is missing, app_id stays "" and that is returned.
	 */
	private String bindApp(int layoutId, int imgButtonId, int labelId,
			JSONObject app_config) {
		LinearLayout layout = (LinearLayout) dialog.findViewById(layoutId);
		ImageButton ib = (ImageButton) dialog.findViewById(imgButtonId);
		TextView tv = (TextView) dialog.findViewById(labelId);
		String icon = "";
		String text = "";
		String app_id = "";
		String show = "false";
		try {
			icon = app_config.getString("icon");
			app_id = app_config.getString("app_id");
			text = app_config.getString("text");
			show = app_config.getString("show");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A row is shown only when the config says "true" and the package named by app_id is not
		// an installed, enabled app on this device, as with the promo.
		boolean enabled = AppChecker.isAppEnabled(app_id,
				MoreAppsDialog.context.getPackageManager());
		// parseBoolean is true only for "true" in any letter case.
		if (Boolean.parseBoolean(show) && !enabled) {
			layout.setVisibility(View.VISIBLE);
			tv.setText(text);
			new IconLoader(ib).execute(new String[] { icon });
			ib.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int i = v.getId();
					// appIds is read at click time, after showMoreApps has stored every row's id;
					// an unmatched view id keeps the first app as the target.
					String target = appIds[0];
					switch (v.getId()) {
					case R.id.ib_first_app:
						target = appIds[0];
						break;
					case R.id.ib_second_app:
						target = appIds[1];
						break;
					case R.id.ib_third_app:
						target = appIds[2];
						break;
					}
					Log.i("MoreApps", target+String.format(" :: id: %d, fa: %d sa: %d ta: %d", i, R.id.ib_first_app, 
						R.id.ib_second_app, 
						R.id.ib_third_app));
					openApp(target);
				}
			});
		} else {
			layout.setVisibility(View.GONE);
		}
		
		return app_id;
	}

	/**
	 * Each call starts a new thread and clears json before reading. showMoreApps is posted only
	 * after the whole response has been read, so an IOException leaves the dialog unshown.
	 */
	private void fetchConfig() {
		try {
			url = new URL("https://appvendor.example/StatusSaver.json");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		new Thread(new Runnable() {
	        public void run() {
	            try {
	                json = "";
	                try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()))) {
	                	String inputLine = "";
	                	while ((inputLine = in.readLine()) != null) {
	                        json += inputLine;
	                	}
	                	
	                	// The views may be touched only on the main thread, so the UI work is
	                	// posted to the main looper.
	                	Handler handler = new Handler( Looper.getMainLooper() );
	                    handler.post( new Runnable(){
	                        public void run(){
	        	    			showMoreApps();
	                        }
	                    });
	                } catch (IOException e1) {
						
						e1.printStackTrace();
					}
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
	    }).start();
	}

	static void openApp(String target) {
		openMarket(target);
		return;
	}

	/**
	 * The market scheme is tried first; if no activity handles it, the same id is opened as a Play
	 * Store web page.
	 */
	private static void openMarket(String target) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + target)));
		} catch (ActivityNotFoundException anfe) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("https://play.google.com/store/apps/details?id="
							+ target)));
		}
	};

	/**
	 * Returns false without showing the dialog when the JSON cannot be parsed or lacks any of the
	 * three entries, and also when the window token is gone because the host was closed.
	 */
	private boolean showMoreApps() {

		JSONObject first_app = null;
		JSONObject second_app = null;
		JSONObject third_app = null;
		JSONObject more_apps = null;
		Calendar c = Calendar.getInstance();
		int day = c.get(Calendar.DAY_OF_WEEK);

		try {
			JSONObject app_jsonobj = null;
			JSONObject data = new JSONObject(json);
			// The three row entries must sit under StatusSaver.MoreApps.
			app_jsonobj = data.getJSONObject("StatusSaver");

			more_apps = app_jsonobj.getJSONObject("MoreApps");
			first_app = more_apps.getJSONObject("first_app");
			second_app = more_apps.getJSONObject("second_app");
			third_app = more_apps.getJSONObject("third_app");

			appIds[0] = bindApp(R.id.first_app, R.id.ib_first_app, R.id.tv_first_app, first_app);
			appIds[1] = bindApp(R.id.second_app, R.id.ib_second_app, R.id.tv_second_app, second_app);
			appIds[2] = bindApp(R.id.third_app, R.id.ib_third_app, R.id.tv_third_app, third_app);
			
			dialog.show();
			
		} catch (JSONException e1) {
			return false;
		} catch (WindowManager.BadTokenException ex) {
			// dialog is just disposed
			return false;
		} catch (NumberFormatException nx) {
			return false;
		}
		return true;
	}

	/**
	 * Clears appIds so that stale ids from an earlier initialize call are not reused, then sets
	 * the static context and names before buildDialog needs them.
	 */
	public void initialize(Context context_, boolean dark) {

		for (int i = 0; i < appIds.length; ++i)
			appIds[i] = "";
		context = context_;
		packageName = context.getPackageName();
		appName = context.getResources().getString(R.string.app_name);
		buildDialog(context, null);
	}
}
