/*
 * Starts the Intent that the ResultContract builds, using the held activity and the given request
 * code. An Intent with the IntentSender-request action is unpacked and started as an IntentSender.
 * Any other Intent goes to startActivityForResult, so in both cases the result comes back through
 * the activity under requestCode.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;

/**
 * Launches through the activity; an IntentSender request that fails to start is reported as a
 * cancelled result.
 */
public final class ResultRegistry extends ResultDispatcher {
    public final Activity activity;

    public ResultRegistry(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onLaunch(int requestCode, ResultContract contract, MessageStatus input) {
        Intent intent = contract.createIntent(activity, input);
        if ("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST".equals(intent.getAction())) {
            IntentSenderRequest request = intent.getParcelableExtra("androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST");
            try {
                // The sender, fill-in intent and flag values all come from the unpacked request;
                // the final 0 is the extraFlags argument.
                activity.startIntentSenderForResult(request.sender, requestCode, request.intent, request.requestCode, request.flags, 0);
            } catch (IntentSender.SendIntentException e) {
                // Posting to the main looper delivers the failure after onLaunch has returned,
                // rather than inside the launch call.
                new Handler(Looper.getMainLooper()).post(new UiTask(this, requestCode, e, (byte) 0));
            }
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
