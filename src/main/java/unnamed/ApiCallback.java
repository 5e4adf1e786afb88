/*
 * On failure the whole HttpResponse is passed; on success only the parsed JSON body is passed.
 */
package unnamed;

import org.json.JSONObject;

// Receives the outcome of one ApiClient request: exactly one of the two methods is called.
public interface ApiCallback {
    void onFailure(HttpResponse response);

    void onSuccess(JSONObject json);
}
