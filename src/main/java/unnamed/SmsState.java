/*
 * Multipurpose holder whose kind byte decides what primary, secondary and tertiary hold and which
 * methods apply. Kind 10 is stored SMS data (message list, alias map, read-time map) with JSON
 * load and save. Kind 0 runs startup initializers named in a metadata Bundle against the
 * application Context, kind 2 buffers a socket's source and sink, kind 3 wraps an Exchange's sink
 * and response source, and kind 7 wraps a regex Matcher. Other instances serve as HTTP callbacks,
 * result launchers or dialog helpers. Only sink, source and cancel switch on kind; the other
 * instance methods cast the fields directly, so a state built for another purpose fails with
 * ClassCastException.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Trace;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;

import kr.co.welbevik.callbackspike.MainActivity;
import kr.co.welbevik.callbackspike.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Shared holder; what primary, secondary and tertiary hold depends on kind.
public final class SmsState implements StreamSocket, ApiCallback {
    public static volatile SmsState instance;
    public static final Object LOCK = new Object();
    public byte kind;
    public Object primary;
    /**
     * Final, so every constructor sets it; primary and tertiary may change later, as the
     * MainActivity constructor does with tertiary.
     */
    public final Object secondary;
    public Object tertiary;

    /**
     * Kind 10 gets a message list and two insertion-ordered maps for aliases and read times; every
     * other kind gets a list and a CopyOnWriteArrayList and leaves tertiary null.
     */
    public SmsState(byte kind) {
        this.kind = kind;
        switch (kind) {
            case 10:
                primary = new ArrayList<>();
                secondary = new LinkedHashMap<>();
                tertiary = new LinkedHashMap<>();
                return;
            default:
                primary = new ArrayList<>();
                secondary = new CopyOnWriteArrayList<>();
                return;
        }
    }

    /**
     * Builds a kind-10 state. A missing messages, aliases or readAt section leaves that collection
     * empty, and entries that are not objects or fail the checks below are dropped without error.
     */
    public static SmsState fromJson(JSONObject object) {
        SmsState state = new SmsState((byte) 10);
        JSONArray array = object.optJSONArray("messages");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                SmsMessage message = null;
                if (item != null) {
                    String id = item.optString("id", "");
                    String phone = item.optString("phone", "");
                    String direction = item.optString("direction", "");
                    String body = item.optString("body", "");
                    long created = item.optLong("created", 0L);
                    // A message is kept only with a non-empty id, phone and body, a positive
                    // created time and a direction of incoming or outgoing; an entry with created
                    // 0 is skipped.
                    if (!id.isEmpty() && !phone.isEmpty() && !body.isEmpty() && created > 0L
                            && ("incoming".equals(direction) || "outgoing".equals(direction))) {
                        String messageKind;
                        String origin;
                        // An unknown kind such as "RCS" falls back to "SMS", and an origin that is
                        // not 1 to 40 lowercase letters or underscores falls back to "somssi"; the
                        // status string goes through MessageStatus.parse.
                        message = new SmsMessage(id, phone, direction, body,
                                !"SMS".equals(messageKind = item.optString("kind")) && !"LMS".equals(messageKind) && !"MMS".equals(messageKind)
                                ? "SMS" : messageKind, MessageStatus.parse(item.optString("status")),
                                origin = (origin = item.optString("origin")) == null || !origin.matches("^[a-z_]{1,40}$")
                                ? "somssi" : origin, created);
                    }
                }
                if (message != null) {
                    ((ArrayList) state.primary).add(message);
                }
            }
        }
        // Keys are stored in the order JSONObject.keys yields them; alias values become strings
        // defaulting to "", and read times become longs defaulting to 0.
        JSONObject aliases = object.optJSONObject("aliases");
        if (aliases != null) {
            Iterator<String> iterator = aliases.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                ((LinkedHashMap) state.secondary).put(key, aliases.optString(key, ""));
            }
        }
        JSONObject readAt = object.optJSONObject("readAt");
        if (readAt != null) {
            Iterator<String> iterator = readAt.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                ((LinkedHashMap) state.tertiary).put(key, readAt.optLong(key, 0L));
            }
        }
        return state;
    }

    /**
     * Kind 2 returns the buffered sink made by the socket constructor. Every other kind assumes
     * primary holds the FixedLengthSink from the Exchange constructor.
     */
    @Override
    public RawSink sink() {
        switch (kind) {
            case 2:
                return (BufferedSinkImpl) tertiary;
            default:
                return (FixedLengthSink) primary;
        }
    }

    @Override
    public RawSource source() {
        switch (kind) {
            case 2:
                return (BufferedSourceImpl) secondary;
            default:
                return (ResponseBodySource) secondary;
        }
    }

    /**
     * Needs the Context constructor (kind 0). Null metadata does nothing. Only keys whose value
     * equals the androidx_startup string are checked, and only classes assignable to
     * Initializer are kept. A key naming no class throws StartupException.
     */
    public void discoverAndInitialize(Bundle metadata) {
        // The discovered set lives in secondary, so classes found by earlier calls are visited
        // again on later calls, but doInitialize skips any already in primary.
        HashSet discovered = (HashSet) this.secondary;
        String startup = ((Context) this.tertiary).getString(R.string.androidx_startup);
        if (metadata != null) {
            try {
                HashSet initializing = new HashSet<>();
                for (String key : metadata.keySet()) {
                    if (startup.equals(metadata.getString(key, null))) {
                        Class<Initializer> initializerClass = Initializer.class;
                        Class component = Class.forName(key);
                        if (initializerClass.isAssignableFrom(component)) {
                            discovered.add(component);
                        }
                    }
                }
                for (Class component : (HashSet<Class>) discovered) {
                    doInitialize(component, initializing);
                }
            } catch (ClassNotFoundException e) {
                throw new StartupException(e);
            }
        }
    }

    @Override
    public void cancel() {
        switch (kind) {
            case 2:
                ((StreamSocket) primary).cancel();
                return;
            default:
                ((Exchange) tertiary).codec.cancel();
                return;
        }
    }

    // Creates the initializer and, first, its dependencies; a class met again while initializing means a cycle.
    public void doInitialize(Class component, HashSet initializing) {
        // Maps each initializer class to what its create returned; a class already in the map is
        // not created again.
        HashMap initialized = (HashMap) this.primary;
        boolean tracing = Tracing.isEnabled();
        try {
            if (tracing) {
                Tracing.beginSection(component.getSimpleName());
            }
            // Example: A depends on B and B on A. A enters initializing, B enters while A is being
            // created, and B's dependency A is found here; this IllegalStateException then passes
            // through the catch blocks of B and A and comes out as StartupException.
            if (initializing.contains(component)) {
                String message = "Cannot initialize " + component.getName() + ". Cycle detected.";
                throw new IllegalStateException(message);
            }
            if (!initialized.containsKey(component)) {
                initializing.add(component);
                try {
                    Initializer initializer = (Initializer) component.getDeclaredConstructor(null).newInstance(null);
                    List dependencies = initializer.dependencies();
                    if (!dependencies.isEmpty()) {
                        for (Class dependency : (List<Class>) dependencies) {
                            if (!initialized.containsKey(dependency)) {
                                doInitialize(dependency, initializing);
                            }
                        }
                    }
                    // Every dependency is created before this call, and the class leaves
                    // initializing only when create succeeds.
                    Object result = initializer.create((Context) this.tertiary);
                    initializing.remove(component);
                    initialized.put(component, result);
                } catch (Throwable e) {
                    throw new StartupException(e);
                }
            } else {
                initialized.get(component);
            }
        } finally {
            Trace.endSection();
        }
    }

    @Override
    public void onFailure(HttpResponse error) {
        // Posts to the ChatManager's main Handler so the error is handled on that Handler's
        // thread, together with the target state held in secondary.
        Handler mainHandler = ((ChatManager) tertiary).mainHandler;
        SmsState target = (SmsState) this.secondary;
        mainHandler.post(new UiRunnable(target, error, (byte) 7));
    }

    @Override
    public void onSuccess(JSONObject object) {
        Handler mainHandler = ((ChatManager) tertiary).mainHandler;
        Participant contact = (Participant) this.primary;
        SmsState target = (SmsState) this.secondary;
        mainHandler.post(new ResponseHandlerTask(object, contact, target, (byte) 3));
    }

    public void launch(MessageStatus input) {
        // primary is the ResultRegistry, secondary the registration key and tertiary the contract;
        // the key must already have a request code.
        ResultRegistry registry = (ResultRegistry) this.primary;
        LinkedHashMap requestCodes = registry.requestCodes;
        ArrayList launchedKeys = registry.launchedKeys;
        String key = (String) this.secondary;
        Object requestCode = requestCodes.get(key);
        ResultContract contract = (ResultContract) this.tertiary;
        if (requestCode == null) {
            String message = "Attempting to launch an unregistered ActivityResultLauncher with contract " + contract + " and input "
                    + input + ". You must ensure the ActivityResultLauncher is registered before calling launch().";
            throw new IllegalStateException(message.toString());
        }
        int intValue = ((Number) requestCode).intValue();
        // The key is recorded as launched before onLaunch and removed if onLaunch throws, so a
        // failed launch leaves no stale entry; the exception is rethrown.
        launchedKeys.add(key);
        try {
            registry.onLaunch(intValue, contract, input);
            return;
        } catch (Exception e1) {
            launchedKeys.remove(key);
            throw e1;
        }
    }

    public void showInviteDialog(Participant contact, String number) {
        // The title names the contact and the message is the number followed by fixed text. The
        // negative button only closes the dialog; the positive one runs DialogClickAction with
        // this state, the EditText in primary, the Conversation in secondary and the number.
        AlertDialog.Builder builder = new AlertDialog.Builder((MainActivity) tertiary)
                .setTitle(contact.displayName + " \ucd08\ub300 \ub300\ud654\ubc88\ud638")
                .setMessage(number.concat("\n\n\uc774 \ubc88\ud638\ub294 \ucd5c\ub300 \uc720\uc9c0\uc2dc\uac04\uc778 3\uc77c \ub3d9\uc548 \ud55c \ubc88\ub9cc \uc0ac\uc6a9\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4. \uace0\uac1d\uc774 \ud544\uc218 \ucfe0\ud0a4\uc640 90\uc77c \uc790\ub3d9\uc0ad\uc81c \uc548\ub0b4\uc5d0 \ub3d9\uc758\ud55c \ub4a4 \uc774 \ub300\ud654\ubc29\uc5d0 \ucc38\uc5ec\ud569\ub2c8\ub2e4."))
                .setNegativeButton("\ub2eb\uae30", null);
        EditText input = (EditText) this.primary;
        Conversation conversation = (Conversation) this.secondary;
        builder.setPositiveButton("\ubb38\uc790 \uc791\uc131", new DialogClickAction(this, input, conversation, number)).show();
    }

    /**
     * Reverses fromJson: each SmsMessage encodes itself in list order and both maps go through
     * JSONObject's Map constructor; a JSONException becomes IllegalStateException.
     */
    public JSONObject toJson() {
        try {
            JSONArray array = new JSONArray();
            ArrayList messages = (ArrayList) this.primary;
            int size = messages.size();
            int i = 0;
            while (i < size) {
                Object message = messages.get(i);
                i++;
                array.put(((SmsMessage) message).toJson());
            }
            return new JSONObject().put("messages", array).put("aliases", new JSONObject((LinkedHashMap) secondary))
                    .put("readAt", new JSONObject((LinkedHashMap) this.tertiary));
        } catch (JSONException e) {
            throw new IllegalStateException("SMS state could not be encoded.", e);
        }
    }

    /**
     * Takes its arguments in a different order from the four-argument constructor: the first goes
     * to tertiary and the second to primary.
     */
    public SmsState(Object third, Object first, Object second, byte kind, boolean flag) {
        this.kind = kind;
        tertiary = third;
        primary = first;
        secondary = second;
    }

    /**
     * Kind 2 keeps the socket in primary so that cancel can reach it, and buffers its raw source
     * and sink.
     */
    public SmsState(StreamSocket socket) {
        kind = 2;
        this.primary = socket;
        RawSource rawSource = socket.source();
        secondary = new BufferedSourceImpl(rawSource);
        RawSink rawSink = socket.sink();
        tertiary = new BufferedSinkImpl(rawSink);
    }

    public SmsState(Object first, Object second, Object third, byte kind) {
        this.kind = kind;
        primary = first;
        secondary = second;
        tertiary = third;
    }

    /**
     * Kind 0 keeps the application Context rather than the one passed, plus the discovered set and
     * the initialized map used by discoverAndInitialize and doInitialize.
     */
    public SmsState(Context context) {
        kind = 0;
        tertiary = context.getApplicationContext();
        secondary = new HashSet<>();
        primary = new HashMap<>();
    }

    /**
     * Kind 4 takes the list pair from the byte constructor, with the activity placed in tertiary.
     */
    public SmsState(MainActivity activity) {
        this((byte) 4);
        tertiary = activity;
    }

    /**
     * Kind 3 wraps the codec socket's sink and source for the exchange; sink and source return
     * these, and cancel reaches the exchange.
     */
    public SmsState(Exchange exchange) {
        kind = 3;
        this.tertiary = exchange;
        RequestCodec codec;
        primary = new FixedLengthSink(exchange, (codec = exchange.codec).socket().sink(), -1L, true);
        this.secondary = new ResponseBodySource(exchange, codec.socket().source(), -1L, true);
    }

    /**
     * Kind 7 keeps the matcher in primary and hands this state to a MatchGroupList.
     */
    public SmsState(Matcher matcher, String input) {
        kind = 7;
        this.primary = matcher;
        secondary = new MatchGroupList(this);
    }
}
