/*
 * Every back press goes to the lazily made ActivityBackInput's finish, whether it comes from the
 * key or, on API 33 and up, from the platform callback. The fallback action calls Activity's own
 * onBackPressed.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base activity: routes the back key through the back dispatcher.
 */
public class AppBaseActivity extends Activity {
    public final Lifecycle dispatcher = new Lifecycle();
    public final StateContainer savedStates = new StateContainer();
    // With no back handler, the back key does what Activity does by default.
    public final BackDispatcherHolder backHolder = new BackDispatcherHolder(new FallbackBackAction() {
        @Override
        public void run() {
            AppBaseActivity.super.onBackPressed();
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, with this activity and its back holder.
        new UiRunnable(this, backHolder, (byte) 0).run();
    }

    /**
     * The lazy value is cast to ActivityBackInput, so the holder must produce that type or this
     * line throws ClassCastException.
     */
    @Override
    public void onBackPressed() {
        ((ActivityBackInput) backHolder.lazy.getValue()).finish();
    }
}
