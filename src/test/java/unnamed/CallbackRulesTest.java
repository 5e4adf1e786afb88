/*
 * Checks DispatchEligibility.evaluate against weekday, time-window, repeat-interval and disabled
 * rules, and checks phone blocking through a CallbackMessageStore. Each evaluate call passes a
 * rule, a weekday number, minutes since midnight, the current time and the last dispatch time in
 * milliseconds.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.DispatchEligibility.evaluate;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallbackRulesTest {
    static CallbackDraft rule(boolean enabled, int repeatDays, int days, int start, int end) {
        // Only the enabled flag, the repeat days, the weekday mask and the start and end minutes
        // vary between rules.
        return new CallbackDraft("missed", enabled, repeatDays, days, true, start, end, "t", "b", Arrays.asList("", "", ""));
    }

    @Test
    public void eligibility() {
        long now = 100 * 86_400_000L, day = 86_400_000L;
        // The assertions treat the mask as blocked weekdays, with bit day-1: 1 << 6 blocks day 7
        // only. They treat 22:00 to 08:00 as a blocked range that wraps past midnight. The start
        // is inside the range and the end is not, so 23:00 and 07:59 are blocked while 08:00 and
        // 21:59 pass.
        CallbackDraft night = rule(true, 2, 1 << 6, 22 * 60, 8 * 60);
        assertEquals("ELIGIBLE", evaluate(night, 1, 12 * 60, now, 0));
        assertEquals("BLOCKED_WEEKDAY", evaluate(night, 7, 12 * 60, now, 0));
        assertEquals("ELIGIBLE", evaluate(night, 6, 12 * 60, now, 0));
        assertEquals("BLOCKED_TIME", evaluate(night, 1, 23 * 60, now, 0));
        assertEquals("BLOCKED_TIME", evaluate(night, 1, 7 * 60 + 59, now, 0));
        assertEquals("ELIGIBLE", evaluate(night, 1, 8 * 60, now, 0));
        assertEquals("ELIGIBLE", evaluate(night, 1, 21 * 60 + 59, now, 0));
        CallbackDraft office = rule(true, 0, 0, 9 * 60, 18 * 60);
        // For a range that does not wrap, 09:00 is blocked and 18:00 is already allowed.
        assertEquals("BLOCKED_TIME", evaluate(office, 1, 9 * 60, now, now));
        assertEquals("ELIGIBLE", evaluate(office, 1, 18 * 60, now, now));
        assertEquals("ELIGIBLE", evaluate(office, 1, 8 * 60, now, now));
        // The repeat interval is 2 days. A last dispatch 2 days minus 1 ms ago is too recent, and
        // exactly 2 days ago passes.
        assertEquals("REPEAT_INTERVAL", evaluate(night, 1, 12 * 60, now, now - 2 * day + 1));
        assertEquals("ELIGIBLE", evaluate(night, 1, 12 * 60, now, now - 2 * day));
        assertEquals("DISABLED", evaluate(rule(false, 0, 0, 0, 0), 1, 12 * 60, now, 0));
    }

    @Test
    public void blockedByDigest() {
        host.AndroidKeyStoreStub.install();
        android.content.Context c = RuntimeEnvironment.getApplication();
        new CallbackMessageStore(c, (byte) 3).blockPhone("+82 10-1234-5678", "");
        // The number was stored in +82 form with spaces and dashes, yet the local 010 form with
        // dashes still matches.
        assertTrue(DispatchEligibility.isPhoneBlocked(c, "010-1234-5678"));
        // A number that differs only in its last digit does not match.
        assertFalse(DispatchEligibility.isPhoneBlocked(c, "01012345679"));
        // a landline cannot be on the list and does not throw
        assertFalse(DispatchEligibility.isPhoneBlocked(c, "0212345678"));
    }
}
