/*
 * Shows either a full-screen interstitial or a banner ad in the given activity, and keeps a JSON
 * configuration string for it. The constructor loads the ad, reads any cached configuration from
 * shared preferences through loadCache, then starts a background thread running fetchData.
 * loadCache clears the cache once it is more than one day old. fetchData downloads the
 * configuration only when nothing usable was cached, then stores it with the current time so the
 * next instance can reuse it.
 */
package com.welnolia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import story.saver.whatsapp.status.R;

public class AdManager {

	private String adTag = "UNKNOWN";
	private AdView adView = null;
	Activity activity = null;
	private String cache = "";
	private long cacheMillis = 24L * 60 * 60 * 1000 * 31;
	InterstitialAd interstitial = null;

	String json = "";
	URL url = null;
	private static boolean enabled = true;
	private static int maxAds = 100;
	private static int counter;

	public static String prefsName = "StatusSaver";

	/**
	 * When interstitial_ is true an interstitial is built from the interstitial_ad string
	 * resource; otherwise policyId must be the id of an AdView already in the activity's layout,
	 * or the findViewById result is null and loadAd throws.
	 */
	public AdManager(Activity activity_, String adTag_, Integer policyId, boolean interstitial_) {
		activity = activity_;
		adTag = adTag_;
		
		// check whether interstitial ad required
		if( interstitial_ ) {
			interstitial = new InterstitialAd(activity);
			interstitial.setAdUnitId(activity.getResources().getString(R.string.interstitial_ad));
			AdRequest adRequest = new AdRequest.Builder()
		    .build();
			interstitial.loadAd(adRequest);
		}
		else {
			adView = (AdView) activity.findViewById(policyId);	
			adView.loadAd(new AdRequest.Builder().build());
		}

		// If the URL cannot be built, url stays null and the openStream call in fetchData throws
		// on the worker thread, where the thread's catch only prints it.
		try {
			url = new URL("https://appvendor.example/StatusSaver.json");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		// This runs before the thread starts, so fetchData sees a fresh cached value and skips the
		// network.
		loadCache();
		
		new Thread(new Runnable() {
	        public void run() {
	            try {
	            	fetchData();
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
	    }).start();

		// The fetch runs concurrently, so this logs only the cached value, or an empty string.
		Log.i("MyAds", "JSON = " + json);
	}

	private void loadCache() {
		long now = System.currentTimeMillis();
		SharedPreferences prefs = activity.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		String data = prefs.getString("data", "");
		long dataDate = prefs.getLong("data_date", 0);
		// A zero date means nothing was stored; for example, data saved at time T is cleared once
		// now passes T + 86,400,000 ms.
		if (dataDate == 0 || now > (dataDate + 24 * 60 * 60 * 1000L)) {
			data = "";
			prefsEditor.putString("data", data);
		}
		prefsEditor.apply();
		json = data;
	}

	/**
	 * fetch configuration JSON from site and cache it
	 */
	private void fetchData() {

		// A non-empty json here came from a cache entry that loadCache kept.
		if (!json.isEmpty())
			return;

		try (BufferedReader in = new BufferedReader(new InputStreamReader(
					url.openStream()))) {
			String inputLine = "";
			while ((inputLine = in.readLine()) != null) {
				// Lines are joined without newlines, which is harmless for JSON.
				json += inputLine;
			}

			long now = System.currentTimeMillis();

			SharedPreferences prefs = activity.getSharedPreferences(prefsName,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString("data", json);
			// This timestamp starts the one-day window that loadCache checks.
			prefsEditor.putLong("data_date", now);

			prefsEditor.apply();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	public void setMaxAds(int max) {
		// maxAds is static, so this changes the value for every instance.
		AdManager.maxAds = max;
	}
}
