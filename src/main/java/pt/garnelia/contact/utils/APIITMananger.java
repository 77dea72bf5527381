/*
 * Builds the server endpoint URLs and sends them through the shared Volley queue in AppController.
 * Each public call puts all its parameters into the query string and hands off to one of the
 * private senders. Those senders wrap the caller's listener, set JSON headers, apply the same
 * timeout and retry policy, and tag the request so it can be cancelled. Responses and errors are
 * logged and then passed to the listener unchanged; nothing is parsed here.
 */
package pt.garnelia.contact.utils;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import pt.garnelia.contact.application.AppController;
import pt.garnelia.contact.listener.JSONObjectListener;
import pt.garnelia.contact.listener.StringListener;

public class APIITMananger {

    /**
     * toString gives "class pt.garnelia.contact.utils.APIITMananger", not the simple class name.
     */
    private static String TAG = APIITMananger.class.toString();
    /**
     * Base address read from the contacts.domain system property, falling back to the built-in
     * default; it is read once, when the class loads.
     */
    private static final String DEFAULT_DOMAIN = System.getProperty("contacts.domain", "https://contacts.example/mobile_contacts");
    /**
     * Per-attempt timeout in milliseconds; with maxRetries 1 and DEFAULT_BACKOFF_MULT of 1, the
     * first try waits 36000 ms and the single retry waits 36000 + 36000 × 1 = 72000 ms.
     */
    private static int time_out = 36000;
    private static int maxRetries = 1;

    /**
     * Builds a fresh header map on each call, holding only a JSON Content-Type.
     */
    private static HashMap<String, String> myGetHeaders() {

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        return headers;
    }

    /**
     * When cancelOldGetRequests is true, every queued or running request with the same tag is
     * cancelled first, and Volley delivers nothing for cancelled requests, so only the newest
     * request with that tag reports back.
     */
    private static void getJSONObject(final String URL, final JSONObjectListener listener, String tag, boolean cancelOldGetRequests) {

        if(cancelOldGetRequests) {
            AppController.getmInstance().getRequestQueue().cancelAll(tag);
        }

        // The null body makes this a plain GET; the response must parse as a JSON object, or the
        // error listener runs with a parse error.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());
                        listener.onResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                listener.onErrorResponse(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return myGetHeaders();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };

        Log.d("URL", URL);

        // Adding request to volley request queue
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                time_out,
                maxRetries,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // A null or empty tag is replaced by AppController.TAG inside addToRequestQueue.
        AppController.getmInstance().addToRequestQueue(jsonObjectRequest, tag);
    }

    private static void postJSONObject(final String url, final Map<String, Object> params,
                                       final JSONObjectListener listener, String tag) {
        // A null params map sends an empty JSON object as the body; otherwise the map is converted
        // with new JSONObject(params).
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                url, (params == null) ? new JSONObject() : new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());
                        listener.onResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                listener.onErrorResponse(error);
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return myGetHeaders();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };

        Log.d("URL", url);
        // The params are converted a second time only for this log line.
        if (params != null) {
            Log.d("postJSONObject params=", new JSONObject(params).toString());
        }

        // Adding request to volley request queue
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                time_out,
                maxRetries,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getmInstance().addToRequestQueue(jsonObjectRequest, tag);
    }

    /**
     * No body or params are set, so the data reaches the server only through the URL's query
     * string; the response is passed on as a raw string.
     */
    private static void postStringRequest(final String URL, final StringListener listener, String tag) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, response);
                        listener.onResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                listener.onErrorResponse(error);
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return myGetHeaders();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };

        Log.d("URL", URL);

        // Adding request to volley request queue
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                time_out,
                maxRetries,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getmInstance().addToRequestQueue(stringRequest, tag);
    }

    /**
     * Uses the same wrapping, headers and retry policy as postStringRequest, but sends a GET.
     */
    private static void getStringRequest(final String URL, final StringListener listener, String tag) {

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, response);
                        listener.onResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                listener.onErrorResponse(error);
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return myGetHeaders();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };

        Log.d("URL", URL);

        // Adding request to volley request queue
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                time_out,
                maxRetries,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getmInstance().addToRequestQueue(stringRequest, tag);
    }

    /**
     * The tag includes the nif, so requests for different nifs get different tags; for example,
     * nif 123 gives the tag getContacts123 and the path get_contacts.php?api_key=<id>&nif=123.
     */
    public static void getContacts(String deviceId, String nif, JSONObjectListener listener){
        final String URL = DEFAULT_DOMAIN + "/get_contacts.php?api_key=" + deviceId + "&nif=" + nif;
        getJSONObject(URL, listener, "getContacts" + nif, false);
    }

    /**
     * The ids are joined with semicolons, so ["a","b","c"] becomes ids=a;b;c, and an empty list
     * leaves ids= with nothing after it.
     */
    public static void postIds(ArrayList<String> ids, String deviceId, String nif, StringListener listener){
        final String URL = DEFAULT_DOMAIN + "/post_sync.php?api_key=" + deviceId + "&nif=" + nif + "&ids=" + TextUtils.join(";", ids);
        postStringRequest(URL, listener, "postIds" + nif);
    }

    /**
     * Builds the same query as postIds but against finish_sync.php, with its own tag prefix.
     */
    public static void finishSync(ArrayList<String> ids, String deviceId, String nif, StringListener listener){
        final String URL = DEFAULT_DOMAIN + "/finish_sync.php?api_key=" + deviceId + "&nif=" + nif + "&ids=" + TextUtils.join(";", ids);
        postStringRequest(URL, listener, "finish_sync" + nif);
    }

    /**
     * Uses one fixed tag for every nif, unlike the other calls, and sends the token as a query
     * parameter over GET.
     */
    public static void registerDeviceToken(String deviceId, String nif, String token, StringListener listener){
        final String URL = DEFAULT_DOMAIN + "/send_token.php?nif=" + nif + "&api_key=" + deviceId + "&token=" + token;
        getStringRequest(URL, listener, "registerDeviceToken");
    }
}
