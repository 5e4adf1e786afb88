/*
 * Applies JSON replies to ChatManager and its MainActivity, with mode, fixed at construction,
 * choosing what the reply means. Mode 0 rebuilds the conversation list and then asks for the
 * access-window settings, chaining a mode-2 handler; mode 2 and the default store the access-day
 * limits; mode 4 merges one updated conversation; mode 6 stores a new access token encrypted in
 * preferences; modes 1, 3, 5 and 7 only call refresh().
 */
package unnamed;

import android.view.View;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import kr.co.welbevik.callbackspike.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ResponseHandler implements ResponseCallback {
    public final byte mode;
    public final ChatManager handler;

    public ResponseHandler(ChatManager apiClient, byte mode) {
        this.mode = mode;
        this.handler = apiClient;
    }

    @Override
    public final void handleResponse(JSONObject jsonObject) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        JSONObject json = jsonObject;
        ChatManager handler = this.handler;
        switch (this.mode) {
            case 0:
                // Every conversation is parsed before activity state changes, so a JSONException
                // from any entry leaves the current list as it was.
                ArrayList convos = new ArrayList();
                JSONArray conversationArray = json.getJSONArray("conversations");
                int i = 0;
                while (i < conversationArray.length()) {
                    JSONArray array = conversationArray;
                    convos.add(ChatManager.parseConversation(conversationArray.getJSONObject(i)));
                    i++;
                    conversationArray = array;
                }
                MainActivity activity = handler.activity;
                Conversation prevSelected = activity.selectedConversation;
                activity.activeConversations.clear();
                boolean found = false;
                Iterator it = convos.iterator();
                while (it.hasNext()) {
                    Conversation c = (Conversation) it.next();
                    // The previous selection is matched by id; its loaded messages are appended to
                    // the fresh copy, which becomes the selection, so the open conversation keeps
                    // its history.
                    if (prevSelected != null && prevSelected.id.equals(c.id)) {
                        c.messages.addAll(prevSelected.messages);
                        found = true;
                        activity.selectedConversation = c;
                    }
                    activity.activeConversations.add(c);
                }
                activity.showEmptyState = false;
                activity.signedIn = false;
                activity.statusMessage = null;
                // If the open conversation no longer comes back from the server and is not
                // local-only, the view leaves it: selection cleared, controller reset and tab bar
                // shown again.
                if (activity.inConversation && prevSelected != null && !found && !prevSelected.isLocalOnly()) {
                    activity.inConversation = false;
                    activity.selectedConversation = null;
                    activity.conversationController.reset();
                    activity.tabBar.setVisibility(View.VISIBLE);
                }
                // The list is shown when no conversation is open or none is selected; otherwise
                // the open one is redrawn with the merged data.
                if (!activity.inConversation || (activity.selectedConversation == null)) {
                    activity.showConversationList();
                } else {
                    activity.refreshConversationView();
                }
                // The reply to this request goes through SmsConversationStore in mode 5 to a
                // mode-2 handler of this class, which stores the day limits.
                handler.api.request("GET", "/api/messenger/settings/access-window"
                        , null
                        , true
                        , null
                        , new SmsConversationStore(handler, new ResponseHandler(handler, (byte) 2), (byte) 5));
                break;
            case 1:
                handler.refresh();
                break;
            case 2:
                ChatManager handler2 = handler;
                // Both keys are required; a missing maximumAccessDays throws after
                // defaultAccessDays has already been stored.
                handler2.defaultAccessDays = json.getInt("defaultAccessDays");
                handler2.maximumAccessDays = json.getInt("maximumAccessDays");
                MainActivity ctxEnter = handler2.activity;
                // Tab 2 is redrawn only when it is the current tab and no conversation is open, so
                // the new limits show up there.
                if (ctxEnter.currentTab == 2 && (!ctxEnter.inConversation)) {
                    ctxEnter.switchTab(2);
                }
                break;
            case 3:
                handler.refresh();
                break;
            case 4:
                ChatManager handler3 = handler;
                Conversation updated = ChatManager.parseConversation(json.getJSONObject("conversation"));
                MainActivity activity2 = handler3.activity;
                String updId = updated.id;
                ArrayList updMsgs = updated.messages;
                Conversation existing = activity2.findConversation(updId);
                if (existing != null) {
                    // Messages from the reply come first and the list copy's follow; the updated
                    // conversation takes the old one's index, and an id not in the list leaves the
                    // list unchanged.
                    updMsgs.addAll(existing.messages);
                    activity2.activeConversations.set(activity2.activeConversations.indexOf(existing), updated);
                }
                if (activity2.selectedConversation != null && activity2.selectedConversation.id.equals(updId)) {
                    // If the reply and the list copy brought no messages, the open conversation's
                    // own messages are carried over before it is replaced and redrawn.
                    if (updMsgs.isEmpty()) {
                        updMsgs.addAll(activity2.selectedConversation.messages);
                    }
                    activity2.selectedConversation = updated;
                    activity2.refreshConversationView();
                } else {
                    activity2.showConversationList();
                }
                break;
            case 5:
                handler.refresh();
                break;
            case 6:
                ChatManager handler4 = handler;
                String token = json.getString("accessToken");
                String expiresAt = json.getString("expiresAt");
                // An unparseable expiresAt leaves 0, so the check below rejects it as
                // session_expired just like a time already past.
                long expiresAtMs = 0L;
                try {
                    expiresAtMs = Instant.parse(expiresAt).toEpochMilli();
                } catch (Exception e) {}
                if (expiresAtMs <= System.currentTimeMillis()) {
                    throw new JSONException("session_expired");
                }
                CallbackMessageStore store = handler4.api.session;
                // Locking the store keeps the encryption and the preference write together against
                // other code synchronized on it; apply() saves to disk asynchronously, with the
                // expiry stored in epoch milliseconds.
                synchronized (store) {
                    String encrypted = CallbackMessageStore.encryptSessionValue(token);
                    store.prefs.edit().putString("access_token", encrypted).putLong("access_expires_at", expiresAtMs).apply();
                }
                handler4.refresh();
                break;
            case 7:
                handler.refresh();
                break;
            default:
                JSONObject response = json;
                ChatManager handler5 = handler;
                // Handles the same access-window reply as mode 2, with the same ordering:
                // defaultAccessDays is stored before maximumAccessDays is read.
                handler5.defaultAccessDays = response.getInt("defaultAccessDays");
                handler5.maximumAccessDays = response.getInt("maximumAccessDays");
                MainActivity ctxExit = handler5.activity;
                if (ctxExit.currentTab == 2 && (!ctxExit.inConversation)) {
                    ctxExit.switchTab(2);
                }
                break;
        }
    }
}
