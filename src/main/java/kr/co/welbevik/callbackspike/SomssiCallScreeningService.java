/*
 * Screens calls only to observe them. Every incoming call is allowed with its call log entry and
 * notification kept. Each call whose handle is a tel: URI with a non-blank number is passed, with
 * its direction, to PendingCallStore.recordScreening.
 */
package kr.co.welbevik.callbackspike;

import android.net.Uri;
import android.telecom.Call;
import android.telecom.CallScreeningService;

import unnamed.PendingCallStore;

public final class SomssiCallScreeningService extends CallScreeningService {
    @Override
    public final void onScreenCall(Call.Details details) {
        // respondToCall is sent only for incoming calls; other calls are recorded without a
        // response.
        if (details.getCallDirection()
                == Call.Details.DIRECTION_INCOMING) {
            respondToCall(
                    details,
                    new CallResponse.Builder()
                            .setDisallowCall(false)
                            .setRejectCall(false)
                            .setSilenceCall(false)
                            .setSkipCallLog(false)
                            .setSkipNotification(false)
                            .build()
            );
        }
        Uri handle = details.getHandle();
        if (handle == null || !"tel".equals(handle.getScheme())) return;
        String rawNumber = handle.getSchemeSpecificPart();
        boolean present = false;
        if (rawNumber != null) {
            // Walks the number by code point, so a surrogate pair counts as one character; the
            // first non-whitespace code point marks the number as present.
            for (int index = 0; index < rawNumber.length();) {
                int codePoint = rawNumber.codePointAt(index);
                if (!Character.isWhitespace(codePoint)) {
                    present = true;
                    break;
                }
                index += Character.charCount(codePoint);
            }
        }
        if (rawNumber != null && present) {
            try {
                // Store errors are swallowed so they do not propagate out of onScreenCall.
                new PendingCallStore(this).recordScreening(
                        details.getCallDirection(),
                        rawNumber
                );
            } catch (RuntimeException ignored) {
            }
        }
    }
}
