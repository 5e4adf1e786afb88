/*
 * Receives results for ChatManager's upload steps and for the realtime ticket reply, with kind
 * choosing which step it answers. onEvent handles failures: it either retries through
 * retryAfterError or ends the upload with a message mapped from the error code. handleResponse
 * handles success. Kinds 3, 7, 8 and 12 pass the returned upload record to handleUpload. Kind 0
 * restarts the upload, kind 5 delivers the created message, and kind 10 decides between a restart,
 * a cancel followed by a restart, or passing the record on. The default kind opens the realtime
 * WebSocket. The generation captured at creation goes with every call. Kind 5 and the default kind
 * check it here; the other kinds pass it on to ChatManager.
 */
package unnamed;

import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import kr.co.welbevik.callbackspike.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class UploadCallback implements Listener, ResponseCallback {

	/**
	 * The ChatManager generation when this callback was made, used to drop replies that arrive
	 * after the state has moved on.
	 */
	public final int generation;
	public final ChatManager client;
	/**
	 * A PendingUpload for the upload kinds, or the conversation id String for the realtime ticket
	 * kind.
	 */
	public final Object state;
	public final byte kind;

	public UploadCallback(ChatManager client, int generation, Object state, byte kind) {
		this.kind = kind;
		this.client = client;
		this.generation = generation;
		this.state = state;
	}

	@Override
	public void onEvent(HttpResponse response) {
		PendingUpload pending = (PendingUpload) state;
		switch (kind) {
			case 1: {
				// Kind 1 answers a failed cancel of an earlier upload; the upload ends with a
				// fixed message and is not retried.
				String str = "이전 업로드를 정리하지 못했습니다. 잠시 후 다시 시도해 주세요.";
				client.failUpload(generation, pending, str);
				break;
			}
			case 4:
				// The finished request is cleared from the upload before retryAfterError decides
				// what to send next.
				pending.activeRequest = null;
				client.retryAfterError(generation, pending, response);
				break;
			case 6: {
				int generation = this.generation;
				// Retries only after a transport failure (status 0) or a 5xx, and only while
				// attempts is below 2. For example, status 503 with attempts 2, or status 400 with
				// any attempts, ends the upload with the mapped message.
				if ((response.status == 0 || response.status >= 500) && pending.attempts < 2) {
					client.retryAfterError(generation, pending, response);
				} else {
					String str2 = (String) response.error;
					client.failUpload(generation, pending, ChatManager.errorMessage(str2));
				}
				break;
			}
			// Kinds 9 and 11, and every other failure kind not handled above, end the upload with
			// the mapped error message and no retry.
			case 9:
				client.failUpload(generation, pending, ChatManager.errorMessage((String) response.error));
				break;
			case 11: {
				client.failUpload(generation, pending, ChatManager.errorMessage((String) response.error));
				break;
			}
			default:
				client.failUpload(generation, pending, ChatManager.errorMessage((String) response.error));
				break;
		}
	}

	@Override
	public void handleResponse(JSONObject response) throws JSONException {
		switch (kind) {
			case 0: {
				PendingUpload pendingUpload = (PendingUpload) state;
				// Kind 0 follows a successful cancel of an unfinished upload and starts it over.
				client.restartUpload(generation, pendingUpload);
				break;
			}
			case 3: {
				PendingUpload pendingUpload = (PendingUpload) state;
				// Kind 3 also clears the in-flight request before passing the upload record on.
				pendingUpload.activeRequest = null;
				client.handleUpload(generation, pendingUpload, response.getJSONObject("upload"));
				break;
			}
			case 5: {
				PendingUpload pendingUpload = (PendingUpload) state;
				MainActivity activity = client.activity;
				// The message is parsed before the currency check, so a malformed reply throws
				// JSONException even for an upload that is no longer current.
				Message message = ChatManager.parseMessage(response.getJSONObject("message"));
				// State changes only for the upload still current in this generation. It is
				// released, lastSequence only moves forward (old 40 and message 38 leave 40), and
				// the message is delivered.
				if (client.isCurrentUpload(generation, pendingUpload)) {
					client.activeUpload = null;
					client.lastSequence = Math.max(client.lastSequence, message.sequence);
					activity.onMessageReceived(pendingUpload.conversation.id, message);
					String conversationId = pendingUpload.conversation.id;
					ComposerState composer = activity.composer;
					// The composer is cleared only while it still shows the same conversation, so
					// a switch made during the upload keeps its draft.
					if (composer != null && conversationId.equals(composer.conversationId)) {
						activity.clearComposer();
						activity.composeText = "";
						activity.refreshConversationView();
					}
				}
				break;
			}
			case 7: {
				PendingUpload pendingUpload = (PendingUpload) state;
				client.handleUpload(generation, pendingUpload, response.getJSONObject("upload"));
				break;
			}
			case 8: {
				PendingUpload pendingUpload = (PendingUpload) state;
				client.handleUpload(generation, pendingUpload, response.getJSONObject("upload"));
				break;
			}
			case 10: {
				String trimmedStatus;
				PendingUpload pendingUpload = (PendingUpload) state;

				// Kind 10 receives the server's record of an existing upload and acts on its
				// status.
				JSONObject jSONObject = response.getJSONObject("upload");
				String string2 = jSONObject.getString("status");
				// Terminal statuses fall through to a restart. The status "uploading" is
				// cancelled first, and any other status is handled as is.
				if (string2 != null) {
					// The status is trimmed and lowercased first, so " Failed " counts as failed.
					trimmedStatus = string2.trim().toLowerCase(Locale.ROOT);
					switch (trimmedStatus) {
						case "expired":
						case "failed":
						case "rejected":
						case "cancelled":
							// A terminal status leaves the switch and reaches restartUpload below.
							break;
						default:
							if ("uploading".equals(trimmedStatus)) {
								// An unfinished upload is cancelled first, then started again.
								ApiClient apiClient = client.api;
								String str3 = pendingUpload.conversation.id;
								String str2 = pendingUpload.uploadId;
								// A successful cancel (kind 0) restarts the upload, and a failed
								// cancel (kind 1) ends it; both keep this generation.
								UploadCallback onCancelled = new UploadCallback(client, this.generation, pendingUpload, (byte) 0);
								UploadCallback onCancelFailed = new UploadCallback(client, this.generation, pendingUpload, (byte) 1);
								UploadStepCallback cancelResult = new UploadStepCallback(client, this.generation, onCancelled, onCancelFailed);
								apiClient.deleteMediaUpload(str3, str2, cancelResult);
								return;
							}
							// Any other status passes the record to handleUpload unchanged.
							client.handleUpload(generation, pendingUpload, jSONObject);
							return;
					}
				}
				client.restartUpload(generation, pendingUpload);
				break;
			}
			case 12: {
				PendingUpload pendingUpload = (PendingUpload) state;
				client.handleUpload(generation, pendingUpload, response.getJSONObject("upload"));
				break;
			}
			default: {
				String id = (String)state;
				ChatManager api = client;
				int generation = this.generation;
				// The ticket reply is ignored when the generation changed, realtime was turned
				// off, the conversation changed, or a socket is already stored.
				if (generation != api.generation) {
					return;
				}

				if (!api.realtimeActive) {
					return;
				}

				if (!id.equals(api.conversationId)) {
					return;
				}

				if (api.webSocket != null) {
					return;
				}

				// Open the realtime WebSocket, passing the issued ticket as a subprotocol.
				ApiClient http = api.api;
				ResponseContext listener = new ResponseContext(api, generation, id, (byte) 0);
				String baseUrl = http.baseUrl;
				String endpoint = response.getString("endpoint");
				String subprotocol = response.getString("subprotocol");
				String ticketProtocol = response.getString("ticketProtocol");
				// The ticket protocol must be "ticket." followed by 43 to 172 characters from A-Z,
				// a-z, 0-9, "_" and "-". A different shape, endpoint or subprotocol throws
				// JSONException to the caller, and no socket is built.
				if (!"/realtime".equals(endpoint) || !"messenger-v1".equals(subprotocol)
						|| !ticketProtocol.matches("^ticket\\.[A-Za-z0-9_-]{43,172}$")) {
					throw new JSONException("invalid_realtime_ticket");
				}
				// A missing access token also throws before any socket is built.
				if (http.session.getAccessToken() == null) {
					throw new JSONException("app_session_missing");
				}
				String socketBase = baseUrl.startsWith("https://") ? "wss://".concat(baseUrl.substring(8))
						: "ws://".concat(baseUrl.substring(7));
				Request.Builder requestBuilder = new Request.Builder();
				requestBuilder.url(new StringBuilder(socketBase).append(endpoint).toString());
				requestBuilder.addHeader("Origin", baseUrl);
				// Both subprotocols go in one header, with the ticket as the second value.
				requestBuilder.addHeader("Sec-WebSocket-Protocol", subprotocol + ", " + ticketProtocol);
				Request request = new Request(requestBuilder);
				OkHttpClient okHttpClient = http.httpClient;
				short sizeLimit = okHttpClient.minWebSocketMessageToCompress;
				SocketListenerAdapter socketListener = new SocketListenerAdapter(listener);
				int pingInterval;
				char timeoutSetting;
				RealWebSocket webSocket = new RealWebSocket(okHttpClient.taskRunner, request, socketListener, new Random(),
						pingInterval = okHttpClient.pingIntervalMillis, sizeLimit, timeoutSetting = okHttpClient.webSocketCloseTimeout);
				// A caller-set extensions header fails the socket at once with this
				// ProtocolException. In the normal path the header is added only to the upgrade
				// request built below.
				if (request.headers.get("Sec-WebSocket-Extensions") != null) {
					WebSocketConnection.failWebSocket(webSocket,
							new ProtocolException("Request header not permitted: 'Sec-WebSocket-Extensions'"), 6);
				} else {
					// A new client is built by copying the shared client's settings field by
					// field, reusing the ping interval, close timeout and compression size read
					// above, so the socket can get its own protocol list and event listener.
					OkHttpClient.Builder builder = new OkHttpClient.Builder();
					builder.client = okHttpClient.client;
					builder.b = okHttpClient.D;
					CollectionHelpers.addAll(builder.c, okHttpClient.b);
					CollectionHelpers.addAll(builder.d, okHttpClient.c);
					builder.eventListener = okHttpClient.eventListener;
					builder.f = okHttpClient.e;
					builder.g = okHttpClient.f;
					builder.h = okHttpClient.g;
					builder.i = okHttpClient.h;
					builder.j = okHttpClient.i;
					builder.k = okHttpClient.j;
					builder.l = okHttpClient.k;
					builder.m = okHttpClient.l;
					builder.n = okHttpClient.m;
					builder.o = okHttpClient.n;
					builder.p = okHttpClient.o;
					builder.q = okHttpClient.p;
					builder.r = okHttpClient.q;
					builder.protocols = okHttpClient.protocols;
					builder.t = okHttpClient.s;
					builder.u_2 = okHttpClient.t;
					builder.v = okHttpClient.u;
					builder.w = okHttpClient.v;
					builder.x = okHttpClient.w;
					builder.y = okHttpClient.x;
					builder.pingIntervalMillis = pingInterval;
					builder.webSocketCloseTimeout = timeoutSetting;
					builder.minWebSocketMessageToCompress = sizeLimit;
					builder.C = okHttpClient.B;
					builder.taskRunner = okHttpClient.taskRunner;
					// The event listener copied above is replaced here, so the socket call reports
					// to a new EventListener.
					builder.eventListener = new EventListener();
					List protocols = RealWebSocket.ONLY_HTTP1;
					ArrayList list = new ArrayList<>(protocols);
					Protocol priorKnowledge = Protocol.H2_PRIOR_KNOWLEDGE;
					// These checks apply the client's protocol rules to ONLY_HTTP1. Each failure
					// reports through Assert.requireFailed and returns before the socket is stored
					// in api.webSocket.
					if (!list.contains(priorKnowledge) && !list.contains(Protocol.HTTP_1_1)) {
						Assert.requireFailed("protocols must contain h2_prior_knowledge or http/1.1: ", list);
						return;
					}
					if (list.contains(priorKnowledge) && list.size() > 1) {
						Assert.requireFailed("protocols containing h2_prior_knowledge cannot use other protocols: ", list);
						return;
					}
					if (list.contains(Protocol.HTTP_1_0)) {
						Assert.requireFailed("protocols must not contain http/1.0: ", list);
						return;
					}
					if (list.contains(null)) {
						Assert.requireFailed("protocols must not contain null");
						return;
					}
					list.remove(Protocol.SPDY_3);
					// builder.C is reset to null when the final protocol list differs from the
					// copied one.
					if (!list.equals(builder.protocols)) {
						builder.C = null;
					}
					List unmodifiable = Collections.unmodifiableList(list);
					builder.protocols = unmodifiable;
					OkHttpClient socketClient = new OkHttpClient(builder);
					// The upgrade request keeps the original URL and headers and adds the
					// handshake headers, using the socket's own key and version 13 from the
					// WebSocket standard.
					Request.Builder upgradeBuilder = request.newBuilder();
					upgradeBuilder.addHeader("Upgrade", "websocket");
					upgradeBuilder.addHeader("Connection", "Upgrade");
					upgradeBuilder.addHeader("Sec-WebSocket-Key", webSocket.key);
					upgradeBuilder.addHeader("Sec-WebSocket-Version", "13");
					upgradeBuilder.addHeader("Sec-WebSocket-Extensions", "permessage-deflate");
					// The call is stored on the socket before it is queued, and
					// SmsConversationStore kind 12 receives the handshake response.
					Request upgradeRequest = new Request(upgradeBuilder);
					(webSocket.call = new RealCall(socketClient, upgradeRequest, true))
							.enqueue(new SmsConversationStore(webSocket, upgradeRequest, (byte) 12));
				}
				// The socket is stored even when it failed at once, so a later ticket reply for
				// this conversation returns early.
				api.webSocket = webSocket;
			}
		}
	}

	/**
	 * Sets the same fields as the first constructor, with the arguments in a different order.
	 */
	public UploadCallback(ChatManager client, PendingUpload state, int generation, byte kind) {
		this.kind = kind;
		this.client = client;
		this.state = state;
		this.generation = generation;
	}
}
