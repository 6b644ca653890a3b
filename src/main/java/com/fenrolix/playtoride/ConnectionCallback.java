/*
 * Reports a request's JSON result: onConnectionOK on success, onConnectionKO on failure.
 */
package com.fenrolix.playtoride;

import org.json.JSONObject;

public interface ConnectionCallback {
    public void onConnectionOK (JSONObject result);
    public void onConnectionKO (JSONObject result);
}
