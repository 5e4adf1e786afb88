/*
 * A single-method callback; handleResponse may throw any Exception, so whoever invokes it has to
 * catch.
 */
package unnamed;

import org.json.JSONObject;

// Handles a successful JSON response on the main thread.
public interface ResponseCallback {
    void handleResponse(JSONObject json) throws Exception;
}
