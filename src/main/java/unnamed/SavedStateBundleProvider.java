/*
 * Builds a Bundle of saved state for the owning component. It starts from any Bundle kept in
 * savedState and reads entries from a StateContainer that a Lazy produces through a CachedProvider
 * over the host activity.
 */
package unnamed;

import android.os.Bundle;

import java.util.Iterator;
import java.util.Map;

public final class SavedStateBundleProvider implements SavedStateProvider {
    public boolean restored;
    public Bundle savedState;
    public final StateOwner owner;
    public final Lazy store;

    public SavedStateBundleProvider(StateOwner owner, AppBaseActivity stateHost) {
        this.owner = owner;
        CachedProvider cache = new CachedProvider(stateHost);
        // The container is not built here; the Lazy wraps the cache so it is produced when
        // saveState first asks for it.
        this.store = new Lazy(cache);
    }

    @Override
    public final Bundle saveState() {
        Bundle result = new Bundle();
        if (savedState != null) {
            // Keys already in savedState are copied first, so the result starts with everything
            // restored earlier.
            result.putAll(savedState);
        }

        Iterator iterator = ((StateContainer) store.getValue()).entries.entrySet().iterator();
        if (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String key = (String) entry.getKey();
            throw null;
        }

        // Clearing restored after a save marks the next restore as not yet done.
        restored = false;
        return result;
    }
}
