/*
 * The two halves of an activity-result exchange: createIntent builds the launch intent from an
 * input, and parseResult turns the returned code and data into a result.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

/**
 * Makes the intent for an input and reads the result of that intent.
 */
public interface ResultContract {
    Intent createIntent(Context context, Object input);

    Object parseResult(int resultCode, Intent intent);
}
