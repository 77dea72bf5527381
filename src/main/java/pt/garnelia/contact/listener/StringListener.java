/*
 * Callback pair receiving either a raw string response or the Volley error.
 */
package pt.garnelia.contact.listener;

import com.android.volley.VolleyError;

public interface StringListener {
    void onResponse(String response);
    void onErrorResponse(VolleyError error);
}
