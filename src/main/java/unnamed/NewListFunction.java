/*
 * Maps any key to a new empty ArrayList, ignoring the key's value.
 */
package unnamed;

import java.util.ArrayList;
import java.util.function.Function;

public final class NewListFunction implements Function {
    @Override
    public final Object apply(Object obj) {
        String key = (String) obj;
        return new ArrayList();
    }
}
