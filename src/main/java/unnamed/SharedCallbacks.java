/*
 * One class fills several callback roles, with the kind byte picking behaviour: shared instances
 * serve as ApiCallback, SocketSelector and ResultCallback. Static helpers filter protocol lists,
 * encode them for ALPN, build byte strings, decode hex and look up cipher suites in the shared
 * CipherSuite.byName map. The ResultCallback methods log profile-install results unless kind is
 * 22, and toString special-cases kinds 5 and 8. The API callbacks, socket methods and static
 * helpers do not read kind.
 */
package unnamed;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.net.ssl.SSLSocket;

import org.json.JSONObject;

public final class SharedCallbacks implements ApiCallback, SocketSelector, ResultCallback {
    /**
     * The shared instances differ only in kind. None of them uses 22, so each one logs through
     * onResult and onFinished.
     */
    public static final SharedCallbacks UNIT = new SharedCallbacks((byte) 8);
    public static final SharedCallbacks FIVE = new SharedCallbacks((byte) 5);
    public static final SharedCallbacks FOUR = new SharedCallbacks((byte) 4);
    public static final SharedCallbacks NINE = new SharedCallbacks((byte) 9);
    public static final SharedCallbacks ONE = new SharedCallbacks((byte) 1);
    public static final SharedCallbacks SEVEN = new SharedCallbacks((byte) 7);
    public static final SharedCallbacks SIX = new SharedCallbacks((byte) 6);
    public static final SharedCallbacks TEN = new SharedCallbacks((byte) 10);
    public static final SharedCallbacks THREE = new SharedCallbacks((byte) 3);
    public static final SharedCallbacks TWO = new SharedCallbacks((byte) 2);
    public static final SharedCallbacks NO_OP_CALLBACK = new SharedCallbacks((byte) 0);
    public final byte kind;

    public SharedCallbacks(Element[] elements) {
        // The elements array is not stored; the instance only records kind 19.
        this.kind = 19;
    }

    public SharedCallbacks(byte b) {
        this.kind = b;
    }

    @Override
    public void onFailure(HttpResponse response) {
    }

    @Override
    public boolean matchesSocket(SSLSocket sslSocket) {
        // Selects sockets by a fixed package-name prefix on their runtime class name.
        return StringHelpers.startsWithPrefix(sslSocket.getClass().getName(), "com.google.android.gms.org.conscrypt.", false);
    }

    @Override
    public SocketPlatform createDelegate(SSLSocket socket) throws NoSuchMethodException {
        Class<?> cls = socket.getClass();
        Class<?> cls2 = cls;
        // Climbs from the concrete socket class to the first superclass whose simple name is
        // OpenSSLSocketImpl, and builds the adapter on that class. If the chain runs out at
        // Object's null superclass, an AssertionError names the original type.
        while (!cls2.getSimpleName().equals("OpenSSLSocketImpl")) {
            cls2 = cls2.getSuperclass();
            if (cls2 == null) {
                throw new AssertionError("No OpenSSLSocketImpl superclass of socket of type " + cls);
            }
        }
        return new OpenSslSocketAdapter(cls2);
    }

    @Override
    public void onSuccess(JSONObject jsonObj) {
    }

    /**
     * Works in two passes. The first drops HTTP_1_0 by identity; the second maps each remaining
     * Protocol to its protocolName, so [HTTP_1_0, HTTP_2] yields a single name. Every element must
     * be a Protocol, or the cast in the second pass fails.
     */
    public static ArrayList protocolNames(List protocolIds) {
        ArrayList arrayList = new ArrayList();
        for (Object obj : protocolIds) {
            if (obj != Protocol.HTTP_1_0) {
                arrayList.add(obj);
            }
        }
        ArrayList arrayList2 = new ArrayList(CollectionHelpers.collectionSizeOrDefault(arrayList));
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            arrayList2.add(((Protocol) it.next()).protocolName);
        }
        return arrayList2;
    }

    /**
     * Produces the length-prefixed list: each name is written as one byte holding str.length(),
     * followed by its UTF-8 bytes. Names "h2" and "http/1.1" give 1 + 2 + 1 + 8 = 12 bytes.
     */
    public static byte[] toAlpnBytes(List protocols) throws EOFException {
        Buffer buffer = new Buffer();
        Iterator it = protocolNames(protocols).iterator();
        while (it.hasNext()) {
            String str = (String) it.next();
            buffer.writeByte(str.length());
            buffer.writeUtf8(str);
        }
        return buffer.readByteArray(buffer.size);
    }

    public static ByteString byteStringOf(byte[] data) {
        ByteString empty = ByteString.EMPTY;
        int size = data.length;
        // Checks offset 0 and count data.length against the array before building the ByteString
        // from that range.
        ValueEquality.checkOffsetAndCount(data.length, 0L, size);
        return new ByteString(ValueEquality.copyOfRange(data, 0, size));
    }

    public static ByteString decodeHex(String str) {
        // Each output byte comes from two hex characters, high nibble first: "21" gives (2 << 4) +
        // 1 = 33. Odd-length input goes to Assert.requireFailed instead.
        if (str.length() % 2 == 0) {
            int length = str.length() / 2;
            byte[] bArr = new byte[length];
            int i = 0;
            while (i < length) {
                int i2 = i * 2;
                int high = Strings.hexDigit(str.charAt(i2)) << 4;
                bArr[i] = (byte) (Strings.hexDigit(str.charAt(i2 + 1)) + high);
                i++;
            }
            return new ByteString(bArr);
        }
        Assert.requireFailed("Unexpected hex string: ".concat(str));
        return null;
    }

    public static ByteString encodeUtf8(String string) {
        ByteString byteString = new ByteString(Objects.requireNonNull(string.getBytes(Charsets.UTF_8)));
        byteString.utf8 = string;
        return byteString;
    }

    /**
     * Exact names are checked first. Anything else starting with "h3" maps to HTTP_3, and unknown
     * names reach Assert.ioError.
     */
    public static Protocol protocolForName(String protocolName) {
        if (protocolName.equals("http/1.0")) {
            return Protocol.HTTP_1_0;
        }
        if (protocolName.equals("http/1.1")) {
            return Protocol.HTTP_1_1;
        }
        if (protocolName.equals("h2_prior_knowledge")) {
            return Protocol.H2_PRIOR_KNOWLEDGE;
        }
        if (protocolName.equals("h2")) {
            return Protocol.HTTP_2;
        }
        if (protocolName.equals("spdy/3.1")) {
            return Protocol.SPDY_3;
        }
        if (protocolName.equals("quic")) {
            return Protocol.QUIC;
        }
        // For example, "h3-29" maps to HTTP_3, while "h2c" matches no exact name and does not
        // start with "h3", so it fails.
        if (StringHelpers.startsWithPrefix(protocolName, "h3", false)) {
            return Protocol.HTTP_3;
        }
        Assert.ioError("Unexpected protocol: ".concat(protocolName));
        return null;
    }

    /**
     * Always makes a new suite and overwrites any entry already registered under the same name.
     */
    public static CipherSuite cipherSuiteOf(String javaName) {
        CipherSuite cipherSuite = new CipherSuite(javaName);
        CipherSuite.byName.put(javaName, cipherSuite);
        return cipherSuite;
    }

    @Override
    public void onResult(int i, Object obj) {
        String str;
        // Kind 22 turns off both result logging and the diagnostic log in onFinished.
        if (this.kind == 22) {
            return;
        }
        // Code 11 is handled outside the switch. Code 9 and any unlisted code log an empty
        // message.
        if (i != 11) {
            switch (i) {
                case 1:
                    str = "RESULT_INSTALL_SUCCESS";
                    break;
                case 2:
                    str = "RESULT_ALREADY_INSTALLED";
                    break;
                case 3:
                    str = "RESULT_UNSUPPORTED_ART_VERSION";
                    break;
                case 4:
                    str = "RESULT_NOT_WRITABLE";
                    break;
                case 5:
                    str = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                    break;
                case 6:
                    str = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                    break;
                case 7:
                    str = "RESULT_IO_EXCEPTION";
                    break;
                case 8:
                    str = "RESULT_PARSE_EXCEPTION";
                    break;
                case 9:
                default:
                    str = "";
                    break;
                case 10:
                    str = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                    break;
            }
        } else {
            str = "RESULT_DELETE_SKIP_FILE_SUCCESS";
        }
        // Codes 6, 7 and 8 are logged as errors with obj cast to Throwable, so for them obj must
        // be a Throwable or null. Every other code logs at debug level and ignores obj.
        if (i != 6 && i != 7 && i != 8) {
            Log.d("ProfileInstaller", str);
        } else {
            Log.e("ProfileInstaller", str, (Throwable) obj);
        }
    }

    @Override
    public void onFinished() {
        if (this.kind == 22) {
            return;
        }
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    private final void noOp() {
    }

    private final void noOpWith(int i, Object obj) {
    }

    /**
     * Only result code -1, the platform's RESULT_OK value, keeps the intent; any other code acts
     * as if no intent came back. The data URI wins when present. Otherwise clip item URIs are
     * gathered in order, duplicates are dropped by the LinkedHashSet, and the first is returned,
     * or null if there are none.
     */
    public Uri getResultUri(Intent intent, int i) {
        if (i != -1) {
            intent = null;
        }
        Uri data = intent != null ? intent.getData() : null;
        if (data != null) {
            return data;
        }
        Set linkedHashSet = new LinkedHashSet();
        Uri data2 = intent != null ? intent.getData() : null;
        if (data2 != null) {
            linkedHashSet.add(data2);
        }
        ClipData clipData = intent != null ? intent.getClipData() : null;
        List uris;
        if (clipData != null || !linkedHashSet.isEmpty()) {
            // Clip items with a null URI are skipped rather than added.
            if (clipData != null) {
                int itemCount = clipData.getItemCount();
                for (int i2 = 0; i2 < itemCount; i2++) {
                    Uri uri = clipData.getItemAt(i2).getUri();
                    if (uri != null) {
                        linkedHashSet.add(uri);
                    }
                }
            }
            uris = new ArrayList(linkedHashSet);
        } else {
            uris = EmptyList.INSTANCE;
        }
        if (!uris.isEmpty()) {
            return (Uri) uris.get(0);
        }
        return null;
    }

    /**
     * Synchronized lookup in the shared byName map. On a miss it retries with the TLS_ and SSL_
     * prefixes swapped; for example, "SSL_RSA_WITH_X" also checks "TLS_RSA_WITH_X". It then stores
     * either the match or a new suite under the requested name, so later calls hit directly. A
     * name with neither prefix just repeats the same lookup and gets a new suite.
     */
    public synchronized CipherSuite getCipherSuite(String javaName) {
        LinkedHashMap linkedHashMap = CipherSuite.byName;
        CipherSuite cipherSuite = (CipherSuite) linkedHashMap.get(javaName);
        if (cipherSuite == null) {
            CipherSuite alternate = (CipherSuite) linkedHashMap.get(StringHelpers.startsWithPrefix(javaName, "TLS_", false) ? "SSL_".concat(javaName.substring(4)) : StringHelpers.startsWithPrefix(javaName, "SSL_", false) ? "TLS_".concat(javaName.substring(4)) : javaName);
            cipherSuite = alternate == null ? new CipherSuite(javaName) : alternate;
            linkedHashMap.put(javaName, cipherSuite);
        }
        return cipherSuite;
    }

    @Override
    public String toString() {
        // UNIT prints as kotlin.Unit, and RstStreamTask returns it as its result.
        switch (this.kind) {
            // Kind 5 prints as "{}", and kinds other than 5 and 8 use Object's default text.
            case 5:
                return "{}";
            case 8:
                return "kotlin.Unit";
            default:
                return super.toString();
        }
    }
}
