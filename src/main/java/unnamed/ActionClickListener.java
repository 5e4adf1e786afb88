/*
 * Handles clicks for several controls of a callback-message screen, and the action byte picks the
 * branch each time. Kind 0 shows a read-only detail dialog for one sent entry, and kind 1 asks for
 * confirmation before deleting the stored history. Kind 2 either builds a per-action settings
 * sheet in code or routes the names "compose", "history" and "blocked". Any other kind forwards a
 * pending upload to the activity's conversation controller. The settings sheet shares one
 * AttachmentSlots object with the activity, the dialog and the attachment, show and dismiss
 * listeners, and its time values travel in one-element arrays.
 */
package unnamed;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;

import kr.co.welbevik.callbackspike.MainActivity;

/**
 * One listener class serves several buttons. The action byte fixes both the handler and the
 * payload type: 0 expects a CallbackHistoryEntry, 1 an AlertDialog, 2 an action name String, and
 * any other value a PendingAttachment. A mismatched payload fails at the cast with
 * ClassCastException.
 */
public final class ActionClickListener implements View.OnClickListener {
    /**
     * Set once from the constructor's last argument and read on every click to pick the branch in
     * onClick.
     */
    public final byte action;
    /**
     * Used as the Context for every dialog, view and toast built here, and as the target of the
     * calls kind 2 and the default branch make.
     */
    public final MainActivity activity;
    /**
     * Kept as a plain Object. Its real type is fixed only by the action byte, and each branch
     * casts it.
     */
    public final Object payload;

    /**
     * The byte comes last in the parameters but is stored in action. A listener built with the
     * wrong kind for its payload compiles but fails when clicked.
     */
    public ActionClickListener(MainActivity activity, Object payload, byte kind) {
        this.action = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void onClick(View v) {
        byte kind = this.action;
        MainActivity activity = this.activity;
        Object payload = this.payload;
        // kind selects which of the shared click handlers runs; payload's type depends on it
        switch (kind) {
            case 0: {
                // The whole of case 0 reads this one entry. Nothing is written back, so the dialog
                // is purely informational.
                CallbackHistoryEntry entry = (CallbackHistoryEntry)payload;
                String channelLabel = entry.kind;
                String lmsLabel = "";
                // Only LMS entries get the split-send line "sent/parts". For other
                // channels lmsLabel stays empty, and it is appended after the status.
                if (channelLabel.equals("LMS")) {
                    lmsLabel = "\n분할 발송  " + entry.sent + "/" + entry.parts + "건";
                }
                // The title is the channel name followed by the detail suffix, so an LMS entry
                // gets "LMS 발송 상세".
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity).setTitle(channelLabel + " 발송 상세");
                StringBuilder message = new StringBuilder();
                message.append("상황  ");
                // CallbackMessageStore.actionLabel turns the stored action code into its display
                // label, as it also does for the settings title in case 2.
                message.append(CallbackMessageStore.actionLabel(entry.action));
                message.append("\n");
                message.append("시간  ");
                // entry.created is read as epoch milliseconds and shown in the device's default
                // time zone. For example, a created value of 0 shows as "1970.01.01 09:00" on a
                // device set to Asia/Seoul, so the same entry can read differently on devices in
                // other zones.
                DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm", Locale.KOREA);
                Instant instant = Instant.ofEpochMilli(entry.created);
                // fullMessage and, later, finalMessage are the same StringBuilder as message, so
                // every append lands in one buffer.
                StringBuilder fullMessage = message;
                fullMessage.append(fmt.format(instant.atZone(ZoneId.systemDefault())));
                fullMessage.append("\n");
                fullMessage.append("번호  ");
                fullMessage.append(entry.destination);
                fullMessage.append("\n");
                fullMessage.append("제목  ");
                fullMessage.append(entry.title);
                fullMessage.append("\n");
                fullMessage.append("상태  ");
                fullMessage.append(CallbackMessageStore.statusLabel(entry.status));
                // lmsLabel starts with a newline when it is set, so the split-send line sits
                // between the status and the result code. Otherwise nothing is added there.
                fullMessage.append(lmsLabel);
                fullMessage.append("\n");
                fullMessage.append("결과 코드  ");
                fullMessage.append(entry.code);
                StringBuilder finalMessage = fullMessage;
                // A null listener on 확인 means the button only closes the dialog, and the builder
                // both creates and shows it in one call.
                dialog.setMessage(finalMessage.toString()).setPositiveButton("확인", null).show();
                break;
            }
            case 1: {
                // The payload here is the dialog that opened this confirmation. It is only passed
                // along and is not touched in this branch.
                AlertDialog msgDialog = (AlertDialog)payload;
                // Cancel just closes this confirmation. Only 삭제 passes the original dialog on to
                // ExtendConfirmListener with kind 3.
                new AlertDialog.Builder(activity).setTitle("발송 내역을 삭제할까요?").setMessage("이 기기에 저장된 콜백 발송 내역만 삭제되며 되돌릴 수 없습니다.").setNegativeButton("취소", null).setPositiveButton("삭제", new ExtendConfirmListener(activity, msgDialog, (byte)3)).show();
                break;
            }
            case 2: {
                String actionName = (String)payload;
                // The supported check decides between the settings sheet and the three fixed
                // action names handled after the sheet branch.
                boolean bl = CallbackMessageStore.isSupportedAction(actionName);
                MainActivity mainActivity = this.activity;
                if (bl) {
                    // Every control below is seeded from this one draft, so the sheet opens
                    // showing the values last saved for this action.
                    CallbackDraft currentDraft = mainActivity.messageStore.loadSettings(actionName);
                    AttachmentSlots attachments = new AttachmentSlots(currentDraft);
                    // Each opening of a settings sheet replaces the activity's attachmentSlots
                    // with a fresh object built from this draft.
                    mainActivity.attachmentSlots = attachments;
                    LinearLayout sheet = new LinearLayout(mainActivity);
                    sheet.setOrientation(LinearLayout.VERTICAL);
                    // All sizes go through mainActivity.dp, which takes density-independent
                    // values, so the layout keeps its proportions across screens.
                    sheet.setPadding(mainActivity.dp(20), mainActivity.dp(8), mainActivity.dp(20), mainActivity.dp(20));
                    Switch enableCallback = new Switch(mainActivity);
                    enableCallback.setText("이 상황 콜백 문자 사용");
                    enableCallback.setTextColor(ThemeColors.primaryTextColor);
                    enableCallback.setTextSize(15.0f);
                    enableCallback.setChecked(currentDraft.enabled);
                    // The content description combines the action label with a fixed suffix, so
                    // screen readers can tell the switches of different actions apart.
                    enableCallback.setContentDescription(CallbackMessageStore.actionLabel(actionName).concat(" 콜백 문자 사용"));
                    sheet.addView(enableCallback, MainActivity.marginParams(0, 0, 0, mainActivity.dp(16)));
                    sheet.addView(mainActivity.createSubtitle("동일번호 전송주기"));
                    Spinner repeatSpinner = new Spinner(mainActivity);
                    // Position 0 means every time and position k means every k days (1 to 30), so
                    // repeatDays doubles as the spinner position. It is expected to be in 0..30.
                    String[] repeatLabels = new String[31];
                    repeatLabels[0] = "매번";
                    for (int month = 1; month <= 30; ++month) {
                        repeatLabels[month] = month + "일마다";
                    }
                    repeatSpinner.setAdapter(new ArrayAdapter(mainActivity, android.R.layout.simple_spinner_dropdown_item, repeatLabels));
                    repeatSpinner.setSelection(currentDraft.repeatDays);
                    sheet.addView(repeatSpinner, MainActivity.marginParams(0, mainActivity.dp(4), 0, mainActivity.dp(16)));
                    sheet.addView(mainActivity.createSubtitle("문자전송 금지요일"));
                    HorizontalScrollView daysScroll = new HorizontalScrollView(mainActivity);
                    daysScroll.setHorizontalScrollBarEnabled(false);
                    LinearLayout daysRow = new LinearLayout(mainActivity);
                    // Index 0 is Monday and index 6 is Sunday, and the same index is the bit
                    // position in blockedDays. For example, a mask of 96 (bits 5 and 6) checks 토
                    // and 일 only.
                    String[] dayNames = new String[]{"월", "화", "수", "목", "금", "토", "일"};
                    // dayChecks keeps the boxes in mask order and is handed to
                    // SettingsDialogShowListener, so the weekday bits can be rebuilt from it.
                    CheckBox[] dayChecks = new CheckBox[7];
                    int si = 0;
                    while (si < 7) {
                        CheckBox dayCheck = new CheckBox(mainActivity);
                        dayCheck.setText(dayNames[si]);
                        dayCheck.setTextColor(ThemeColors.primaryTextColor);
                        // bit si of the mask marks that weekday as blocked
                        dayCheck.setChecked((currentDraft.blockedDays & 1 << si) != 0);
                        dayCheck.setContentDescription(dayNames[si] + "요일 발송 금지");
                        dayChecks[si] = dayCheck;
                        daysRow.addView(dayCheck);
                        ++si;
                    }
                    daysScroll.addView(daysRow);
                    sheet.addView(daysScroll, MainActivity.marginParams(0, mainActivity.dp(4), 0, mainActivity.dp(16)));
                    sheet.addView(mainActivity.createSubtitle("문자전송 금지시간"));
                    // Each time value is boxed in a one-element array, so the same holder goes to
                    // its TimeButtonListener and to SettingsDialogShowListener. A value written
                    // through one holder is seen by every holder of that array.
                    int[] blockStartMinute = new int[]{currentDraft.blockedStart};
                    int[] blockEndMinute = new int[]{currentDraft.blockedEnd};
                    CheckBox blockTimeEnabled = new CheckBox(mainActivity);
                    blockTimeEnabled.setText("금지시간 사용");
                    blockTimeEnabled.setTextColor(ThemeColors.primaryTextColor);
                    blockTimeEnabled.setChecked(currentDraft.blockedTimeEnabled);
                    blockTimeEnabled.setContentDescription("문자전송 금지시간 사용");
                    sheet.addView(blockTimeEnabled, MainActivity.marginParams(0, mainActivity.dp(3), 0, 0));
                    LinearLayout timeRow = new LinearLayout(mainActivity);
                    // Keeps the two buttons and the dash aligned in the row.
                    timeRow.setGravity(Gravity.CENTER_VERTICAL);
                    Button startButton = mainActivity.createButton(Strings.formatTime(blockStartMinute[0]), false);
                    startButton.setContentDescription("발송 금지 시작시간");
                    // The trailing byte tells the two TimeButtonListener instances apart: 0 for
                    // the start button and 1 for the end button, each given its own button and
                    // array.
                    startButton.setOnClickListener(new TimeButtonListener(mainActivity, startButton, blockStartMinute, (byte)0));
                    Button endButton = mainActivity.createButton(Strings.formatTime(blockEndMinute[0]), false);
                    endButton.setContentDescription("발송 금지 종료시간");
                    endButton.setOnClickListener(new TimeButtonListener(mainActivity, endButton, blockEndMinute, (byte)1));
                    // Width 0 with weight 1 gives the start and end buttons equal halves of the
                    // row. The dash keeps a fixed 36dp between them.
                    timeRow.addView(startButton, new LinearLayout.LayoutParams(0, mainActivity.dp(48), 1.0f));
                    TextView timeDash = mainActivity.createTextView("~", 16.0f, ThemeColors.secondaryTextColor, true);
                    timeDash.setGravity(Gravity.CENTER);
                    timeRow.addView(timeDash, new LinearLayout.LayoutParams(mainActivity.dp(36), mainActivity.dp(48)));
                    timeRow.addView(endButton, new LinearLayout.LayoutParams(0, mainActivity.dp(48), 1.0f));
                    sheet.addView(timeRow, MainActivity.marginParams(0, mainActivity.dp(6), 0, 0));
                    // This one toggle instance is both the click listener and the call that
                    // applies the initial state just below, so both paths share one rule.
                    BlockTimeToggleListener blockTimeToggle = new BlockTimeToggleListener(blockTimeEnabled, startButton, endButton, (byte)1);
                    blockTimeEnabled.setOnClickListener(blockTimeToggle);
                    // apply the initial checked state to the time buttons
                    blockTimeToggle.onClick(blockTimeEnabled);
                    TextView timeHint = mainActivity.createTextView("사용하지 않으면 모든 시간대에 발송할 수 있습니다.", 11.0f, ThemeColors.secondaryTextColor, false);
                    timeHint.setPadding(0, mainActivity.dp(5), 0, mainActivity.dp(16));
                    sheet.addView(timeHint);
                    sheet.addView(mainActivity.createSubtitle("문자 제목"));
                    EditText subject = new EditText(mainActivity);
                    subject.setSingleLine(true);
                    subject.setText(currentDraft.title);
                    subject.setHint("최대 40자");
                    subject.setContentDescription("문자 제목");
                    sheet.addView(subject, MainActivity.marginParams(0, mainActivity.dp(4), 0, mainActivity.dp(16)));
                    sheet.addView(mainActivity.createSubtitle("문자 내용"));
                    EditText messageBody = new EditText(mainActivity);
                    messageBody.setMinLines(4);
                    messageBody.setMaxLines(8);
                    messageBody.setGravity(Gravity.START | Gravity.TOP);
                    messageBody.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    messageBody.setText(currentDraft.body);
                    messageBody.setHint("고객에게 전달할 내용을 입력하세요.");
                    messageBody.setContentDescription("문자 내용");
                    sheet.addView(messageBody, MainActivity.marginParams(0, mainActivity.dp(4), 0, mainActivity.dp(16)));
                    sheet.addView(mainActivity.createSubtitle("솜씨메신저 접속 안내"));
                    CheckBox directLink = new CheckBox(mainActivity);
                    directLink.setText("전용 접속링크 보내기");
                    directLink.setTextColor(ThemeColors.primaryTextColor);
                    CallbackMessageStore callbackMessageStore = mainActivity.messageStore;
                    // The action name is checked before its preferences key is built. The
                    // direct-link box defaults to unchecked when nothing is stored.
                    CallbackMessageStore.requireValidAction(actionName);
                    directLink.setChecked(callbackMessageStore.prefs.getBoolean(CallbackMessageStore.key(actionName, "messenger_direct_link"), false));
                    directLink.setContentDescription("솜씨메신저 전용 접속링크 보내기");
                    sheet.addView(directLink, MainActivity.marginParams(0, mainActivity.dp(3), 0, 0));
                    TextView directLinkHint = mainActivity.createTextView("링크와 6자리 대화번호를 함께 보냅니다. 한 번 눌러 접속해 이용률이 높지만, URL이 포함되어 일부 통신사·단말에서 스팸으로 분류될 가능성이 있습니다.", 11.0f, ThemeColors.warningColor, false);
                    directLinkHint.setPadding(mainActivity.dp(30), 0, 0, mainActivity.dp(5));
                    sheet.addView(directLinkHint);
                    CheckBox searchGuide = new CheckBox(mainActivity);
                    searchGuide.setText("검색 후 접속방법 안내 보내기");
                    searchGuide.setTextColor(ThemeColors.primaryTextColor);
                    // Unlike direct link, this state is read through a store method instead of
                    // directly from prefs.
                    searchGuide.setChecked(mainActivity.messageStore.isSearchGuideEnabled(actionName));
                    searchGuide.setContentDescription("솜씨메신저 검색 후 접속방법 안내 보내기");
                    sheet.addView(searchGuide);
                    TextView searchGuideHint = mainActivity.createTextView("URL이 없어 스팸 분류 가능성은 낮지만, 고객이 검색하고 대화번호를 입력해야 해 이용률이 낮아질 수 있습니다. 두 방법을 함께 선택할 수도 있습니다.", 11.0f, ThemeColors.secondaryTextColor, false);
                    searchGuideHint.setPadding(mainActivity.dp(30), 0, 0, mainActivity.dp(9));
                    sheet.addView(searchGuideHint);
                    // expiry choices in seconds: 30 min, 6 h, 1 day, 3 days
                    int[] expiryValues = new int[]{1800, 21600, 86400, 259200};
                    Spinner expirySpinner = new Spinner(mainActivity);
                    expirySpinner.setContentDescription("솜씨메신저 입장 정보 유지시간");
                    // The four labels line up by index with expiryValues, so spinner position i
                    // stands for expiryValues[i] seconds.
                    expirySpinner.setAdapter(new ArrayAdapter(mainActivity, android.R.layout.simple_spinner_dropdown_item, new String[]{"30분", "6시간", "1일", "3일 (최대)"}));
                    CallbackMessageStore callbackMessageStore2 = mainActivity.messageStore;
                    CallbackMessageStore.requireValidAction(actionName);
                    // When no value is stored, 259200 seconds is used, which is the "3일 (최대)"
                    // choice.
                    int savedExpiry = callbackMessageStore2.prefs.getInt(CallbackMessageStore.key(actionName, "conversation_code_expires_in"), 259200);
                    // A stored value that fails CallbackMessageStore.isValidRepeatInterval falls
                    // back to the same 259200 default.
                    if (!CallbackMessageStore.isValidRepeatInterval(savedExpiry)) {
                        savedExpiry = 259200;
                    }
                    // The loop looks for the stored seconds among the four choices and selects the
                    // match. For example, 86400 selects index 2 ("1일"). A value that matches none
                    // leaves the spinner on its default first item.
                    int index = 0;
                    while (index < 4) {
                        if (expiryValues[index] == savedExpiry) {
                            expirySpinner.setSelection(index);
                            break;
                        }
                        ++index;
                    }
                    sheet.addView(mainActivity.createSubtitle("입장 정보 유지시간"), MainActivity.marginParams(0, mainActivity.dp(5), 0, 0));
                    sheet.addView(expirySpinner, MainActivity.marginParams(0, mainActivity.dp(3), 0, 0));
                    TextView expiryHint = mainActivity.createTextView("최대 3일까지 설정할 수 있습니다. 입장 정보는 고객 전화번호에 묶이고 한 번 사용하면 폐기되며, 고객은 가입 없이 필수 쿠키와 90일 자동삭제 안내에 동의해야 합니다. 두 방법을 모두 끄면 콜백 문자만 보냅니다.", 11.0f, ThemeColors.secondaryTextColor, false);
                    expiryHint.setPadding(0, mainActivity.dp(4), 0, mainActivity.dp(16));
                    sheet.addView(expiryHint);
                    sheet.addView(mainActivity.createSubtitle("첨부 이미지"));
                    // Builds three attachment rows, and their views fill slots 0 to 2 of the
                    // arrays in attachments.
                    int slotIndex = 0;
                    while (slotIndex < 3) {
                        final int slotNumber;
                        LinearLayout row = new LinearLayout(mainActivity);
                        row.setGravity(Gravity.CENTER_VERTICAL);
                        ImageView preview = new ImageView(mainActivity);
                        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        preview.setPadding(mainActivity.dp(8), mainActivity.dp(8), mainActivity.dp(8), mainActivity.dp(8));
                        preview.setBackground(mainActivity.strokedBackground(ThemeColors.surfaceTintColor, ThemeColors.surfaceBorderColor, 12));
                        preview.setClipToOutline(true);
                        // slotNumber is the 1-based number used in the accessibility texts, and it
                        // also advances the loop at the end of each pass.
                        slotNumber = slotIndex + 1;
                        preview.setContentDescription("첨부이미지" + slotNumber + " 미리보기");
                        // The preview here and the label below are stored in attachments before
                        // bindAttachmentSlot is called for this slot index.
                        attachments.imageViews[slotIndex] = preview;
                        row.addView(preview, new LinearLayout.LayoutParams(mainActivity.dp(68), mainActivity.dp(68)));
                        TextView slotLabel = mainActivity.createTextView("", 13.0f, ThemeColors.primaryTextColor, true);
                        slotLabel.setPadding(mainActivity.dp(10), 0, mainActivity.dp(6), 0);
                        attachments.labels[slotIndex] = slotLabel;
                        mainActivity.bindAttachmentSlot(attachments, slotIndex);
                        // Weight 1 lets the label take the space left between the preview and the
                        // buttons.
                        row.addView(slotLabel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                        Button choose = mainActivity.createButton("선택", false);
                        choose.setContentDescription("첨부이미지" + slotNumber + " 선택");
                        // Both row buttons get an AttachmentClickListener over the same
                        // attachments and slot index. Byte 0 is used for 선택 and byte 1 for 삭제.
                        choose.setOnClickListener(new AttachmentClickListener(mainActivity, attachments, slotIndex, (byte)0));
                        row.addView(choose, new LinearLayout.LayoutParams(mainActivity.dp(72), mainActivity.dp(44)));
                        Button delete = mainActivity.createButton("삭제", false);
                        delete.setContentDescription("첨부이미지" + slotNumber + " 삭제");
                        delete.setOnClickListener(new AttachmentClickListener(mainActivity, attachments, slotIndex, (byte)1));
                        LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(mainActivity.dp(72), mainActivity.dp(44));
                        // Only the delete button gets a left margin, which puts a 6dp gap between
                        // the two buttons.
                        deleteParams.setMargins(mainActivity.dp(6), 0, 0, 0);
                        row.addView(delete, deleteParams);
                        sheet.addView(row, MainActivity.marginParams(0, mainActivity.dp(8), 0, 0));
                        slotIndex = slotNumber;
                    }
                    TextView attachHint = mainActivity.createTextView("선택한 이미지는 앱 전용 저장공간에 복사되어 미리보기로 표시되며, 발송 확인 화면에서 다시 확인할 수 있습니다. 앱은 별도 용량 제한을 두지 않지만 통신사 MMS 한도에 따라 발송이 거절될 수 있습니다.", 11.0f, ThemeColors.secondaryTextColor, false);
                    attachHint.setPadding(0, mainActivity.dp(10), 0, 0);
                    sheet.addView(attachHint);
                    // The sheet is wrapped in a ScrollView so the long form can scroll inside the
                    // dialog's height.
                    ScrollView sheetScroll = new ScrollView(mainActivity);
                    sheetScroll.addView(sheet);
                    // 저장 gets no listener here. Every input view, the time holders, expiryValues
                    // and dayChecks go to SettingsDialogShowListener when the dialog is shown.
                    AlertDialog.Builder settingsDialog = new AlertDialog.Builder(mainActivity).setTitle(CallbackMessageStore.actionLabel(actionName).concat(" 문자 설정")).setView(sheetScroll).setNegativeButton("취소", null).setPositiveButton("저장", null);
                    // create is used instead of show so that the dialog object exists before
                    // showing. Its reference can then be put into attachments and the show
                    // listener, and its listeners attached, before it appears.
                    AlertDialog dialog = settingsDialog.create();
                    attachments.dialog = dialog;
                    dialog.setOnShowListener(new SettingsDialogShowListener(attachments, dialog, blockTimeEnabled, directLink, searchGuide, subject, messageBody, repeatSpinner, expirySpinner, enableCallback, actionName, mainActivity, blockStartMinute, blockEndMinute, expiryValues, dayChecks));
                    // The dismiss listener gets the same attachments object with kind 1, so
                    // closing the sheet by any route reaches it.
                    dialog.setOnDismissListener(new DialogDismissListener(mainActivity, attachments, (byte)1));
                    dialog.show();
                    break;
                }
                // These names are reached only when the action is not supported for settings. Each
                // one hands off to the activity and then leaves the switch.
                if ("compose".equals(actionName)) {
                    mainActivity.startSmsDraft();
                    break;
                }
                if ("history".equals(actionName)) {
                    mainActivity.showCallbackHistory();
                    break;
                }
                // Any other unsupported name ends the click with no effect.
                if (!"blocked".equals(actionName)) break;
                // The blocked list is loaded through a new store built with kind 3, not through
                // mainActivity.messageStore.
                CallbackMessageStore store = new CallbackMessageStore(mainActivity, (byte)3);
                // After the try, blocked is never null, because the failure path returns before
                // the labels are built.
                ArrayList<BlockedNumber> blocked = null;
                // Only a RuntimeException from loading is caught. On failure a long toast
                // is shown and no dialog opens.
                try {
                    blocked = store.loadBlockedPhones();
                }
                catch (RuntimeException exception) {
                    Toast.makeText(mainActivity, "문자전송 금지 목록을 불러오지 못했습니다.", Toast.LENGTH_LONG).show();
                    return;
                }
                // first item adds a new number; the rest list the stored entries
                String[] labels = new String[blocked.size() + 1];
                labels[0] = "+ 금지 번호 추가";
                int labelIndex = 0;
                while (labelIndex < blocked.size()) {
                    labels[labelIndex + 1] = blocked.get(labelIndex).displayText();
                    ++labelIndex;
                }
                // The same list object goes to ExtendConfirmListener, so the item indices it
                // receives follow the offset-by-one layout of labels.
                new AlertDialog.Builder(mainActivity).setTitle("문자전송 금지").setItems(labels, new ExtendConfirmListener(mainActivity, blocked, (byte)1)).setNegativeButton("닫기", null).show();
                break;
            }
            default: {
                // Every action byte not matched above lands here, and its payload must be a
                // PendingAttachment.
                PendingAttachment pending = (PendingAttachment)payload;
                // The click only hands pending.upload to the conversation controller's dispatch.
                // Nothing else in the attachment is read here.
                activity.conversationController.dispatch(pending.upload);
            }
        }
    }
}
