/*
 * Handles queued push work by reading the stored company NIF and starting MyForeGroundService with
 * it as an extra.
 */
package pt.garnelia.contact.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.JobIntentService;

import pt.garnelia.contact.application.AppController;

public class PushReceiverIntentService extends JobIntentService {

    public static final int NOTIFICATION_ID = 123;
    static final int JOB_ID = 42;

    public static void enqueueWork(Context context, Intent work) {
        // JobIntentService requires the same job ID for every enqueue to one service class.
        enqueueWork(context, PushReceiverIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.d("AQUI1","AQUI1");
        String nif = AppController.getmInstance().getMyPreferences().getCompanyNif();
        Intent serviceIntent = new Intent(this, MyForeGroundService.class);
        serviceIntent.putExtra(MyForeGroundService.EXTRA_NIF, nif);
        // From Android O startForegroundService is needed, and the started service must then call
        // startForeground promptly.
        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.O)
            this.startForegroundService(serviceIntent);
        else
            this.startService(serviceIntent);
    }
}
