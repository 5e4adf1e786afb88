/*
 * Holds a MainActivity reference so other objects can reach it through one field.
 */
package unnamed;

import kr.co.welbevik.callbackspike.MainActivity;

public final class ActivityHolder {
    public final MainActivity activity;

    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
    }
}
