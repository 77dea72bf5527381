/*
 * Static helpers for an Android contacts app: checking network state and runtime permissions,
 * showing info and question dialogs that report button presses to listener callbacks, running a
 * contact sync, and getting a Firebase notification token and registering it with a server.
 * getNotificationToken checks Play Services first, then fetches the token asynchronously and
 * passes it through updateRegistrationTokenOnServer to registerNotifTokenOnServer. syncContacts
 * wraps the caller's listener with logging, and on a successful end stores the update time and
 * sends the ids from getListIdsOfContacts to the server. Shared state lives in the preferences of
 * the AppController singleton, which these methods read and write.
 */
package pt.garnelia.contact.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONObject;

import pt.garnelia.contact.R;
import pt.garnelia.contact.application.AppController;
import pt.garnelia.contact.listener.AlertDialogListener;
import pt.garnelia.contact.listener.QuestionDialogListener;
import pt.garnelia.contact.listener.StringListener;
import pt.garnelia.contact.listener.SyncInfoListener;

/**
 * Holds only static methods and one constant, so no state is kept between calls.
 */
public class Utils {

    /**
     * Log tag used only when the Firebase token request fails.
     */
    private static final String TAG = "TOKEN ERROR";

    /**
     * Check for internet connection. If no connection, and has fragmentManager, calls showNoInternet().
     * Call from UI thread.
     *
     * @param context         Used to access system services.
     * @param fragmentManager Used to display dialog.
     * @return True if has connection. False if no connection.
     */
    public static boolean isOnline(Context context, boolean showDialog, FragmentManager fragmentManager) {
        // Starts false, so a null context returns false and no dialog is shown.
        boolean online = false;
        if (context != null) {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null result means there is no active network and counts as offline.
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // A network that is still connecting counts as online.
            online = netInfo != null && netInfo.isConnectedOrConnecting();
            // fragmentManager only gates the dialog; the dialog itself is built from the context.
            if (!online && showDialog && fragmentManager != null) {
                showNoInternet(context);
            }
        }
        return online;
    }

    /**
     * Shows a "No Internet Connection" dialog.
     * Call from UI thread.
     *
     * @param context Used to create.
     */
    public static void showNoInternet(Context context) {
        // The positive button needs no action, because pressing an AlertDialog button already
        // dismisses it.
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.info_title))
                .setMessage(context.getString(R.string.no_internet_connection))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Shows a single-button dialog whose listener sees one outcome either way: both OK and a
     * cancel by back press or outside touch call okClick. A null listener just leaves the dialog
     * to close.
     */
    public static void showMessageInfoAlertDialog(Context context, int messageRes, AlertDialogListener alertDialogListener) {

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(context.getString(R.string.info_title));
        alertDialog.setMessage(context.getString(messageRes));
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (alertDialogListener != null) {
                    alertDialogListener.okClick();
                }
                dialog.dismiss();
            }
        });
        // Cancelling dismisses the dialog by itself, so this path only informs the listener.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (alertDialogListener != null) {
                    alertDialogListener.okClick();
                }
            }
        });


        alertDialog.show();
    }

    /**
     * OK calls okClick, while the Cancel button, back press and outside touch all call
     * cancelClick. Because a button press dismisses rather than cancels, each close calls the
     * listener once.
     */
    public static void showQuestionInfoAlertDialog(Context context, int messageRes, QuestionDialogListener questionDialogListener) {

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(context.getString(R.string.info_title));
        alertDialog.setMessage(context.getString(messageRes));
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (questionDialogListener != null) {
                    questionDialogListener.okClick();
                }
                dialog.dismiss();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (questionDialogListener != null) {
                    questionDialogListener.cancelClick();
                }
                dialog.dismiss();
            }
        });

        // Covers closes that press no button, so the caller still gets cancelClick.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (questionDialogListener != null) {
                    questionDialogListener.cancelClick();
                }
            }
        });
        alertDialog.show();
    }

    public static void syncContacts(Context context, String nif, JSONObject dataJson, final SyncInfoListener listener) {

        // SyncInfo runs on dataJson and reports through this wrapper, which logs each event and
        // forwards it only when the caller gave a listener.
        new SyncInfo(context, new SyncInfoListener() {
            @Override
            public void syncStarted() {
                Log.d("SYNC", "syncStarted: ");
                if (listener != null) {
                    listener.syncStarted();
                }
            }

            @Override
            public void infoCompanyChanged() {
                Log.d("SYNC", "infoCompanyChanged: ");
                if (listener != null) {
                    listener.infoCompanyChanged();
                }
            }

            @Override
            public void reloadPersonalInfo() {
                Log.d("SYNC", "reloadPersonalInfo: ");
                if (listener != null) {
                    listener.reloadPersonalInfo();
                }
            }

            @Override
            public void progressUpdate(int progress, boolean showMessage) {
                Log.d("SYNC", "progressUpdate: " + progress);
                if (listener != null) {
                    listener.progressUpdate(progress, showMessage);
                }
            }

            @Override
            public void syncEnded(boolean success) {
                Log.d("SYNC", "syncEnded: ");
                // The update time is stored only after a successful sync.
                if (success) {
                    AppController.getmInstance().getMyPreferences().updateLastUpdateInfo(new GregorianCalendar());
                    // The contact ids are sent without waiting. A failure is only logged, and the
                    // caller's syncEnded below runs before the server has answered.
                    APIITMananger.finishSync(getListIdsOfContacts(context), AppController.getmInstance().getAndroidId(), AppController.getmInstance().getMyPreferences().getCompanyNif(), new StringListener() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("finishSync", "onResponse: ok");
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("finishSync", "onErrorResponse: " + error.toString());
                        }
                    });
                }
                if (listener != null) {
                    listener.syncEnded(success);
                }
            }
        }).execute(dataJson);
    }

    /**
     * 9000 is the request code for any Play Services resolution screen. Without working Play
     * Services the method returns and no token is requested.
     */
    public static void getNotificationToken(final Activity activity) {

        if (checkPlayServices(activity, 9000)) {

            // The token arrives asynchronously, so the method returns before onComplete runs.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            // On failure the result is only logged and there is no retry.
                            if (task.isSuccessful()) {
                                String newToken = task.getResult().getToken();
                                Log.d("TOKEN OK", newToken);

                                updateRegistrationTokenOnServer(newToken);
                            } else {
                                Log.d(TAG, "NO TOKEN GENERATED");
                            }
                        }
                    });
        }
    }

    /**
     * Returns true only when Play Services reports SUCCESS. After a user-resolvable error the
     * resolution screen is launched when Play Services offers one, but false is still returned,
     * so no token is fetched on this call.
     */
    private static boolean checkPlayServices(Activity activity, int requestCode) {

        final GoogleApiAvailabilityLight googleAPI = GoogleApiAvailabilityLight.getInstance();
        final int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                try {
                    PendingIntent resolution = googleAPI.getErrorResolutionPendingIntent(activity, result, requestCode);
                    // getErrorResolutionPendingIntent may return null, and then nothing is
                    // launched.
                    if (resolution != null) resolution.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            } else {
                Log.i("checkPlayServices", "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    // Helper method to check permissions given
    public static boolean hasPermissions(Context context, String... permissions) {
        // A null context or null array returns true without checking anything, and so does an
        // empty array.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                // Stops at the first denied permission. With CAMERA granted and READ_CONTACTS
                // denied, the result is false.
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reads the DATA1 column of every contact data row; the empty selection applies no filter.
     * Rows whose value contains the app's site host are kept with the profile URL prefix removed,
     * so a value ending in "users.php?id=42" gives "42". A value with that host but another prefix
     * is added unchanged.
     */
    public static ArrayList<String> getListIdsOfContacts(Context context) {

        ArrayList<String> listIds = new ArrayList<>();
        // Any exception is swallowed, such as a SecurityException when contacts permission is
        // missing. The ids gathered so far are returned, or an empty list if the query itself
        // failed.
        try {
            Cursor pCur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, "", null, null);
            try {
                if (pCur != null) {
                    while (pCur.moveToNext()) {
                        String data1 = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA1));
                        if (data1 != null && data1.indexOf("www.contacts-app.example") != -1) {
                            listIds.add(data1.replace("http://www.contacts-app.example/users.php?id=", ""));
                        }
                    }
                }
            } finally {
                // The finally block closes the cursor even when reading a row throws.
                if (pCur != null) pCur.close();
            }
        } catch (Exception ex) {
        }
        return listIds;
    }

    public static String myNumberString(String number) {
        // Keeps only the last nine characters, so "00351123456789" becomes "123456789". Shorter
        // strings come back unchanged, and a null number throws.
        return number.length() > 9 ? number.substring(number.length() - 9) : number;
    }

    /**
     * Delegates straight to registerNotifTokenOnServer, so both entry points act the same.
     */
    public static void updateRegistrationTokenOnServer(String newToken) {

        registerNotifTokenOnServer(newToken);
    }

    public static void registerNotifTokenOnServer(final String newToken) {
        String nif = AppController.getmInstance().getMyPreferences().getCompanyNif();
        // With no company NIF stored the token is dropped silently, with no call and no local
        // save.
        if (nif != null && !nif.isEmpty()) {
            APIITMananger.registerDeviceToken(AppController.getmInstance().getAndroidId(), nif, newToken, new StringListener() {
                @Override
                public void onResponse(String response) {
                    // The token is saved locally only after the server accepts it. On error the
                    // stored token keeps its earlier value.
                    AppController.getmInstance().getMyPreferences().setNotificationToken(newToken);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("ERROR", "ERROR registerDeviceToken: ");
                }
            });
        }
    }
}
