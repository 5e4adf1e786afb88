package unnamed;

import android.content.Context;

import java.util.List;

/**
 * Supplies a list of entries and resolves one object for a given Context.
 */
public interface ProviderSource {
    List entries();
    Object resolveFor(Context context);
}
