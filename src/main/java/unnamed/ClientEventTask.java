/*
 * Runs one of two deferred jobs, picked by kind: applying an attachment result to an activity's
 * attachment slots, or routing one realtime socket event to a ChatManager. The fields are typed as
 * Object so both constructors can share them, and run casts them back according to kind. Both
 * paths first check that their target is still current (the same slots object, or the same
 * generation and conversation) and drop results that are not. When an attachment result is
 * dropped, its file is deleted.
 */
package unnamed;

import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import kr.co.welbevik.callbackspike.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class ClientEventTask implements Runnable {

	public final Object target;
	public final Object owner;
	public final String conversationId;
	public final Object data;
	public final int generation;
	/**
	 * Set to 0 by the first constructor and 1 by the second; any value other than 0 takes the
	 * socket-event branch of run.
	 */
	public final byte kind;

	/**
	 * For kind 0, conversationId holds the attachment's file key, data holds an optional error
	 * message, and generation holds the slot index.
	 */
	public ClientEventTask(MainActivity target, AttachmentSlots owner, String conversationId, String data, int generation) {
		this.kind = 0;
		this.target = target;
		this.owner = owner;
		this.conversationId = conversationId;
		this.data = data;
		this.generation = generation;
	}

	/**
	 * For kind 1, conversationId holds the conversation the socket was opened for, and generation
	 * holds the manager generation at that time.
	 */
	public ClientEventTask(ResponseContext target, int generation, String conversationId, RealWebSocket owner, JSONObject data) {
		this.kind = 1;
		this.target = target;
		this.generation = generation;
		this.conversationId = conversationId;
		this.owner = owner;
		this.data = data;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0:
				MainActivity activity = (MainActivity)target;
				AttachmentSlots attachmentSlots = (AttachmentSlots)owner;
				String message = (String)data;
				int index = generation;
				// The activity has replaced its slots object since this job was posted, so this
				// result belongs to a discarded set and its file is deleted instead of being
				// bound.
				if (activity.attachmentSlots != attachmentSlots) {
					CallbackImageStore callbackImageStore = new CallbackImageStore(activity);
					File file = callbackImageStore.resolveCallbackFile(this.conversationId);
					if (file != null && file.exists()) {
						file.delete();
					}
					return;
				}
				// The same cleanup runs when the dialog that shows the slots is gone or hidden.
				if (attachmentSlots.dialog == null || !attachmentSlots.dialog.isShowing()) {
					CallbackImageStore callbackImageStore2 = new CallbackImageStore(activity);
					File file = callbackImageStore2.resolveCallbackFile(this.conversationId);
					if (file != null && file.exists()) {
						file.delete();
					}
					return;
				}
				// A non-null message means the step failed; it is shown and the slot keeps its
				// previous file.
				if (message != null) {
					Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
					return;
				}
				// set returns the path that was at index, so the replaced file is deleted and the
				// slot is redrawn. index must be within paths' size, or set throws.
				String file = (String) attachmentSlots.paths.set(index, this.conversationId);
				activity.deleteAttachmentFile(attachmentSlots, file);
				activity.bindAttachmentSlot(attachmentSlots, index);
				return;

			default:
				ResponseContext context = (ResponseContext)target;
				RealWebSocket socket = (RealWebSocket)owner;
				JSONObject event = (JSONObject)data;
				int realtimeGeneration = generation;
				String auth = conversationId;
				ChatManager api = context.target;
				// A later connect or disconnect changes api.generation, so events from an older
				// socket are ignored.
				if (realtimeGeneration != api.generation) {
					return;
				}

				MainActivity binder = api.activity;
				if (!auth.equals(api.conversationId)) {
					return;
				}

				try {
					String type = event.getString("type");
					if ("message.created".equals(type)) {
						Message sms = ChatManager.parseMessage(event.getJSONObject("message"));
						// Only a sequence above the last one seen is delivered, so a replay is
						// dropped: with lastSequence 12, an event with sequence 12 does nothing.
						if (sms.sequence > api.lastSequence) {
							api.lastSequence = sms.sequence;
							binder.onMessageReceived(auth, sms);
						}

					} else if ("sync.required".equals(type)) {
						// Starts a resync from sequence 0 with an empty list to collect into.
						api.syncMessages(auth, 0L, new ArrayList<>());

					} else if ("conversation.updated".equals(type) || "conversation.access_window_changed".equals(type)) {
						api.refresh();

					} else if ("conversation.participants_changed".equals(type)) {
						int count = event.getInt("participantCount");
						// A count outside 0..100 is treated like malformed JSON and closes the
						// socket below.
						if (count < 0 || count > 100) {
							throw new JSONException("participant_count_invalid");
						}

						// Falls back to the selected conversation when the list has no entry with
						// this id.
						Conversation found = binder.findConversation(auth);
						if (found == null) {
							Conversation current = binder.selectedConversation;
							if (current != null && current.id.equals(auth)) {
								found = binder.selectedConversation;
							}
						}

						if (found != null) {
							found.participantCount = count;
							Conversation current = binder.selectedConversation;
							// The open conversation view is redrawn; otherwise the list is redrawn
							// to show the new count.
							if (current != null && current.id.equals(auth)) {
								binder.selectedConversation = found;
								binder.refreshConversationView();
							} else {
								binder.showConversationList();
							}
						}
					}

				} catch (JSONException ex) {
					// Any missing or wrongly typed field, or a rejected count, closes the socket
					// with status 1008 (policy violation).
					socket.close(1008, "event_invalid");
				}

		}
	}
}
