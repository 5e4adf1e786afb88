// Stand-in for the company's messenger server, for tests on this host: a MockWebServer on 127.0.0.1 that
// keeps real state (tokens, conversations, messages with sequences, participants, uploads, access windows,
// realtime tickets and sockets) and serves the REST paths and the realtime WebSocket the app calls.
package server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessengerServerStub extends Dispatcher {
    static final Pattern CONVERSATION = Pattern.compile("^/api/messenger/conversations/(c\\d+)(/.*)?$");
    final MockWebServer server = new MockWebServer();
    final SecureRandom random = new SecureRandom();
    final Map<String, String[]> codes = new HashMap<>();          // code -> {challenge, state}
    final Map<String, Long> tokens = new HashMap<>();             // token -> expiry ms
    final Map<String, String> tickets = new HashMap<>();          // ticket -> conversation id
    final Map<String, Conv> conversations = new LinkedHashMap<>();
    final Map<String, JSONObject> uploads = new HashMap<>();      // upload id -> upload, with conversationId and content
    final Map<String, byte[]> contents = new HashMap<>();
    public int defaultAccessDays = 30;
    public int maximumAccessDays = 90;
    int nextId = 1;

    static final class Conv {
        JSONObject json;
        final List<JSONObject> messages = new ArrayList<>();
        final Map<String, JSONObject> participants = new LinkedHashMap<>();
        final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    }

    public void start(int port) throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    // Test helpers: a signed-in session without the browser, a 1:1 room, and a customer's message.
    public synchronized String issueToken() {
        String token = randomId();
        tokens.put(token, System.currentTimeMillis() + 3_600_000L);
        return token;
    }

    public synchronized String createConversation(String title, String type) throws JSONException {
        String id = "c" + nextId++;
        Conv conv = new Conv();
        conv.json = new JSONObject().put("id", id).put("title", title).put("status", "open").put("type", type)
                .put("accessDays", defaultAccessDays).put("participantCount", 1).put("participantLimit", 100)
                .put("lastSequence", 0).put("preview", "").put("unreadCount", 0).put("needsRename", false);
        conversations.put(id, conv);
        return id;
    }

    public synchronized JSONObject postMessage(String cid, String kind, String text, JSONArray attachments) throws JSONException {
        Conv conv = conversations.get(cid);
        long sequence = conv.json.getLong("lastSequence") + 1;
        String id = "m" + nextId++;
        for (int i = 0; i < attachments.length(); i++) {
            JSONObject attachment = attachments.getJSONObject(i);
            attachment.put("url", "/api/messenger/conversations/" + cid + "/messages/" + id + "/attachments/" + attachment.getString("id"));
        }
        JSONObject message = new JSONObject().put("id", id).put("sequence", sequence).put("kind", kind)
                .put("body", text).put("createdAt", Instant.now().toString()).put("attachments", attachments);
        conv.messages.add(message);
        conv.json.put("lastSequence", sequence).put("lastMessageAt", message.getString("createdAt"))
                .put("preview", text.isEmpty() ? "사진·영상" : text);
        if (!"seller".equals(kind)) conv.json.put("unreadCount", conv.json.getInt("unreadCount") + 1);
        broadcast(conv, new JSONObject().put("type", "message.created").put("message", message));
        return message;
    }

    // Test helpers for the realtime socket: the room's open sockets, a raw event to them, the last event and close code a client sent.
    public volatile int lastCloseCode;
    public volatile String lastClientEvent;
    public int failUploadCreates;   // this many upload creations answer 503 first

    public synchronized int sockets(String cid) {
        return conversations.get(cid).sockets.size();
    }

    public synchronized void sendEvent(String cid, String text) {
        for (WebSocket socket : conversations.get(cid).sockets) socket.send(text);
    }

    void broadcast(Conv conv, JSONObject event) {
        for (WebSocket socket : conv.sockets) socket.send(event.toString());
    }

    String randomId() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static MockResponse json(int status, JSONObject body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8")
                .setHeader("Cache-Control", "no-store").setBody(body.toString());
    }

    static MockResponse error(int status, String code) throws JSONException {
        return json(status, new JSONObject().put("error", code));
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        try {
            return route(request);
        } catch (JSONException | RuntimeException error) {
            try {
                return error(400, "request_invalid");
            } catch (JSONException impossible) {
                return new MockResponse().setResponseCode(500);
            }
        }
    }

    MockResponse route(RecordedRequest request) throws JSONException {
        String method = request.getMethod();
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        String type = request.getHeader("Content-Type");
        String text = type == null || !type.contains("json") || request.getBody().size() == 0 ? "{}" : request.getBody().clone().readUtf8();
        if (path.equals("/oauth/authorize")) return authorize(url);
        if (path.equals("/api/messenger/auth/token") && method.equals("POST")) return exchange(new JSONObject(text));
        if (path.equals("/realtime")) return upgrade(request);
        String auth = request.getHeader("Authorization");
        Long expiry = auth == null || !auth.startsWith("Bearer ") ? null : tokens.get(auth.substring(7));
        if (expiry == null || expiry < System.currentTimeMillis() || request.getHeader("X-Somssi-Installation-Id") == null) {
            return error(401, "unauthenticated");
        }
        if (path.equals("/api/messenger/conversations") && method.equals("GET")) {
            JSONArray list = new JSONArray();
            for (Conv conv : conversations.values()) list.put(conv.json);
            return json(200, new JSONObject().put("conversations", list));
        }
        if (path.equals("/api/messenger/group-conversations") && method.equals("POST")) {
            String title = new JSONObject(text).getString("title").trim();
            if (title.isEmpty()) return error(400, "request_invalid");
            return json(201, new JSONObject().put("conversation", conversations.get(createConversation(title, "group")).json));
        }
        if (path.equals("/api/messenger/settings/access-window")) {
            if (method.equals("PATCH")) {
                JSONObject body = new JSONObject(text);
                int days = body.getInt("defaultAccessDays");
                if (days < 1 || days > maximumAccessDays) return error(422, "access_days_invalid");
                defaultAccessDays = days;
            }
            return json(200, new JSONObject().put("defaultAccessDays", defaultAccessDays).put("maximumAccessDays", maximumAccessDays));
        }
        if (path.equals("/api/messenger/callback-invitations") && method.equals("POST")) {
            int expiresIn = new JSONObject(text).getInt("expiresIn");
            String code = String.format("%06d", random.nextInt(1_000_000));
            return json(201, new JSONObject().put("invitation", new JSONObject().put("conversationCode", code)
                    .put("joinUrl", baseUrl() + "/join?code=" + code).put("expiresIn", expiresIn)
                    .put("requiresCustomerConsent", true).put("retentionDays", 90).put("requiresSmsOtp", false)));
        }
        Matcher matcher = CONVERSATION.matcher(path);
        Conv conv = matcher.matches() ? conversations.get(matcher.group(1)) : null;
        if (conv == null) return error(404, "not_found");
        return conversation(method, conv, matcher.group(2) == null ? "" : matcher.group(2), url, text, request);
    }

    MockResponse conversation(String method, Conv conv, String sub, HttpUrl url, String text, RecordedRequest request) throws JSONException {
        String cid = conv.json.getString("id");
        JSONObject body = new JSONObject(text);
        if (sub.isEmpty() && method.equals("PATCH")) {
            if (body.has("title")) conv.json.put("title", body.getString("title")).put("needsRename", false);
            if (body.has("status")) conv.json.put("status", body.getString("status"));
            broadcast(conv, new JSONObject().put("type", "conversation.updated"));
            return json(200, new JSONObject().put("conversation", conv.json));
        }
        if (sub.equals("/messages") && method.equals("GET")) {
            long after = Long.parseLong(url.queryParameter("afterSequence"));
            JSONArray page = new JSONArray();
            long next = after;
            int remaining = 0;
            for (JSONObject message : conv.messages) {
                if (message.getLong("sequence") <= after) continue;
                if (page.length() < 50) {
                    page.put(message);
                    next = message.getLong("sequence");
                } else {
                    remaining++;
                }
            }
            return json(200, new JSONObject().put("messages", page).put("nextAfterSequence", next).put("hasMore", remaining > 0));
        }
        if (sub.equals("/messages") && method.equals("POST")) {
            if (!"open".equals(conv.json.getString("status"))) return error(409, "conversation_closed");
            JSONArray attachments = new JSONArray();
            JSONArray ids = body.optJSONArray("attachmentUploadIds");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                JSONObject upload = uploads.get(ids.getString(i));
                if (upload == null || !"ready".equals(upload.getString("status"))) return error(409, "upload_not_ready");
                attachments.put(new JSONObject().put("id", upload.getString("id")).put("kind", upload.getString("kind"))
                        .put("contentType", upload.getString("contentType")).put("size", upload.getLong("size")).put("version", 1));
            }
            String message = body.optString("text", "");
            if (message.isEmpty() && attachments.length() == 0) return error(400, "message_empty");
            return json(201, new JSONObject().put("message", postMessage(cid, "seller", message, attachments)));
        }
        if (sub.equals("/read") && method.equals("POST")) {
            conv.json.put("unreadCount", 0);
            return json(200, new JSONObject());
        }
        if (sub.equals("/realtime-tickets") && method.equals("POST")) {
            String ticket = randomId();
            tickets.put(ticket, cid);
            return json(201, new JSONObject().put("endpoint", "/realtime").put("subprotocol", "messenger-v1")
                    .put("ticketProtocol", "ticket." + ticket));
        }
        if (sub.equals("/access-window") && method.equals("PATCH")) {
            int days = body.getInt("accessDurationDays");
            if (days < 1 || days > maximumAccessDays) return error(422, "access_days_invalid");
            conv.json.put("accessDays", days);
            broadcast(conv, new JSONObject().put("type", "conversation.access_window_changed"));
            return json(200, new JSONObject().put("conversation", conv.json));
        }
        if (sub.equals("/access-window/extensions") && method.equals("POST")) {
            int days = Math.min(conv.json.getInt("accessDays") + body.getInt("extensionDays"), maximumAccessDays);
            conv.json.put("accessDays", days);
            return json(200, new JSONObject().put("conversation", conv.json));
        }
        if (sub.equals("/participants") && method.equals("GET")) {
            return json(200, new JSONObject().put("participants", new JSONArray(conv.participants.values())));
        }
        if (sub.equals("/participants") && method.equals("POST")) {
            if (conv.participants.size() + 1 >= conv.json.getInt("participantLimit")) return error(409, "participant_limit_reached");
            String phone = body.getString("customerPhone").replaceAll("[^0-9]", "");
            JSONObject participant = new JSONObject().put("id", "p" + nextId++).put("displayName", body.getString("displayName"))
                    .put("phone", phone).put("state", "invited").put("inviteStatus", "pending")
                    .put("expiresAt", Instant.now().plusSeconds(3 * 86400L).toString()).put("historyAccess", body.getString("historyAccess"));
            conv.participants.put(participant.getString("id"), participant);
            participantsChanged(conv);
            return json(201, new JSONObject().put("participant", participant)
                    .put("invitation", new JSONObject().put("conversationCode", String.format("%06d", random.nextInt(1_000_000)))));
        }
        if (sub.startsWith("/participants/") && method.equals("DELETE")) {
            if (conv.participants.remove(sub.substring(14)) == null) return error(404, "not_found");
            participantsChanged(conv);
            return json(200, new JSONObject());
        }
        if (sub.equals("/sms-recipient-resolution") && method.equals("POST")) {
            JSONObject participant = conv.participants.get(body.getString("membershipId"));
            if (participant == null || findMessage(conv, body.getString("messageId")) == null) return error(404, "not_found");
            String phone = participant.getString("phone");
            return json(200, new JSONObject().put("recipient", new JSONObject().put("membershipId", participant.getString("id"))
                    .put("phone", phone).put("displayName", participant.getString("displayName"))
                    .put("phoneMasked", phone.substring(0, 3) + "-****-" + phone.substring(phone.length() - 4))));
        }
        if (sub.equals("/media/uploads") && method.equals("POST")) {
            if (failUploadCreates > 0) {
                failUploadCreates--;
                return error(503, "unavailable");
            }
            String id = java.util.UUID.randomUUID().toString();
            JSONObject upload = new JSONObject().put("id", id).put("status", "pending").put("contentType", body.getString("contentType"))
                    .put("size", body.getLong("size")).put("kind", body.getString("kind")).put("conversationId", cid);
            uploads.put(id, upload);
            return json(201, new JSONObject().put("upload", upload));
        }
        if (sub.startsWith("/media/uploads/")) {
            String[] parts = sub.substring(15).split("/");
            JSONObject upload = uploads.get(parts[0]);
            if (upload == null || !cid.equals(upload.getString("conversationId"))) return error(404, "not_found");
            if (parts.length == 2 && parts[1].equals("content") && method.equals("PUT")) {
                byte[] content = request.getBody().readByteArray();
                if (content.length != upload.getLong("size") || !"pending".equals(upload.getString("status"))) {
                    return error(409, "upload_content_invalid");
                }
                contents.put(parts[0], content);
                upload.put("status", "ready");
            } else if (method.equals("DELETE")) {
                upload.put("status", "cancelled");
            }
            return json(200, new JSONObject().put("upload", upload));
        }
        Matcher attachment = Pattern.compile("^/messages/([^/]+)/attachments/([^/]+)$").matcher(sub);
        if (attachment.matches() && method.equals("GET")) return attachment(conv, attachment.group(1), attachment.group(2), request);
        return error(404, "not_found");
    }

    static JSONObject findMessage(Conv conv, String id) throws JSONException {
        for (JSONObject message : conv.messages) if (message.getString("id").equals(id)) return message;
        return null;
    }

    void participantsChanged(Conv conv) throws JSONException {
        conv.json.put("participantCount", conv.participants.size() + 1);
        broadcast(conv, new JSONObject().put("type", "conversation.participants_changed").put("participantCount", conv.participants.size() + 1));
    }

    // Serves the stored bytes, whole or for one "bytes=a-b" range, with the headers the app checks.
    MockResponse attachment(Conv conv, String messageId, String attachmentId, RecordedRequest request) throws JSONException {
        JSONObject message = findMessage(conv, messageId);
        JSONObject upload = uploads.get(attachmentId);
        byte[] content = contents.get(attachmentId);
        boolean attached = false;
        JSONArray attachments = message == null ? new JSONArray() : message.getJSONArray("attachments");
        for (int i = 0; i < attachments.length(); i++) attached |= attachments.getJSONObject(i).getString("id").equals(attachmentId);
        if (!attached || upload == null || content == null) return error(404, "not_found");
        MockResponse response = new MockResponse().setHeader("Content-Type", upload.getString("contentType"))
                .setHeader("Cache-Control", "no-store").setHeader("Accept-Ranges", "bytes")
                .setHeader("Content-Disposition", "inline; filename=\"" + URLEncoder.encode(attachmentId, StandardCharsets.UTF_8) + "\"");
        String range = request.getHeader("Range");
        Matcher matcher = Pattern.compile("^bytes=(\\d+)-(\\d*)$").matcher(range == null ? "" : range);
        if (!matcher.matches()) return response.setResponseCode(200).setBody(new Buffer().write(content));
        int start = Integer.parseInt(matcher.group(1));
        int end = matcher.group(2).isEmpty() ? content.length - 1 : Math.min(Integer.parseInt(matcher.group(2)), content.length - 1);
        if (start > end) return new MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */" + content.length);
        return response.setResponseCode(206).setHeader("Content-Range", "bytes " + start + "-" + end + "/" + content.length)
                .setBody(new Buffer().write(content, start, end - start + 1));
    }

    MockResponse authorize(HttpUrl url) throws JSONException {
        String code = randomId();
        codes.put(code, new String[] {url.queryParameter("code_challenge"), url.queryParameter("state")});
        HttpUrl redirect = HttpUrl.parse("http://redirect/").newBuilder().addQueryParameter("code", code)
                .addQueryParameter("state", url.queryParameter("state")).build();
        return new MockResponse().setResponseCode(302).setHeader("Location", url.queryParameter("redirect_uri") + "?" + redirect.encodedQuery());
    }

    // PKCE: the code is single-use and the verifier must hash to the challenge given at authorize.
    MockResponse exchange(JSONObject body) throws JSONException {
        String[] pending = codes.remove(body.getString("code"));
        String challenge;
        try {
            challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(body.getString("codeVerifier").getBytes(StandardCharsets.US_ASCII)));
        } catch (java.security.NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
        if (pending == null || !pending[0].equals(challenge) || !pending[1].equals(body.getString("state"))) return error(400, "invalid_grant");
        String token = issueToken();
        return json(200, new JSONObject().put("accessToken", token).put("expiresAt", Instant.ofEpochMilli(tokens.get(token)).toString()));
    }

    // The ticket arrives as the second subprotocol; it is single-use and scoped to one conversation.
    MockResponse upgrade(RecordedRequest request) throws JSONException {
        String protocols = request.getHeader("Sec-WebSocket-Protocol");
        String[] parts = protocols == null ? new String[0] : protocols.split(",\\s*");
        String cid = parts.length == 2 && parts[0].equals("messenger-v1") && parts[1].startsWith("ticket.") ? tickets.remove(parts[1].substring(7)) : null;
        Conv conv = cid == null ? null : conversations.get(cid);
        if (conv == null) return error(401, "ticket_invalid");
        return new MockResponse().setHeader("Sec-WebSocket-Protocol", "messenger-v1").withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                conv.sockets.add(webSocket);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                lastClientEvent = text;
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                lastCloseCode = code;
                conv.sockets.remove(webSocket);
                webSocket.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable error, Response response) {
                conv.sockets.remove(webSocket);
            }
        });
    }
}
