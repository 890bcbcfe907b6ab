/*
 * Stores the application context in a static field and starts the OneSignal SDK once per process
 * at launch.
 */
package story.saver.whatsapp.status;

import android.app.Application;
import android.content.Context;
import com.onesignal.OneSignal;


public class MyApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = this.getApplicationContext();

        OneSignal.startInit(this).init();
    }
}
