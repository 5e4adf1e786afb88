/*
 * Contract for a startup component: it declares its dependencies and builds its result from a
 * Context.
 */
package unnamed;

import android.content.Context;

import java.util.List;

/**
 * A startup initializer: the initializers it depends on, and the object it creates for a Context.
 */
public interface Initializer {
    List dependencies();
    Object create(Context context);
}
