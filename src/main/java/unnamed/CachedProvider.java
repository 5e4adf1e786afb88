/*
 * Supplier that reads the activity's savedStates each time get is called, so later replacements
 * are seen.
 */
package unnamed;

/**
 * Gives the saved-state container of an activity.
 */
public final class CachedProvider implements Supplier {
    public final AppBaseActivity activity;

    public CachedProvider(AppBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public Object get() {
        return activity.savedStates;
    }
}
