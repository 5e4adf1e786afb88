/*
 * Builds 3GPP SMS-DELIVER PDUs by hand, delivers them through the SMS_RECEIVED broadcast or
 * straight to the receiver, and then reads the threads back from the conversation store. The tests
 * check that the PDUs of one delivery are joined into one message, that a repeated delivery is not
 * stored twice, that unwanted senders and bodies are dropped, and that threads are sorted newest
 * first. `changes` counts the app-scoped change broadcasts, one per message the app keeps.
 */
package kr.co.welbevik.callbackspike;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ConversationSummary;
import unnamed.SmsConversationStore;
import unnamed.SmsMessage;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiveTest {
    Application app;

    @Before
    public void setUp() {
        host.AndroidKeyStoreStub.install();
        app = RuntimeEnvironment.getApplication();
    }

    // A 3GPP SMS-DELIVER PDU in UCS-2, sent `ago` seconds before now.
    static byte[] pdu(String from, String text, int ago) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // SMSC length 0 means no service-centre address; the first octet 0x04 is SMS-DELIVER with
        // TP-MMS set.
        o.write(0);
        o.write(4);
        boolean intl = from.startsWith("+");
        String d = intl ? from.substring(1) : from;
        // The address length counts digits, not octets; 0x91 marks an international number and
        // 0x81 any other.
        o.write(d.length());
        o.write(intl ? 0x91 : 0x81);
        if (d.length() % 2 == 1) d += "F";
        // Digits are packed as swapped semi-octets, with an F pad when the count is odd; for
        // example "821012345678" becomes 28 01 21 43 65 87, and "01012345678" ends in F8.
        for (int i = 0; i < d.length(); i += 2) o.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
        o.write(0);
        // Protocol id 0 and coding scheme 8, which is UCS-2.
        o.write(8);
        ZonedDateTime t = ZonedDateTime.now(ZoneOffset.UTC).minusSeconds(ago);
        for (int v : new int[]{t.getYear() % 100, t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond(), 0}) {
            // Each timestamp field is written as swapped BCD, so second 37 becomes 0x73; the last
            // field is a zero time-zone offset, because the time is taken in UTC.
            o.write((v % 10) << 4 | v / 10);
        }
        byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
        // For UCS-2 the user-data length counts octets; a 60-character part is 120 octets, within
        // the 140-octet limit.
        o.write(ud.length);
        o.write(ud, 0, ud.length);
        return o.toByteArray();
    }

    // The text split into 60-character parts, as a phone receives a long message.
    static byte[][] parts(String from, String text, int ago) {
        // Rounds up, so 161 characters make 3 parts (60, 60, 41) and 4097 make 69; the parts carry
        // no concatenation header and share one timestamp.
        byte[][] p = new byte[(text.length() + 59) / 60][];
        for (int i = 0; i < p.length; i++) p[i] = pdu(from, text.substring(i * 60, Math.min(text.length(), i * 60 + 60)), ago);
        return p;
    }

    static Intent sms(byte[]... pdus) {
        // Carries the PDUs as an `Object[]` under "pdus", with the "format" extra, the way the
        // platform delivers them.
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", (Object[]) pdus).putExtra("format", "3gpp");
    }

    static long stamp(byte[] pdu) {
        // Parsed with the platform parser, so the expected time matches what the app itself reads
        // from the PDU.
        return android.telephony.SmsMessage.createFromPdu(pdu, "3gpp").getTimestampMillis();
    }

    ArrayList<ConversationSummary> threads() {
        return new SmsConversationStore(app).listThreads();
    }

    int changes() {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Only broadcasts with this package's change action that are restricted to the app's
            // own package are counted.
            if ((getClass().getPackage().getName() + ".SMS_CONVERSATIONS_CHANGED").equals(i.getAction()) && app.getPackageName().equals(i.getPackage())) n++;
        }
        return n;
    }

    @Test
    public void keepsReceivedSmsOnce() {
        // The first part ends with a space, so the joined body reads as two words; the sender is
        // in +82 form.
        byte[] a = pdu("+821012345678", "안녕하세요 ", 60), b = pdu("+821012345678", "예약 확인", 30);
        app.sendBroadcast(sms(a, b));
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<ConversationSummary> list = threads();
        assertEquals(1, list.size());
        assertEquals("01012345678", list.get(0).phone());
        assertEquals(1, list.get(0).unreadCount());
        SmsMessage m = list.get(0).messages().get(0);
        assertEquals("안녕하세요 예약 확인", m.body);
        // The stored time is that of the last PDU, 30 seconds ago, not the first.
        assertEquals(stamp(b), m.createdAt);
        assertTrue(m.id, m.id.matches("incoming-[0-9a-f]{24}"));
        assertEquals("incoming/SMS/received/device_sms", m.direction + "/" + m.smsType + "/" + m.status + "/" + m.source);
        assertEquals(1, changes());
        // After this status change and a repeat of the same broadcast, the test expects one
        // message still marked received and no second change broadcast.
        new SmsConversationStore(app).updateMessageStatus(m.id, "failed");
        app.sendBroadcast(sms(a, b));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("received", threads().get(0).messages().get(0).status);
        assertEquals(1, threads().get(0).messages().size());
        assertEquals(1, changes());
    }

    @Test
    public void filtersAndSortsThreads() {
        String longText = "가".repeat(161);
        // Calling `onReceive` directly needs no looper idling.
        SmsReceivedReceiver r = new SmsReceivedReceiver();
        r.onReceive(app, sms(pdu("01099998888", "먼저", 300)));
        // The three joined parts exceed the single-message size and are expected to be stored as
        // LMS.
        r.onReceive(app, sms(parts("+821012345678", longText, 100)));
        r.onReceive(app, sms(pdu("01099998888", "나중", 10)));
        // Three accepted messages so far, one change broadcast each.
        int kept = changes();
        // A short service number, a foreign number, a whitespace-only body and a 4097-character
        // body are all expected to be dropped without a change broadcast.
        r.onReceive(app, sms(pdu("1588", "광고", 5)));
        r.onReceive(app, sms(pdu("+12025550100", "hello", 5)));
        r.onReceive(app, sms(pdu("01012345678", "   ", 5)));
        r.onReceive(app, sms(parts("01012345678", "가".repeat(4097), 5)));
        assertEquals(3, kept);
        assertEquals(kept, changes());
        ArrayList<ConversationSummary> list = threads();
        assertEquals(2, list.size());
        // The 0109999 thread comes first because its newest message (10 s ago) is newer than the
        // other thread's (100 s ago); within a thread, messages run oldest first.
        ConversationSummary first = list.get(0);
        assertEquals("01099998888", first.phone());
        assertEquals("나중", first.latestBody());
        assertEquals(2, first.unreadCount());
        assertEquals("먼저", first.messages().get(0).body);
        assertEquals("LMS", list.get(1).messages().get(0).smsType);
        assertTrue(first.threadId().matches("sms-[0-9a-f]{24}"));
        // Thread ids must stay the same across reads and differ between phones.
        assertEquals(first.threadId(), threads().get(0).threadId());
        assertNotEquals(first.threadId(), list.get(1).threadId());
    }
}
