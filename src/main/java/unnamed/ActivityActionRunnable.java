/*
 * Runs one of four UI actions on the given activity, picked by kind. Kind 0 is an automatic
 * onboarding prompt, kind 1 switches to tab 1, kind 2 opens the newest resolved pending draft, and
 * any other kind shows the privacy notice. The draft case reads and updates the activity's draft
 * id fields, so it must run where the activity's state may be changed.
 */
package unnamed;

import kr.co.welbevik.callbackspike.MainActivity;

public final class ActivityActionRunnable implements Runnable {
    public final byte kind;
    public final MainActivity activity;

    public ActivityActionRunnable(MainActivity activity, byte kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // Prompt once per prompt version, only when a callback type is enabled.
                if (!activity.isFinishing() && !activity.isPromptShowing()
                        && (activity.messageStore.loadSettings("missed").enabled
                        || activity.messageStore.loadSettings("incoming").enabled
                        || activity.messageStore.loadSettings("outgoing").enabled)
                        && activity.getSharedPreferences("callback_access_onboarding_v1", 0)
                        .getInt("last_automatic_prompt_version", 0) < 9) {
                    // The version is stored with a synchronous commit before the tab switch and
                    // notice. Once 9 is stored, the "< 9" check fails, so the prompt is not shown
                    // again for this version.
                    activity.getSharedPreferences("callback_access_onboarding_v1", 0).edit()
                            .putInt("last_automatic_prompt_version", 9).commit();
                    activity.switchTab(2);
                    activity.showPrivacyNotice();
                }
                break;
            }
            case 1:
                activity.switchTab(1);
                break;
            case 2: {
                // Does nothing while the activity is finishing or destroyed, so no store read or
                // tab switch happens on a dying activity.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    PendingCallStore store = new PendingCallStore(activity);
                    String draftId = store.getLatestResolvedId();
                    // Opens a draft only if it differs from the current, dismissed and completed
                    // ones, has a completed number, and has a non-zero outcome.
                    if (draftId != null && !draftId.equals(activity.currentDraftId)
                            && !draftId.equals(activity.dismissedDraftId)
                            && !draftId.equals(activity.completedDraftId) && store.getCompletedNumber(draftId) != null
                            && store.getOutcome(draftId) != 0) {
                        // Setting currentDraftId before opening makes a later run with the same id
                        // fail the check above, so the draft is not opened twice.
                        activity.currentDraftId = draftId;
                        activity.switchTab(1);
                        activity.openPendingDraft();
                    }
                }
                break;
            }
            // Every kind above 2 lands here and only shows the privacy notice, without the checks
            // or tab switch of case 0.
            default:
                activity.showPrivacyNotice();
                break;
        }
    }
}
