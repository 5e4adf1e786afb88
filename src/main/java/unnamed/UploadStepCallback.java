/*
 * Moves both outcomes of an API call onto the target's main handler. Each is posted as a MediaTask
 * carrying this callback, the generation and the matching handler, and the byte 3 or 4 tells
 * MediaTask which outcome it holds.
 */
package unnamed;

import org.json.JSONObject;

// Result of one upload step: hands it to the main thread, where MediaTask checks that the upload is still current.
public final class UploadStepCallback implements ApiCallback {
    public final ChatManager target;
    public final int generation;
    public final ResponseCallback success;
    public final Listener failure;

    public UploadStepCallback(ChatManager target, int generation, ResponseCallback success, Listener failure) {
        this.target = target;
        this.generation = generation;
        this.success = success;
        this.failure = failure;
    }

    @Override
    public void onFailure(HttpResponse response) {
        // Posting instead of calling directly keeps listener code on the handler's thread,
        // whatever thread delivered the response.
        target.mainHandler.post(new MediaTask(this, generation, response, failure, (byte) 3));
    }

    @Override
    public void onSuccess(JSONObject json) {
        target.mainHandler.post(new MediaTask(this, generation, success, json, (byte) 4));
    }
}
