/*
 * Handles dialog button clicks, with kind choosing the action: 0 creates a group conversation from
 * a typed title, 1 handles a pick in the blocked-number list, 2 deletes one blocked number, 3
 * clears the saved send history, and any other kind extends a conversation's access window.
 * payload is cast to a different type for each kind (EditText, ArrayList, BlockedNumber,
 * AlertDialog or Conversation), so whoever creates the listener must pass the matching type. Kind
 * 1 leads to kind 2 by building a second listener for its delete dialog. The network actions send
 * a JSON body through the ChatManager's ApiClient with a new random UUID each time, and
 * SmsConversationStore receives the result.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;

import kr.co.welbevik.callbackspike.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExtendConfirmListener implements DialogInterface.OnClickListener {

	public final MainActivity activity;
	public final Object payload;
	public final byte kind;

	public ExtendConfirmListener(MainActivity activity, Object payload, byte kind) {
		this.kind = kind;
		this.activity = activity;
		this.payload = payload;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (kind) {
			case 0:
				final MainActivity activity = this.activity;
				final EditText input = (EditText) payload;
				ChatManager conversationController = activity.conversationController;
				String trim = input.getText().toString();
				ActivityHolder activityHolder;
				activityHolder = new ActivityHolder(activity);
				// A blank or whitespace-only title shows a toast and sends nothing; otherwise the
				// trimmed title is sent.
				if (trim == null || trim.trim().isEmpty()) {
					Toast.makeText(activity, "현장 대화방 이름을 입력해 주세요.",
							Toast.LENGTH_LONG).show();
				} else {
					ApiClient httpClient = conversationController.api;
					String trim2 = trim.trim();
					SmsConversationStore requestContext = new SmsConversationStore(conversationController, activityHolder, (byte) 6);
					JSONObject jSONObject = new JSONObject();
					// A JSONException here is reported through the request callback as a status-0
					// failure, so the caller sees a single error path.
					try {
						jSONObject.put("title", trim2);
					} catch (JSONException unused) {
						requestContext.onFailure(new HttpResponse(0, "request_invalid"));
						return;
					}
					String random_key = UUID.randomUUID().toString();
					httpClient.request("POST", "/api/messenger/group-conversations", jSONObject, true, random_key, requestContext);
				}
				return;
			case 1:
				final MainActivity activity2 = this.activity;
				final ArrayList list = (ArrayList) this.payload;
				// Row 0 of the list is the add entry, and every later row is shifted by one
				// against list: which 3 opens the delete dialog for list.get(2).
				if (which == 0) {
					LinearLayout linearLayout = new LinearLayout(activity2);
					linearLayout.setOrientation(LinearLayout.VERTICAL);
					linearLayout.setPadding(activity2.dp(22), activity2.dp(4), activity2.dp(22), 0);
					final EditText phoneInput = new EditText(activity2);
					phoneInput.setHint("01012345678");
					phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
					final EditText nameInput = new EditText(activity2);
					nameInput.setHint("이름 또는 메모(선택)");
					nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
					linearLayout.addView(phoneInput);
					linearLayout.addView(nameInput);
					AlertDialog alertDialog = new AlertDialog.Builder(activity2)
							.setTitle("금지 번호 추가")
							// A list dialog shows no message, so the notice stands here.
							.setMessage("등록한 번호에는 콜백·메신저 전달 문자를 보내지 않습니다. 번호 원문은 저장하지 않습니다.")
							.setView(linearLayout)
							.setNegativeButton("취소", null)
							.setPositiveButton("추가", null)
							.create();
					final AlertDialog alertDialog2 = alertDialog;
					EditDialogListener listener = new EditDialogListener(alertDialog2, phoneInput, nameInput, activity2);
					// EditDialogListener receives the dialog and both fields and runs once the
					// dialog is shown, which is when its buttons exist.
					alertDialog.setOnShowListener(listener);
					alertDialog.show();
					return;
				}
				BlockedNumber blockedNumber = (BlockedNumber) list.get(which - 1);
				new AlertDialog.Builder(activity2)
						.setTitle("금지 번호를 삭제할까요?")
						.setMessage(blockedNumber.displayText())
						.setNegativeButton("취소", null)
						.setPositiveButton("삭제", new ExtendConfirmListener(activity2, blockedNumber, (byte) 2))
						.show();
				return;
			case 2:                              // 금지 번호 삭제 확인 다이얼로그
				final MainActivity activity3 = this.activity;
				final BlockedNumber blockedNumber2 = (BlockedNumber) this.payload;
				try {
					// The stored list is loaded, each entry that EntryRemovalFilter matches
					// against this digest is removed, and the whole list is saved back.
					CallbackMessageStore callbackMessageStore = new CallbackMessageStore(activity3, (byte) 3);
					String str = blockedNumber2.digest;
					ArrayList loadBlockedPhones = callbackMessageStore.loadBlockedPhones();
					loadBlockedPhones.removeIf(new EntryRemovalFilter(str, (byte) 0));
					callbackMessageStore.saveBlockedPhones(loadBlockedPhones);
					Toast.makeText(activity3, "문자전송 금지 목록에서 삭제했습니다.",
							Toast.LENGTH_SHORT).show();
					activity3.switchTab(1);
					return;
				} catch (RuntimeException unused2) {
					Toast.makeText(activity3, "금지 번호를 삭제하지 못했습니다.",
							Toast.LENGTH_LONG).show();
					return;
				}
			case 3:         // 저장된 발송 내역 삭제
				final MainActivity activity4 = this.activity;
				final AlertDialog alertDialog3 = (AlertDialog) this.payload;
				SharedPreferences sharedPreferences = activity4.getApplicationContext().getSharedPreferences("callback_message_history_v1", 0);
				// The removal runs under the store's history lock, so a history write on another
				// thread cannot interleave with it. commit is synchronous, so the entries are gone
				// before the toast appears.
				synchronized (CallbackMessageStore.historyLock) {
					sharedPreferences.edit().remove("entries").commit();
				}
				alertDialog3.dismiss();
				Toast.makeText(activity4, "발송 내역을 삭제했습니다.",
						Toast.LENGTH_SHORT).show();
				activity4.switchTab(1);
				return;
			default:
				final MainActivity activity5 = this.activity;
				final Conversation conversation = (Conversation) this.payload;
				ChatManager conversationController2 = activity5.conversationController;
				// A null or closed conversation is ignored, and no request is sent.
				if (conversation == null || conversation.isClosed()) {
					return;
				}
				// The extension length is fixed; the body carries extensionDays 7 and a fixed
				// reason string.
				int extendDays = 7;
				ApiClient httpClient2 = conversationController2.api;
				String str2 = conversation.id;
				ResponseHandler responseHandler = new ResponseHandler(conversationController2, (byte) 4);
				SmsConversationStore requestContext2 = new SmsConversationStore(conversationController2, responseHandler, (byte) 5);
				JSONObject jSONObject2 = new JSONObject();
				try {
					int i = extendDays;
					jSONObject2.put("extensionDays", i);
					jSONObject2.put("reason", "Android 앱에서 고객 접속기간을 7일 연장합니다");
				} catch (JSONException unused3) {
					requestContext2.onFailure(new HttpResponse(0, "request_invalid"));
					return;
				}
				String random_key2 = UUID.randomUUID().toString();
				// The path embeds the conversation id, and each click gets a new UUID, so every
				// confirmation is sent as its own request.
				httpClient2.request("POST", "/api/messenger/conversations/" + str2 + "/access-window/extensions", jSONObject2, true, random_key2, requestContext2);
		}
	}

}
