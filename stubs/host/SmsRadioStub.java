// Stand-in for the phone's SMS radio on the Robolectric host, whose SmsManager has no SMS service behind it:
// divideMessage splits the text the way the platform does. Sends are still only recorded by Robolectric's
// ShadowSmsManager; tests deliver the sent and delivered results themselves.
package host;

import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

@Implements(SmsManager.class)
public class SmsRadioStub extends ShadowSmsManager {
    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        return SmsMessage.fragmentText(text);
    }
}
