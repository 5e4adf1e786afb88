/*
 * Each run adds another BackHandler that wraps this task to the handler list, so running it twice
 * registers two handlers.
 */
package unnamed;

import android.os.Build;
import android.window.OnBackInvokedDispatcher;

/**
 * Runs when the activity is created: adds the activity's back handler, and from API 33 hands the
 * platform back callback to the activity's onBackPressed.
 */
public final class AddBackHandlerTask implements Runnable {
    public final BackDispatcherHolder holder;
    public final AppBaseActivity activity;

    public AddBackHandlerTask(BackDispatcherHolder holder, AppBaseActivity activity) {
        this.holder = holder;
        this.activity = activity;
    }

    @Override
    public void run() {
        holder.getBackDispatcher().core.handlers.add(new BackHandler(this));
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and up, the platform delivers back events through OnBackInvokedDispatcher.
            // Forwarding them to onBackPressed sends them down the same dispatcher path as the
            // older back key.
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, activity::onBackPressed);
        }
    }
}
