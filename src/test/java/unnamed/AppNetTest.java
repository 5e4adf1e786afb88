/*
 * Runs ApiClient against a MockWebServer on a loopback port and checks ChatManager's media upload
 * body. up() seeds the session with an encrypted token that expires in one hour, so requests that
 * need it carry a bearer header. The anonymous callback stores each outcome in result, and await()
 * polls that field and then clears it. Because of this, each request must be awaited before the
 * next one is sent.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import kr.co.welbevik.callbackspike.MainActivity;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppNetTest {
    final MockWebServer server = new MockWebServer();
    ApiClient api;
    /**
     * The callback writes this field and the test thread reads it. volatile makes the write
     * visible to the reader without locking.
     */
    volatile Object result;
    final ApiCallback cb = new ApiCallback() {
        // A failure becomes "status error", for example "409 conflict".
        public void onFailure(HttpResponse r) { result = r.status + " " + r.error; }
        public void onSuccess(JSONObject json) { result = json; }
    };

    @Before
    public void up() throws Exception {
        host.AndroidKeyStoreStub.install();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        api = new ApiClient(new CallbackMessageStore(RuntimeEnvironment.getApplication(), (byte) 4), server.url("/").toString());
        // The token is stored through encryptSessionValue, and the assertions expect it back in
        // plain form as "Bearer tok".
        api.session.prefs.edit().putString("access_token", CallbackMessageStore.encryptSessionValue("tok"))
                .putLong("access_expires_at", System.currentTimeMillis() + 3_600_000).commit();
    }

    @After
    public void down() throws IOException {
        server.shutdown();
    }

    Object await() throws InterruptedException {
        // Polls at most 200 times 25 ms, about 5 s, and returns null if nothing arrives. Clearing
        // result afterwards makes the next call wait for a new outcome.
        for (int i = 0; i < 200 && result == null; i++) Thread.sleep(25);
        Object r = result;
        result = null;
        return r;
    }

    @Test
    public void request() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"ok\":true}"));
        api.request("POST", "/api/x", new JSONObject().put("a", "가"), true, "k1", cb);
        RecordedRequest r = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST /api/x HTTP/1.1", r.getRequestLine());
        assertEquals("Bearer tok", r.getHeader("Authorization"));
        assertEquals(api.session.getInstallationId(), r.getHeader("X-Somssi-Installation-Id"));
        assertEquals("k1", r.getHeader("Idempotency-Key"));
        assertEquals("application/json", r.getHeader("Accept"));
        assertEquals("no-store", r.getHeader("Cache-Control"));
        assertEquals("application/json; charset=utf-8", r.getHeader("Content-Type"));
        assertEquals("{\"a\":\"가\"}", r.getBody().readUtf8());
        assertTrue(((JSONObject) await()).getBoolean("ok"));
    }

    // server errors map to their "error" code, bad bodies to response_invalid, a 401 drops the token
    @Test
    public void failures() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(409).setBody("{\"error\":\"conflict\"}"));
        server.enqueue(new MockResponse().setBody("<html>"));
        // Only three replies are queued. The fourth request must not reach the server, which the
        // request count of 3 confirms.
        server.enqueue(new MockResponse().setResponseCode(401).setBody("{}"));
        api.request("DELETE", "/a", null, true, null, cb);
        assertEquals("409 conflict", await());
        api.request("GET", "/b", null, true, null, cb);
        assertEquals("200 response_invalid", await());
        api.request("GET", "/c", null, true, null, cb);
        // A 401 whose body names no error gives request_failed and drops the stored token.
        assertEquals("401 request_failed", await());
        api.request("GET", "/d", null, true, null, cb);
        // With the token gone, this request fails as unauthenticated without being sent.
        assertEquals("401 unauthenticated", await());
        assertEquals(3, server.getRequestCount());
        server.shutdown();
        api.request("GET", "/e", null, false, null, cb);
        // With the server shut down, the connection fails and the status is reported as 0.
        assertEquals("0 network_unavailable", await());
    }

    // an upload body sends exactly its announced length from the content URI, and never more
    @Test
    public void mediaBody() throws Exception {
        // A real activity is built to give ChatManager a context and a files directory.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ChatManager c = new ChatManager(a, api, new Handler(Looper.getMainLooper()));
        byte[] data = new byte[150_000];
        // Seed 1 makes the 150,000 random bytes the same on every run.
        new Random(1).nextBytes(data);
        File f = new File(a.getFilesDir(), "clip.jpg");
        Files.write(f.toPath(), data);
        Conversation room = new Conversation();
        room.id = "r1";
        PendingUpload up = new PendingUpload(room, Uri.fromFile(f), "image/jpeg", data.length);
        up.uploadId = "u1";
        // The upload is set as the manager's active one before putContent is called on it
        // directly.
        c.activeUpload = up;
        server.enqueue(new MockResponse().setBody("{\"upload\":{\"id\":\"u1\",\"status\":\"uploaded\"}}"));
        c.putContent(c.generation, up);
        RecordedRequest r = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("PUT /api/messenger/conversations/r1/media/uploads/u1/content HTTP/1.1", r.getRequestLine());
        assertEquals("150000", r.getHeader("Content-Length"));
        assertArrayEquals(data, r.getBody().readByteArray());
        // Waits at most 100 rounds of 20 ms while idling the main looper, so progress updates
        // posted there can run.
        for (int i = 0; i < 100 && up.progress < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(100, up.progress);
        // This body announces one byte less than the file holds. writeTo must fail with
        // media_source_size_changed and must never write the whole file.
        MediaRequestBody shorter = new MediaRequestBody(MediaTypes.parse("image/jpeg"), data.length - 1, new UploadSource(c, up),
                new UploadCallback(c, up, c.generation, (byte) 3));
        okio.Buffer sink = new okio.Buffer();
        try {
            shorter.body.writeTo(sink);
            fail();
        } catch (IOException e) {
            assertEquals("media_source_size_changed", e.getMessage());
        }
        assertTrue(sink.size() < data.length);
    }
}
