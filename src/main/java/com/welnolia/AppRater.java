/*
 * Decides when to ask the user for a store rating and runs the rating dialog. showIfDue records
 * the activity and package, applies the preference gates and counts qualifying calls. When a call
 * is due, it builds the dialog through showRateDialog and passes along the same editor, so dialog
 * actions can persist "dontshowagain". The dialog, activity and app name live in static fields
 * that every helper shares, so showIfDue must run before any star, rating or store helper. Star
 * taps set image tags that getRating later reads back, and a rating under four turns the rate
 * button into a two-step feedback sender.
 */
package com.welnolia;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import story.saver.whatsapp.status.MainActivity;
import story.saver.whatsapp.status.R;

public class AppRater {

    /**
     * Set by showIfDue; openMarketPage and sendFeedback start activities through it, and
     * setStarRating reads resources from it.
     */
    private static MainActivity mainActivity;
    private static String packageName = "";
    private static String appName = "";
    /*
     * Get the package name that was set by the application.
     */
    static String getPackageName() {
        return packageName;
    }

    /**
     * The single live dialog that every static helper looks views up in; each showRateDialog call
     * replaces it.
     */
    private static Dialog dialog;
    private static boolean forceShow;
    /*
     * Builds and shows the rate dialog.
     */
    public static void showRateDialog(Context context, final SharedPreferences.Editor editor) {

        dialog = new Dialog(context);

        dialog.setTitle(context.getResources().getString(R.string.rate) + " " + appName);

        dialog.setContentView(R.layout.app_rater);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.semi_blue)));

        TextView tv = (TextView) dialog.findViewById(R.id.tv_ifyou);
        tv.setText(context.getResources().getString(R.string.ifyouenjoy) + " " + appName + ", " + context.getResources().getString(R.string.plsrate));

        tv = (TextView) dialog.findViewById(R.id.tv_rate);
        tv.setText(context.getResources().getString(R.string.rate) + " " + appName);


        // The extra row stays hidden unless that package is not enabled on the device; its button
        // opens that package's store listing.
        if ( !AppChecker.isAppEnabled("com.parallelaxiom.FileManager", context.getPackageManager()) )
        {
            LinearLayout llFmt = (LinearLayout) dialog.findViewById(R.id.ll_filemanager);
            llFmt.setVisibility(View.VISIBLE);
            ImageButton ibFmt = (ImageButton) dialog.findViewById(R.id.ib_filemanager);
            ibFmt.setOnClickListener(new View.OnClickListener()
            {
                    @Override
                    public void onClick(View view) {
                        openStoreListing("com.parallelaxiom.FileManager");
                    }
            });

         }

        // This icon rates at once, whatever stars are chosen, and marks the prompt as done.
        ImageButton ibRate = (ImageButton) dialog.findViewById(R.id.ib_rate);
        ibRate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openStoreListing(AppRater.getPackageName());
                if (editor != null)
                {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });

        Button btnRate = (Button) dialog.findViewById(R.id.btn_rate);
        btnRate.setText(context.getResources().getString(R.string.rate) + " " + appName);
        btnRate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // getRating counts the filled stars. After a tap on star 4, stars 1–4 carry tag 1,
                // so the rating is 4 and the store opens. After a tap on star 2, the feedback path
                // runs instead.
                if ( getRating() >= 4 )
                {
                    openStoreListing(AppRater.getPackageName());
                    if (editor != null)
                    {
                        editor.putBoolean("dontshowagain", true);
                        editor.commit();
                    }
                    dialog.dismiss();
                }
                else
                {
                    // low rating: ask for feedback first, then send it
                    TextView tvFeedback = (TextView) dialog.findViewById(R.id.tv_feedback);
                    // The feedback label's visibility records the step. The first low-rating click
                    // reveals the field and relabels the button, and a second click, with the
                    // label visible, sends. Choosing four or more stars hides the label again,
                    // which restarts the steps.
                    if ( tvFeedback.getVisibility() == View.GONE )
                    {
                        tvFeedback.setVisibility(View.VISIBLE);
                        EditText et = (EditText) dialog.findViewById(R.id.et_feedback);
                        et.setVisibility(View.VISIBLE);
                        et.setFocusableInTouchMode(true);
                        et.requestFocus();
                        Button btnSend = (Button) dialog.findViewById(R.id.btn_rate);
                        btnSend.setText(R.string.send_feedback);
                    }
                    else
                    {
                        if (editor != null)
                        {
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }
                        submitFeedback();
                        showThankYou();
                        // Leaves the thank-you text visible for 2000 ms before closing. The dialog
                        // is then nulled, so the static helpers need a new showRateDialog call, and
                        // the timer's thread ends.
                        final Timer t = new Timer();
                        t.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                dialog = null;
                                t.cancel();
                            }
                        }, 2000);
                    }
                }
            }
        });

        // Dismissing writes nothing, so the prompt can come back on a later due call.
        Button btnDismiss = (Button) dialog.findViewById(R.id.btn_dismiss);
        btnDismiss.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        // Star listeners are attached after setContentView, so the star views already exist.
        bindStarClicks(dialog);

        dialog.show();
    };

    /**
     * Open the store page of the given package.
     *
     * @param id package name
     */
    static void openStoreListing(String id) {
        openMarketPage(id);
    }

    /**
     * Unless force is true, this returns early when "dontshowagain" is set or when convert_success
     * minus failed_count is under 2. For example, 5 successes and 4 failures give 1, so nothing is
     * counted or shown.
     */
    public static void showIfDue(MainActivity activity, boolean force)
    {
        AppRater.mainActivity = activity;
        AppRater.forceShow = force;
        packageName = AppRater.mainActivity.getPackageName();

        SharedPreferences prefs = AppRater.mainActivity.getSharedPreferences("apprater_rv", Context.MODE_PRIVATE);

        if (!AppRater.forceShow && (prefs.getBoolean("dontshowagain", false)
                || (prefs.getInt("convert_success", 0) - prefs.getInt("failed_count", 0) < 2))) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Only calls that pass the gate above increment the launch count.
        long launch_count = prefs.getLong("launch_count", 0);
        launch_count++;
        editor.putLong("launch_count", launch_count);

        Long date_firstlaunch   = prefs.getLong("date_firstlaunch", 0);
        if (date_firstlaunch == 0)
        {
            date_firstlaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstlaunch);
        }
        Long date_lastrated      = prefs.getLong("date_lastrated", 0);

        if (date_lastrated == 0)
        {
            date_lastrated = System.currentTimeMillis();
            editor.putLong("date_lastrated", date_lastrated);
        }

        boolean showDialog = false;


        // Due on every fourth counted call: counts 3, 7 and 11 leave remainder 3.
        if (launch_count % 4 == 3 &&
                (System.currentTimeMillis() >= date_lastrated + 0))
        {
            showDialog = true;
        }
        if ( AppRater.forceShow )
        {
            showDialog = true;
        }
        if ( showDialog )
        {
            appName = AppRater.mainActivity.getResources().getString(R.string.app_name);

            // This goes into the same editor the dialog keeps. The commit below stores it with the
            // launch count, while dialog clicks commit "dontshowagain" later.
            editor.putLong("date_lastrated", System.currentTimeMillis());
            showRateDialog(AppRater.mainActivity, editor);
        }
        editor.commit();
    }


    /**
     * Tag 1 marks a filled star and tag 10 an empty one, and getRating depends on these values.
     * With rating 3, the first loop fills indexes 0–2 and the second empties 3–4. Any star tap
     * enables the rate button. At four or more stars, the feedback views are hidden and the rate
     * label that the low-rating path replaced is restored.
     */
    private static void setStarRating(int rating)
    {
        int images[] = new int[] { R.id.iv_star1, R.id.iv_star2, R.id.iv_star3, R.id.iv_star4, R.id.iv_star5 };
        int i = 0;
        for ( i = 0; i < rating; i++)
        {
            ImageView iv = (ImageView) dialog.findViewById(images[i]);
            iv.setImageResource(R.drawable.single_star_1);
            iv.setTag(1);
        }

        Button btnRate = (Button) dialog.findViewById(R.id.btn_rate);
        btnRate.setEnabled(true);
        if ( rating >= 4 )
                {
                   TextView tv = (TextView) dialog.findViewById(R.id.tv_feedback);
                   tv.setVisibility(View.GONE);
                   EditText et = (EditText) dialog.findViewById(R.id.et_feedback);
                   et.setVisibility(View.GONE);
                   btnRate.setText(mainActivity.getResources().getString(R.string.rate) + " " + appName);
                }
        for ( i = rating; i < 5; i ++ )
        {
            ImageView iv = (ImageView) dialog.findViewById(images[i]);
            iv.setImageResource(R.drawable.single_star_0);
            iv.setTag(10);
        }
    }

    /**
     * Each star is bound to its own fixed rating from 1 to 5.
     */
    private static void bindStarClicks(Dialog dialog)
    {
        if ( dialog == null ) return;

        ImageView star1 = (ImageView) dialog.findViewById(R.id.iv_star1);
        ImageView star2 = (ImageView) dialog.findViewById(R.id.iv_star2);
        ImageView star3 = (ImageView) dialog.findViewById(R.id.iv_star3);
        ImageView star4 = (ImageView) dialog.findViewById(R.id.iv_star4);
        ImageView star5 = (ImageView) dialog.findViewById(R.id.iv_star5);

        star1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setStarRating(1);
            }
        });

        star2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setStarRating(2);
            }
        });

        star3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setStarRating(3);
            }
        });

        star4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setStarRating(4);
            }
        });

        star5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setStarRating(5);
            }
        });
    }


    /**
     * Opens the market page of the given package
     * @param id package name
     */
    private static void openMarketPage(String id)
    {
        final String appPackageName = id;
        try {
            // Tries the store app's market scheme first. If no activity handles it,
            // ActivityNotFoundException leads to the web listing instead. Both starts go through
            // mainActivity, so showIfDue must have run.
            mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    static void submitFeedback()
    {
        sendFeedback();
    }

    /**
     * Scans stars in order and stops at the first one tagged 10, so the result is the number of
     * leading filled stars, or 5 when none is empty.
     */
    private static int getRating()
    {
        int images[] = new int[] { R.id.iv_star1, R.id.iv_star2, R.id.iv_star3, R.id.iv_star4, R.id.iv_star5 };
        int i = 0;
        for ( i = 0; i < images.length; i++)
        {
            ImageView iv = (ImageView) dialog.findViewById(images[i]);
            if ( (Integer) iv.getTag() == 10 ) break;
        }
        return i;
    }

    /**
     * Disables both buttons so feedback cannot be sent twice or the dialog closed during the timed
     * close. It also hides the input and reuses the feedback label, made taller, for the thank-you
     * text.
     */
    private static void showThankYou()
    {
        Button btnRate = (Button) dialog.findViewById(R.id.btn_rate);
        btnRate.setEnabled(false);
        Button btnDismiss = (Button) dialog.findViewById(R.id.btn_dismiss);
        btnDismiss.setEnabled(false);
        EditText et = (EditText) dialog.findViewById(R.id.et_feedback);
        et.setVisibility(View.GONE);
        TextView tvFeedback = (TextView) dialog.findViewById(R.id.tv_feedback);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvFeedback.getLayoutParams();
        params.height = 110;
        tvFeedback.setLayoutParams(params);
        tvFeedback.setText(R.string.thank_you);
    }

    /**
     *
     * Send the rating and the feedback text through the main activity.
     *
     */
    private static void sendFeedback()
    {
        // Runs before showThankYou hides the field. With rating 2 and text "slow", the message is
        // "RATING=2\n TEXT: slow", passed to the activity with a fixed address and subject.
        String text = ((EditText) dialog.findViewById(R.id.et_feedback)).getText().toString();
        String fbText = String.format("RATING=%d\n TEXT: %s", getRating(), text);
        mainActivity.submitFeedback("feedback@example.com", "Feedback from Story Saver For WhatsApp", fbText);
    }

}
