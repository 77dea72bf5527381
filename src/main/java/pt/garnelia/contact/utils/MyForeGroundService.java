/*
 * Runs one contact sync as a foreground service with a progress notification. The first start
 * command posts the device's contact ids, then fetches the server's contacts for the same nif and
 * hands them to Utils.syncContacts; each step runs only from the previous request's success
 * callback. Progress and outcome are broadcast as SyncProgress extras under INTENT_ACTION_NAME.
 * Any failure, or the end of the sync, broadcasts ENDED and stops the service.
 */
package pt.garnelia.contact.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.android.volley.VolleyError;

import org.json.JSONObject;

import pt.garnelia.contact.R;
import pt.garnelia.contact.application.AppController;
import pt.garnelia.contact.listener.JSONObjectListener;
import pt.garnelia.contact.listener.StringListener;
import pt.garnelia.contact.listener.SyncInfoListener;
import pt.garnelia.contact.model.SyncProgress;

public class MyForeGroundService extends Service {

    public static final String EXTRA_NIF = "EXTRA_NIF";
    public static final String INTENT_ACTION_NAME = "pt.garnelia.contact.utils.MyForeGroundService";
    /**
     * Stops a second chain from starting while one runs in this instance; nothing resets it, so
     * later start commands on the same instance do nothing until the service is destroyed and
     * recreated.
     */
    private boolean running = false;
    public static final String RESULT = "result";
    private static final String TAG_FOREGROUND_SERVICE = "FOREGROUND_SERVICE";
    public static final int NOTIFICATION_ID = 1342;

    public MyForeGroundService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // Repeated start commands still return START_STICKY but skip all the work below.
        if(!running){
            running = true;

            Intent notificationIntent = new Intent();
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, 0, notificationIntent, 0);

            // Below Android O the empty channel id goes to the builder, where channels do not
            // apply.
            String channelId = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channelId = createNotificationChannel("GarneLia_MyForeGroundService", "MyForeGroundService");
            }

            final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
            // Indeterminate bar until syncStarted switches it to a determinate 0 of 100.
            builder.setProgress(100, 0, true);
            builder.setSmallIcon(R.drawable.ic_notifications);
            builder.setContentTitle(getString(R.string.notification_content));
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            // Later notify calls reuse NOTIFICATION_ID, so they replace this notification instead
            // of adding new ones.
            startForeground(NOTIFICATION_ID, builder.build());



            // The same nif is used by every request in the chain below. A service recreated after
            // being killed gets no intent and syncs the stored NIF.
            final String nif = intent != null ? intent.getStringExtra(EXTRA_NIF) : AppController.getmInstance().getMyPreferences().getCompanyNif();
            // Receivers see STARTED before any network request is queued.
            publishResults(SyncProgress.operationStarted());
            // The POST's response text is not inspected; any successful response moves on to
            // getContacts.
            APIITMananger.postIds(Utils.getListIdsOfContacts(getApplicationContext()), AppController.getmInstance().getAndroidId(), nif, new StringListener() {
                @Override
                public void onResponse(String response) {
                    //TODO: Falta aqui se o response der erro
                    APIITMananger.getContacts(AppController.getmInstance().getAndroidId(), nif, new JSONObjectListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Each sync event maps onto the notification and a broadcast:
                            // syncStarted and progressUpdate update the bar, and the info events
                            // only broadcast.
                            Utils.syncContacts(getApplicationContext(), nif, response, new SyncInfoListener() {
                                @Override
                                public void syncStarted() {
                                    builder.setProgress(100, 0, false);
                                    notificationManager.notify(NOTIFICATION_ID, builder.build());
                                }

                                @Override
                                public void infoCompanyChanged() {
                                    publishResults(SyncProgress.operationCompanyInfoChanged());
                                }

                                @Override
                                public void reloadPersonalInfo() {
                                    publishResults(SyncProgress.operationLoadPersonalInfo());
                                }

                                @Override
                                public void progressUpdate(int progressTotal, boolean showMessage) {
                                    // progressTotal is read as a value out of 100, so 40 fills the
                                    // bar to 40 percent and is broadcast as progress 40, with
                                    // showMessage as the flag.
                                    builder.setProgress(100, progressTotal, false);
                                    notificationManager.notify(NOTIFICATION_ID, builder.build());
                                    publishResults(SyncProgress.operationProgressChanged(progressTotal, showMessage));
                                }

                                @Override
                                public void syncEnded(boolean success) {
                                    // success becomes the active flag of the ENDED broadcast. The
                                    // service stops after every outcome, success or error.
                                    publishResults(SyncProgress.operationEnded(success));
                                    stopSelf();
                                }
                            });
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed fetch ends the chain the same way as a failed POST: ENDED
                            // with false, then a stop.
                            publishResults(SyncProgress.operationEnded(false));
                            stopSelf();
                        }
                    });
                }
                @Override
                public void onErrorResponse(VolleyError error) {
                    publishResults(SyncProgress.operationEnded(false));
                    stopSelf();
                }
            });

        }
        // START_STICKY lets the system recreate a killed service and call this method with a null
        // intent; the new instance starts with running false, so the chain runs again with the
        // stored nif.
        return Service.START_STICKY;
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private synchronized String createNotificationChannel(String channelId, String channelName) {
        NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        chan.enableLights(false);
        if (service != null) {
            service.createNotificationChannel(chan);
        } else {
            stopSelf();
        }
        return channelId;
    }

    /**
     * Each event goes out as a new broadcast with the SyncProgress object under the RESULT key,
     * where receivers can read it back with getSerializableExtra.
     */
    private void publishResults(SyncProgress progress) {
        Intent intent = new Intent(INTENT_ACTION_NAME);
        intent.putExtra(RESULT, progress);
        sendBroadcast(intent);
    }
}
