/*
 * Callback pair receiving either a parsed JSON object response or the Volley error.
 */
package pt.garnelia.contact.listener;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface JSONObjectListener {
    void onResponse(JSONObject response);
    void onErrorResponse(VolleyError error);
}
