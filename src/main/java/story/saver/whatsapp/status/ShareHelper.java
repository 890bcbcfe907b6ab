/*
 * Sends the given text to whichever app the user picks from the system chooser.
 */
package story.saver.whatsapp.status;

import android.app.Activity;
import android.content.Intent;

/**
 * Shares plain text through the system chooser.
 */
public class ShareHelper {

    public static void shareText(String text, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Wrapping the intent in createChooser shows the picker each time, instead of going
        // straight to a remembered default app.
        activity.startActivity(Intent.createChooser(intent, "Share using"));
    }
}
