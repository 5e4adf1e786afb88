/*
 * Feeds back gestures into a DispatcherCore that BackInput.finish later reads and clears, or, when
 * built for a messenger message, lets the user pick one conversation participant in a dialog whose
 * positive button goes to ContactDialogListener. Each constructor fills only its own role's
 * fields, so a call from the other role meets null fields.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import java.util.List;

/**
 * Role by constructor: the back dispatcher (core, fallback), or the picker of the participant that
 * a messenger message is sent to by SMS (activity, conversation, message). socket and
 * shutdownState are the socket fields SocketSink reads.
 */
public final class BackDispatcher {
    public DispatcherCore core;
    public DefaultBackHandler fallback;
    public Object socket;
    public Object shutdownState;
    public Activity activity;
    public Conversation conversation;
    public Object message;

    public BackDispatcher(DefaultBackHandler fallback) {
        // Each dispatcher gets its own core, which handleInput fills and BackInput.finish clears.
        this.core = new DispatcherCore();
        this.fallback = fallback;
    }

    public BackDispatcher(Activity activity, Conversation conversation, Object message) {
        this.activity = activity;
        this.conversation = conversation;
        this.message = message;
    }

    // Starts a back gesture: input becomes the active input with direction -1.
    public void handleInput(BackInput input, Object event) {
        input.executed = true;
        core.activeInput = input;
        core.direction = -1;
        // The handler is resolved now; finish looks it up again only if this gave null.
        core.activeHandler = core.findHandler(-1);
        // The cast accepts null, which is what BackInput.finish passes when it starts the gesture
        // itself.
        core.state.update(new InProgressState((NavigationEvent) event));
    }

    /**
     * Needs activity, which only the picker constructor sets.
     */
    public void showError(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    // One participant is picked; the first is selected at the start.
    public void showParticipants(List participants) {
        String[] items = new String[participants.size()];
        for (int i = 0; i < items.length; i++) {
            Participant participant = (Participant) participants.get(i);
            // Each label is the name and phone joined by two spaces, in list order, so dialog
            // index i matches participants.get(i).
            items[i] = participant.displayName + "  " + participant.phone;
        }
        // One int array goes to both listeners so they share one mutable index, starting at 0 like
        // the preselected item.
        int[] selected = {0};
        new AlertDialog.Builder(activity)
                .setTitle("문자 받을 참여자")
                .setSingleChoiceItems(items, 0, new ChoiceListener(selected, (byte) 1))
                .setNegativeButton("취소", null)
                .setPositiveButton("선택", new ContactDialogListener(this, conversation, message, participants, selected, (byte) 1))
                .show();
    }
}
