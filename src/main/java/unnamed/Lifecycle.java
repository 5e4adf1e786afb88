package unnamed;

import java.util.ArrayList;

/**
 * Create state of an activity: an observer runs once the activity is created.
 */
public final class Lifecycle {
    public boolean created;
    public final ArrayList<Runnable> pending = new ArrayList<>();

    public void dispatch(Runnable observer) {
        if (created) {
            observer.run();
        } else {
            pending.add(observer);
        }
    }

    public void create() {
        created = true;
        for (Runnable observer : pending) {
            observer.run();
        }
        pending.clear();
    }
}
