/*
 * Copies the EditText's text into the activity's composeText on each change, so the activity can
 * read the draft without touching the view; the before and after callbacks do nothing.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import kr.co.welbevik.callbackspike.MainActivity;

public final class DraftTextWatcher implements TextWatcher {
    public final MainActivity activity;

    public DraftTextWatcher(MainActivity activity) {
        this.activity = activity;
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        this.activity.composeText = charSequence.toString();
    }
}
