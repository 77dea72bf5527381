/*
 * Holds process-wide state for the app: onCreate stores the instance in a static field so other
 * classes reach it through getmInstance, builds the preferences wrapper and registers the sync
 * account. The account, the device id and the Volley request queue are each created on first use
 * and then reused, so every network helper shares one queue and can cancel requests by tag.
 */
package pt.garnelia.contact.application;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import pt.garnelia.contact.utils.MyPreferences;

public class AppController extends Application {

    public static final String TAG = AppController.class
            .getSimpleName();

    private Account syncAccount;
    private RequestQueue requestQueue;

    /**
     * Null until onCreate runs, since that is the only place it is assigned.
     */
    private static AppController mInstance;
    private MyPreferences myPreferences;
    private String deviceId;

    @Override
    public void onCreate() {
        super.onCreate();

        mInstance = this;

        myPreferences = new MyPreferences(getApplicationContext());
        getSyncAccount();
    }

    public Account getSyncAccount(){
        // Built once per process; addAccountExplicitly returns false when the account cannot be
        // added, and only the log line differs, since the same Account object is returned either
        // way.
        if(syncAccount == null) {
            syncAccount = new Account("IT Manager", "pt.it_manager.contacts");
            AccountManager accountManager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
            boolean ok = accountManager.addAccountExplicitly(syncAccount, null, null);
            if(ok){
                Log.d("OK","ok");
            }else{
                Log.d("Error sync","error");
            }
        }
        return syncAccount;
    }

    public static AppController getmInstance() {
        return mInstance;
    }

    public MyPreferences getMyPreferences() {
        return myPreferences;
    }

    public String getAndroidId() {
        // Cached after the first read, so repeated calls make a single settings lookup.
        if(deviceId == null) {
            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }

    public RequestQueue getRequestQueue() {
        // The first caller, whichever helper it is, creates the queue that all later requests
        // share.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String str) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(str) ? TAG : str);

        getRequestQueue().add(req);
    }
}
