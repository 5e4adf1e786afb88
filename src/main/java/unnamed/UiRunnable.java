/*
 * A Runnable where kind selects one of several UI actions on an untyped target and argument, so
 * each kind needs specific runtime types in both fields or the casts fail. Most kinds turn an
 * HttpResponse error into user text with ChatManager.errorMessage and show it as a toast or
 * through showError. Kinds 4 and 5 parse a participants JSON array, kind 0 hands work to a
 * dispatcher, and the default kind confirms a removal and refreshes.
 */
package unnamed;

import android.app.AlertDialog;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

import kr.co.welbevik.callbackspike.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UiRunnable implements Runnable {
    public final byte kind;
    public final Object target;
    public final Object argument;

    public UiRunnable(Object target, Object argument, byte kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                AppBaseActivity appBaseActivity = (AppBaseActivity) this.target;
                BackDispatcherHolder connectionHolder = (BackDispatcherHolder) this.argument;
                // Kind 0 only forwards: it queues a task pairing the holder with the activity on
                // the activity's dispatcher.
                appBaseActivity.dispatcher.dispatch(new AddBackHandlerTask(connectionHolder, appBaseActivity));
                return;
            case 1:
                SmsConversationStore smsConversationStore = (SmsConversationStore) this.target;
                HttpResponse httpResponse = (HttpResponse) this.argument;
                int i2 = httpResponse.status;
                // Here the store's source field must hold a ChatManager.
                ChatManager apiClient = (ChatManager) smsConversationStore.source;
                // Status 401 clears the access token and logs out before showing the
                // session-expired message; any other status shows the mapped error text.
                if (i2 == 401) {
                    apiClient.accessToken = null;
                    apiClient.logout();
                    apiClient.activity.showError("로그인이 만료되었습니다.");
                    return;
                } else {
                    apiClient.activity.showError(ChatManager.errorMessage(httpResponse.error));
                    return;
                }
            case 2:
                ActivityHolder activityHolder = (ActivityHolder) this.target;
                // The default case uses LENGTH_SHORT.
                Toast.makeText(activityHolder.activity, ChatManager.errorMessage(((HttpResponse) this.argument).error), Toast.LENGTH_LONG).show();
                return;
            case 3:
                ((SmsConversationStore) this.target).showToast(ChatManager.errorMessage(((HttpResponse) this.argument).error));
                return;
            case 4:
                JSONObject jSONObject = (JSONObject) this.target;
                SmsConversationStore smsConversationStore2 = (SmsConversationStore) this.argument;
                try {
                    // getJSONArray and getJSONObject throw JSONException for a missing or wrongly
                    // typed value, which ends in a toast instead of a partial list.
                    JSONArray jSONArray = jSONObject.getJSONArray("participants");
                    ArrayList arrayList = new ArrayList();
                    for (int i3 = 0; i3 < jSONArray.length(); i3++) {
                        arrayList.add(ChatManager.parseParticipant(jSONArray.getJSONObject(i3)));
                    }
                    smsConversationStore2.showParticipants(Collections.unmodifiableList(arrayList));
                } catch (JSONException e) {
                    smsConversationStore2.showToast("참여자 목록을 확인할 수 없습니다.");
                }
                return;
            case 5:
                JSONObject jSONObject2 = (JSONObject) this.target;
                BackDispatcher backDispatcher = (BackDispatcher) this.argument;
                try {
                    JSONArray jSONArray2 = jSONObject2.getJSONArray("participants");
                    ArrayList arrayList2 = new ArrayList();
                    for (int i4 = 0; i4 < jSONArray2.length(); i4++) {
                        Participant parseParticipant = ChatManager.parseParticipant(jSONArray2.getJSONObject(i4));
                        String str = parseParticipant.state;
                        // Only states "invited" and "active" are kept: for states [active, left,
                        // invited], the first and third remain. A null state is dropped, because
                        // the literal is the receiver of equals.
                        boolean z = true;
                        if (!"invited".equals(str)) {
                            if (!"active".equals(str)) {
                                z = false;
                            }
                        }
                        if (z) {
                            arrayList2.add(parseParticipant);
                        }
                    }
                    // An empty filtered list shows an error instead of calling showParticipants.
                    if (arrayList2.isEmpty()) {
                        backDispatcher.showError("문자를 받을 수 있는 대화 참여자가 없습니다.");
                    } else {
                        backDispatcher.showParticipants(Collections.unmodifiableList(arrayList2));
                    }
                } catch (JSONException e2) {
                    backDispatcher.showError("문자를 받을 참여자 목록을 확인할 수 없습니다.");
                }
                return;
            case 6:
                ((BackDispatcher) this.target).showError(ChatManager.errorMessage(((HttpResponse) this.argument).error));
                return;
            case 7:
                SmsState smsState = (SmsState) this.target;
                String extractMessage = ChatManager.errorMessage(((HttpResponse) this.argument).error);
                ((AlertDialog) smsState.primary).dismiss();
                Toast.makeText((MainActivity) smsState.tertiary, extractMessage, Toast.LENGTH_LONG).show();
                return;
            case 8:
                SmsState smsState2 = (SmsState) this.target;
                Toast.makeText((MainActivity) smsState2.tertiary, ChatManager.errorMessage(((HttpResponse) this.argument).error), Toast.LENGTH_LONG).show();
                return;
            case 9:
                // Kind 9 shows the same long toast as kind 2.
                ActivityHolder activityHolder2 = (ActivityHolder) this.target;
                Toast.makeText(activityHolder2.activity, ChatManager.errorMessage(((HttpResponse) this.argument).error), Toast.LENGTH_LONG).show();
                return;
            default:
                // The default branch covers every kind above 9 and any negative kind. target must
                // be a SmsConversationStore whose source is a ChatManager, and argument an
                // ActivityHolder; the toast is shown before the refresh.
                SmsConversationStore smsConversationStore3 = (SmsConversationStore) this.target;
                Toast.makeText(((ActivityHolder) this.argument).activity, "참여자를 내보냈습니다.", Toast.LENGTH_SHORT).show();
                ((ChatManager) smsConversationStore3.source).refresh();
                return;
        }
    }
}
