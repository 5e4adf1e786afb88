/*
 * Each test queues one canned reply, sends one request through call(), and reads the outcome from
 * a blocking queue. up() stores an encrypted token that expires in one hour, so requests carry
 * "Bearer tok". Successes are queued as the JSON text and failures as "status error", which lets
 * one assertEquals check either kind.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// ApiClient's request and response rules, against canned replies.
@RunWith(RobolectricTestRunner.class)
public class MessengerApiClientTest {
    final MockWebServer web = new MockWebServer();
    /**
     * The blocking queue keeps outcomes in order and lets call() wait up to 5 s for the next one.
     */
    final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();
    final ApiCallback callback = new ApiCallback() {
        public void onFailure(HttpResponse response) { results.add(response.status + " " + response.error); }
        public void onSuccess(JSONObject json) { results.add(json.toString()); }
    };
    CallbackMessageStore session;
    ApiClient api;

    @Before
    public void up() throws Exception {
        host.AndroidKeyStoreStub.install();
        web.start();
        session = new CallbackMessageStore(RuntimeEnvironment.getApplication(), (byte) 4);
        session.prefs.edit().putString("access_token", CallbackMessageStore.encryptSessionValue("tok"))
                .putLong("access_expires_at", System.currentTimeMillis() + 3_600_000L).commit();
        api = new ApiClient(session, web.url("/").toString());
    }

    @After
    public void down() throws Exception {
        web.shutdown();
    }

    Object call(String method, MockResponse reply) throws Exception {
        web.enqueue(reply);
        // The body is null here, yet the POST test sees "{}" sent.
        api.request(method, "/api/x", null, true, "key-1", callback);
        return results.poll(5, TimeUnit.SECONDS);
    }

    static MockResponse reply(int code, String body) {
        return new MockResponse().setResponseCode(code).setBody(body);
    }

    @Test
    public void successAndHeaders() throws Exception {
        assertEquals("{\"a\":1}", call("POST", reply(201, "{\"a\":1}")));
        RecordedRequest sent = web.takeRequest();
        assertEquals("/api/x", sent.getPath());
        assertEquals("{}", sent.getBody().readUtf8());
        assertEquals("application/json", sent.getHeader("Accept"));
        assertEquals("no-store", sent.getHeader("Cache-Control"));
        assertEquals("Bearer tok", sent.getHeader("Authorization"));
        assertEquals(session.getInstallationId(), sent.getHeader("X-Somssi-Installation-Id"));
        assertEquals("key-1", sent.getHeader("Idempotency-Key"));
        assertTrue(sent.getHeader("Content-Type").startsWith("application/json"));
        // A 204 with an empty body still reaches onSuccess, as an empty JSON object. The DELETE
        // sends no body at all.
        assertEquals("{}", call("DELETE", reply(204, "")));
        assertEquals(0L, web.takeRequest().getBodySize());
    }

    @Test
    public void errorCodes() throws Exception {
        assertEquals("422 access_days_invalid", call("GET", reply(422, "{\"error\":\"access_days_invalid\"}")));
        assertEquals("503 request_failed", call("GET", reply(503, "{}")));
        // The redirect is not followed: it is reported as request_failed, and the request count
        // stays at 3.
        assertEquals("302 request_failed", call("GET", reply(302, "").setHeader("Location", "/elsewhere")));
        assertEquals(3, web.getRequestCount());
        api.request("TRACE", "/api/x", null, true, null, callback);
        // poll() without a timeout succeeds here only because the unsupported method is reported
        // before request returns, and nothing is sent.
        assertEquals("0 method_invalid", results.poll());
        assertEquals("401 unauthenticated", call("GET", reply(401, "{\"error\":\"unauthenticated\"}")));
        // A 401 clears the stored access token.
        assertNull(session.prefs.getString("access_token", null));
        api.request("GET", "/api/x", null, true, null, callback);
        // With no token, the call fails at once, so poll() without waiting finds the outcome. The
        // count of 4 confirms nothing was sent.
        assertEquals("401 unauthenticated", results.poll());
        assertEquals(4, web.getRequestCount());
        web.shutdown();
        api.request("GET", "/api/x", null, false, null, callback);
        // After shutdown the connection fails, and the status is reported as 0.
        assertEquals("0 network_unavailable", results.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void badBodies() throws Exception {
        // The body is 1,048,576 x characters plus 8 characters of JSON, just over 1 MiB.
        String big = "{\"a\":\"" + "x".repeat(1048576) + "\"}";
        assertEquals("200 response_too_large", call("GET", reply(200, big)));
        // The same body sent in 64 KiB chunks, without a Content-Length, must hit the same size
        // limit.
        assertEquals("200 response_too_large", call("GET", new MockResponse().setChunkedBody(big, 65536)));
        // A JSON array is valid JSON but not an object, so it is rejected as response_invalid.
        assertEquals("200 response_invalid", call("GET", reply(200, "[1]")));
        // A non-JSON error body is reported as response_invalid, and the status 400 is kept.
        assertEquals("400 response_invalid", call("GET", reply(400, "<html>")));
    }
}
