/*
 * Supplies a Bundle of state to save each time saveState is called.
 */
package unnamed;

import android.os.Bundle;

public interface SavedStateProvider {
    Bundle saveState();
}
