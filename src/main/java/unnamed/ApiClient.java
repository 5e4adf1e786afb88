/*
 * Sends JSON requests to one base URL through a shared HttpClient and reports each outcome to an
 * ApiCallback, either as a JSONObject or as an HttpResponse with a status and error code.
 * sendMessage, getMediaUpload and deleteMediaUpload all go through request. request adds the
 * session's bearer token and installation id, picks a body by method and enqueues the call.
 * handleResponse turns a finished response into success or failure. newGetRequest and
 * resolveVideoUrl build an authenticated GET and its headers without sending it.
 */
package unnamed;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiClient {
    public static final MediaType JSON_TYPE = MediaTypes.parse("application/json; charset=utf-8");
    public final String baseUrl;
    public final HttpClient httpClient;
    public final CallbackMessageStore session;

    public ApiClient(CallbackMessageStore session, String baseUrl) {
        this.baseUrl = baseUrl.replaceAll("/+$", "");
        this.session = session;
        final ClientConfig config = new ClientConfig();
        // Connects time out after 10 s and reads after 20 s, writes may take up to 5 minutes, and
        // pings go out every 25 s.
        config.connectTimeout = Util.checkDuration("timeout", 10L, TimeUnit.SECONDS);
        config.readTimeout = Util.checkDuration("timeout", 20L, TimeUnit.SECONDS);
        config.writeTimeout = Util.checkDuration("timeout", 5L, TimeUnit.MINUTES);
        config.pingInterval = Util.checkDuration("interval", 25L, TimeUnit.SECONDS);
        // Both plain and TLS redirects are turned off, so a 3xx status is returned instead of
        // being followed.
        config.retryOnConnectionFailure = true;
        config.followRedirects = false;
        config.followSslRedirects = false;
        this.httpClient = new HttpClient(config);
    }

    /**
     * clientMessageId is always set. text is added only when it has a non-whitespace character,
     * and attachmentUploadIds only when the list is non-empty, so text "   " with no uploads sends
     * just the id.
     */
    public void sendMessage(String conversationId, String clientMessageId, String text, List<String> attachmentUploadIds, ApiCallback callback) {
        final JSONObject body = new JSONObject();
        try {
            body.put("clientMessageId", clientMessageId);
            if (text != null && !text.trim().isEmpty()) {
                body.put("text", text);
            }
            if (attachmentUploadIds != null && !attachmentUploadIds.isEmpty()) {
                body.put("attachmentUploadIds", new JSONArray(attachmentUploadIds));
            }
        } catch (JSONException error) {
            // Status 0 marks a failure found before any network call.
            callback.onFailure(new HttpResponse(0, "request_invalid"));
            return;
        }
        request("POST", Strings.concat("/api/messenger/conversations/", conversationId, "/messages"), body, true, null, callback);
    }

    public void getMediaUpload(String conversationId, String uploadId, UploadStepCallback callback) {
        request("GET", "/api/messenger/conversations/" + conversationId + "/media/uploads/" + uploadId, null, true, null, callback);
    }

    public void deleteMediaUpload(String conversationId, String uploadId, ApiCallback callback) {
        request("DELETE", "/api/messenger/conversations/" + conversationId + "/media/uploads/" + uploadId, null, true, null, callback);
    }

    /**
     * Returns null when no access token is stored. Accept is the expected media type rather than
     * JSON, and the result carries the full URL, a read-only copy of the headers and the prepared
     * builder.
     */
    public SmsState newGetRequest(String relativePath, String expectedContentType) {
        final String token = session.getAccessToken();
        if (token == null) {
            return null;
        }
        final String installationId = session.getInstallationId();
        final String url = baseUrl + relativePath;
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", expectedContentType);
        headers.put("Cache-Control", "no-store");
        headers.put("Authorization", "Bearer " + token);
        headers.put("X-Somssi-Installation-Id", installationId);
        final RequestBuilder builder = new RequestBuilder();
        builder.url(url);
        // Flattens the map into alternating name and value slots, so n headers take 2n entries, in
        // HashMap iteration order.
        final String[] namesAndValues = new String[headers.size() * 2];
        int index = 0;
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // Names and values are trimmed and checked here, while the map handed to SmsState
            // keeps the untrimmed values.
            final String name = TextUtil.trim(entry.getKey()).toString();
            final String value = TextUtil.trim(entry.getValue()).toString();
            HeaderUtil.checkName(name);
            HeaderUtil.checkValue(value, name);
            namesAndValues[index] = name;
            namesAndValues[index + 1] = value;
            index += 2;
        }
        builder.headers = HeaderUtil.newBuilder(new Headers(namesAndValues));
        builder.method("GET", null);
        return new SmsState(url, Collections.unmodifiableMap(new HashMap<String, String>(headers)), builder, (byte) 8);
    }

    /**
     * Besides the non-video cases, returns null when buildKey rejects the ids or no token is
     * stored. The attachment's MIME type becomes Accept, and the copied headers add
     * android-allow-cross-domain-redirect set to 0.
     */
    @SuppressWarnings("unchecked")
    public MediaUrl resolveVideoUrl(String conversationId, String uploadId, Attachment metadata) {
        final String mediaId = metadata.id;
        final String kind = metadata.type;
        final String mime = metadata.contentType;
        // Only "video" entries that MediaRules.isPlayable accepts produce a URL. Everything
        // else yields null.
        if (!"video".equals(kind) || !MediaRules.isPlayable(kind, mime, metadata.size)) {
            return null;
        }
        String path;
        try {
            path = StringFunctions.buildKey(conversationId, uploadId, mediaId);
        } catch (IllegalArgumentException error) {
            return null;
        }
        SmsState request = newGetRequest(path, mime);
        if (request == null) {
            return null;
        }
        // The request's header map is read-only, so it is copied before the extra header is added.
        Map<String, String> headers = new HashMap<String, String>((Map<String, String>) request.secondary);
        headers.put("android-allow-cross-domain-redirect", "0");
        return new MediaUrl((String) request.primary, Collections.unmodifiableMap(headers), mediaId, metadata.version);
    }

    /**
     * Missing tokens on authenticated calls fail with 401 "unauthenticated", and unknown methods
     * fail with 0 "method_invalid". Both failures reach the callback synchronously on the calling
     * thread, before anything is enqueued.
     */
    public void request(String method, String relativePath, JSONObject body, boolean authenticated, String idempotencyKey, ApiCallback callback) {
        final RequestBuilder builder = new RequestBuilder();
        builder.url(baseUrl + relativePath);
        builder.header("Accept", "application/json");
        builder.header("Cache-Control", "no-store");
        if (authenticated) {
            final String token = session.getAccessToken();
            if (token == null) {
                callback.onFailure(new HttpResponse(401, "unauthenticated"));
                return;
            }
            builder.header("Authorization", "Bearer " + token);
            builder.header("X-Somssi-Installation-Id", session.getInstallationId());
        }
        if (idempotencyKey != null) {
            builder.header("Idempotency-Key", idempotencyKey);
        }
        // Serialized once here; GET drops it and DELETE always sends an empty body instead.
        final RequestBody requestBody = body == null ? null : RequestBodies.create(body.toString(), JSON_TYPE);
        if ("GET".equals(method)) {
            builder.method("GET", null);
        } else if ("POST".equals(method)) {
            // A POST without a body still sends "{}" as JSON, while PUT and PATCH pass a null body
            // through.
            builder.method("POST", requestBody == null ? RequestBodies.create("{}", JSON_TYPE) : requestBody);
        } else if ("PUT".equals(method)) {
            builder.method("PUT", requestBody);
        } else if ("PATCH".equals(method)) {
            builder.method("PATCH", requestBody);
        } else if ("DELETE".equals(method)) {
            builder.method("DELETE", RequestBodies.EMPTY);
        } else {
            callback.onFailure(new HttpResponse(0, "method_invalid"));
            return;
        }
        // The call runs asynchronously, with an SmsConversationStore wrapping this client and the
        // callback.
        new RealCall(httpClient, new Request(builder), false).enqueue(new SmsConversationStore(this, callback, (byte) 4));
    }

    /**
     * The response is closed on every path by the try-with-resources. A missing body is treated as
     * "{}" and an empty one as an empty object. Unreadable text or JSON that is not an object
     * fails with "response_invalid", even on error statuses.
     */
    public void handleResponse(Response response, ApiCallback callback) {
        final int status = response.code;
        final ResponseBody body = response.body;
        String rawBody = "{}";
        try (Response closing = response) {
            // Rejects from the declared length before reading: anything above 1048576 bytes (1
            // MiB) fails.
            if ((body == null ? 0 : body.contentLength()) > 1048576) {
                callback.onFailure(new HttpResponse(status, "response_too_large"));
                return;
            }
            if (body != null) {
                try (BufferedSource source = body.source()) {
                    final MediaType mediaType = body.contentType();
                    final Charset charset = mediaType != null ? MediaType.charset(mediaType) : null;
                    // Uses the charset named in the content type, or UTF-8 when none is given,
                    // passed through readBomAsCharset.
                    rawBody = source.decode(source.readBomAsCharset(charset == null ? Charsets.UTF_8 : charset));
                }
            }
            // Checked again on the decoded text, in characters, since the declared length may not
            // match what was read.
            if (rawBody.length() > 1048576) {
                callback.onFailure(new HttpResponse(status, "response_too_large"));
                return;
            }
            final JSONObject json = rawBody.isEmpty() ? new JSONObject() : new JSONObject(rawBody);
            if (!response.isSuccessful) {
                // A 401 clears the session's access token before the failure is reported.
                if (status == 401) {
                    session.clearAccessToken();
                }
                // The server's "error" field becomes the error code, or "request_failed" when it
                // is absent.
                callback.onFailure(new HttpResponse(status, json.optString("error", "request_failed")));
                return;
            }
            callback.onSuccess(json);
        } catch (IOException | JSONException error) {
            callback.onFailure(new HttpResponse(status, "response_invalid"));
        }
    }
}
