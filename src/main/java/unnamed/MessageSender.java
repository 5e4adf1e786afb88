/*
 * Builds an MMS m-send.req PDU by hand in binary encoding and submits it through SmsManager. send
 * first encodes the text and image parts into one buffer while counting them. It then writes the
 * PDU headers, the part count and the parts, saves the result under the app's files directory, and
 * passes a FileProvider URI along with a sent PendingIntent. The private helpers encode the
 * text-strings, value lengths and uintvars that the headers and parts share.
 */
package unnamed;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import kr.co.welbevik.callbackspike.MainActivity;

/**
 * Base of the certificate chain cleaners and the coroutine states, holding the shared NULL marker;
 * also sends a callback draft as MMS.
 */
public abstract class MessageSender {
    public static final SentinelMarker NULL_VALUE = new SentinelMarker((byte) 0);

    public List clean(String hostname, List chain) {
        // By default the same list object is returned unchanged.
        return chain;
    }

    /**
     * Writes an m-send.req PDU (subject, text part and the draft's images) to
     * files/mms-out/<attemptId>.pdu and hands it to the carrier through the FileProvider. The result
     * arrives as MMS_SENT at CallbackSmsStatusReceiver, which deletes the file.
     */
    public static void send(MainActivity activity, String phone, CallbackDraft draft, String body, String attemptId,
                            SmsManager smsManager) throws IOException {
        CallbackImageStore images = new CallbackImageStore(activity);
        ByteArrayOutputStream parts = new ByteArrayOutputStream();
        // count is the number of parts so far. The text part makes it 1; images are named image1,
        // image2, and so on, and after two images count is 3.
        int count = 1;
        // text/plain with charset utf-8, in the general form: length 3, 0x83, charset 0x81 = 0xEA
        part(parts, new byte[]{3, (byte) 0x83, (byte) 0x81, (byte) 0xEA}, "text.txt", body.getBytes(StandardCharsets.UTF_8));
        for (String uri : draft.images) {
            // Empty entries are skipped and do not count as parts.
            if (uri.isEmpty()) continue;
            File file = images.resolveCallbackFile(uri);
            // A missing image aborts the send before anything is written to disk or sent.
            if (file == null) throw new IOException("Callback image is missing.");
            // The extension is the text after the last dot; with no dot, lastIndexOf gives -1 and
            // the whole name is used.
            String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1);
            // "jpg" is changed to "jpeg" so the type reads image/jpeg; other extensions are used
            // as they are.
            part(parts, text("image/" + ("jpg".equals(extension) ? "jpeg" : extension)), "image" + count + "." + extension,
                    Files.readAllBytes(file.toPath()));
            count++;
        }
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // Message-Type m-send-req, Transaction-Id, MMS-Version 1.2, From insert-address-token
        pdu.write(new byte[]{(byte) 0x8C, (byte) 0x80, (byte) 0x98});
        // The same attemptId names the output file and is passed to createPendingIntents.
        pdu.write(text(attemptId));
        pdu.write(new byte[]{(byte) 0x8D, (byte) 0x92, (byte) 0x89, 1, (byte) 0x81, (byte) 0x97});
        pdu.write(text(phone + "/TYPE=PLMN"));
        // Subject as encoded-string-value: value length, charset utf-8, text
        byte[] subject = text(draft.title);
        pdu.write(0x96);
        // The length counts the charset octet plus the terminated text, so a 10-byte title gives
        // 11 + 1 = 12.
        valueLength(pdu, subject.length + 1);
        pdu.write(0xEA);
        pdu.write(subject);
        // Content-Type application/vnd.wap.multipart.mixed, then the parts
        pdu.write(new byte[]{(byte) 0x84, (byte) 0xA3});
        // The number of parts precedes the parts themselves, as a uintvar.
        uintvar(pdu, count);
        parts.writeTo(pdu);
        File directory = new File(activity.getFilesDir(), "mms-out");
        // An existing directory is reused; otherwise it must be created, or the send stops.
        if (!directory.exists() && !directory.mkdirs()) throw new IOException("MMS directory could not be created.");
        File file = new File(directory, attemptId + ".pdu");
        // try-with-resources closes the file even when the write fails.
        try (FileOutputStream output = new FileOutputStream(file)) {
            pdu.writeTo(output);
        }
        // Only the first returned PendingIntent is used, as the sent callback.
        PendingIntent sent = DispatchEligibility.createPendingIntents(activity, attemptId, draft.action, "MMS", 1,
                "kr.co.welbevik.callbackspike.MMS_SENT").get(0);
        // getUriForFile throws unless a FileProvider with the authority "<package>.files" covers
        // this directory.
        smsManager.sendMultimediaMessage(activity, FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", file),
                null, null, sent);
    }

    private static void part(ByteArrayOutputStream out, byte[] contentType, String location, byte[] data) throws IOException {
        ByteArrayOutputStream headers = new ByteArrayOutputStream();
        headers.write(contentType);
        // Content-Location
        headers.write(0x8E);
        headers.write(text(location));
        // Both lengths are written before any part bytes, so the headers are built first to
        // measure them.
        uintvar(out, headers.size());
        uintvar(out, data.length);
        headers.writeTo(out);
        out.write(data);
    }

    /**
     * A null-terminated text-string; text starting with a byte above 127 gets the quote octet 127.
     */
    private static byte[] text(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // Any non-ASCII first character has a UTF-8 lead byte above 0x7F, so it gets the quote
        // byte.
        int quote = bytes.length > 0 && (bytes[0] & 0xFF) > 127 ? 1 : 0;
        // The extra last byte stays zero as the terminator, because Java zero-fills new arrays.
        byte[] result = new byte[bytes.length + quote + 1];
        if (quote == 1) result[0] = 127;
        System.arraycopy(bytes, 0, result, quote, bytes.length);
        return result;
    }

    private static void valueLength(ByteArrayOutputStream out, int length) {
        // Lengths up to 30 fit in one octet; longer ones are written as 31 followed by a uintvar,
        // so 12 becomes 0x0C and 40 becomes 0x1F 0x28.
        if (length > 30) {
            out.write(31);
            uintvar(out, length);
        } else {
            out.write(length);
        }
    }

    private static void uintvar(ByteArrayOutputStream out, int value) {
        // Writes seven bits per octet, most significant first, with 0x80 set on every octet except
        // the last; 300 becomes 0x82 0x2C.
        int shift = 28;
        while (shift > 0 && (value >>> shift) == 0) shift -= 7;
        for (; shift > 0; shift -= 7) out.write(0x80 | (value >>> shift) & 0x7F);
        out.write(value & 0x7F);
    }
}
