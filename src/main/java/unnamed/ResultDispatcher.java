/*
 * Tracks result keys in three maps. requestCodes maps each key to its request code in registration
 * order, callbacks maps each key to an array of contract then consumer, and launchedKeys lists the
 * keys still waiting for a result. dispatch finds the first key whose code matches, that has a
 * callback and that is still launched, removes it from the launched list and delivers the parsed
 * result.
 */
package unnamed;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Activity results by key: each key has a request code, a contract and a callback.
 */
public abstract class ResultDispatcher {
    public final LinkedHashMap requestCodes = new LinkedHashMap();
    public final ArrayList launchedKeys = new ArrayList();
    public final HashMap callbacks = new HashMap();

    public abstract void onLaunch(int requestCode, ResultContract contract, MessageStatus input);

    // Hands the result to the callback of the launched key with this request code.
    public boolean dispatch(int requestCode, int resultCode, Intent data) {
        for (Map.Entry entry : (Iterable<Map.Entry>) requestCodes.entrySet()) {
            Object[] callback = (Object[]) callbacks.get(entry.getKey());
            // launchedKeys.remove is checked last, so a key leaves the launched list only when its
            // code also matches and it has a callback.
            if (entry.getValue().equals(requestCode) && callback != null && launchedKeys.remove(entry.getKey())) {
                ((Consumer) callback[1]).accept(((ResultContract) callback[0]).parseResult(resultCode, data));
                return true;
            }
        }
        // Returns false when no launched key matches, for example an unknown request code or a
        // second result for a key that has already been delivered.
        return false;
    }
}
