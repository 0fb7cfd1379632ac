/*
 * Keeps one process-wide Cast helper that stores the receiver application id, message namespace,
 * receiver version and controller activity class chosen at initialization, and bridges the app to
 * the Google Cast framework. The first initialize call wins, and getInstance initializes with
 * defaults if nothing was set up. updateContext must run before sendMessage, sendMetadata,
 * disconnect or showDialog, because it obtains the shared CastContext, registers the session and
 * state listeners and creates the route manager. Incoming messages on the namespace reach one
 * dispatcher that forwards them to every callback added through addMessageReceivedCallback.
 */
package com.bitmovin.player.cast;

import android.content.Context;

import com.bitmovin.player.cast.data.MetadataMessage;
import com.bitmovin.player.cast.listener.CastSessionListener;
import com.bitmovin.player.json.JsonConverter;
import com.bitmovin.player.util.cast.CastSessionValidator;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BitmovinCastManager {
    private static BitmovinCastManager instance;
    private String applicationId;
    private String messageNamespace;
    private List<Cast.MessageReceivedCallback> messageReceivedCallbacks;
    private CastContext castContext;
    private CastRouteManager castRouteManager;
    private Class castControllerActivityClass;
    private GoogleCastReceiverVersion googleCastReceiverVersion;
    /**
     * Starts as no devices available, so isCastAvailable, isConnected and isConnecting report
     * false until updateContext reads the real state; castStateListener then overwrites it on
     * every change.
     */
    private int castState = CastState.NO_DEVICES_AVAILABLE;

    /**
     * Fans each message out to all registered callbacks; the copy-on-write list lets callbacks be
     * added or removed while dispatch iterates, without a ConcurrentModificationException.
     */
    private Cast.MessageReceivedCallback messageDispatcher = (castDevice, namespace, message) -> {
        for (Cast.MessageReceivedCallback callback : messageReceivedCallbacks) {
            callback.onMessageReceived(castDevice, namespace, message);
        }
    };
    private CastStateListener castStateListener = newState -> castState = newState;
    /**
     * When a new session starts, the dispatcher is bound to it under the stored namespace, so
     * callbacks keep receiving messages across sessions.
     */
    private CastSessionListener sessionListener = new CastSessionListener() {
        @Override
        public void onSessionStarted(CastSession castSession, String sessionId) {
            setMessageCallbacks(castSession);
        }
    };

    /**
     * Private: instances come only from initialize, which fills in defaults for a missing
     * application id first.
     */
    private BitmovinCastManager(String applicationId, String messageNamespace, GoogleCastReceiverVersion version, Class castControllerActivityClass) {
        this.applicationId = applicationId;
        this.messageNamespace = messageNamespace;
        this.castControllerActivityClass = castControllerActivityClass;
        this.googleCastReceiverVersion = version;
        this.messageReceivedCallbacks = new CopyOnWriteArrayList<>();
    }

    /**
     * Falls back to initialize(), meaning V2 defaults with ExpandedControllerActivity, if no
     * initialize call came first.
     */
    public static BitmovinCastManager getInstance() {
        if (instance == null) {
            initialize();
        }

        return instance;
    }

    public static void initialize() {
        initialize(ExpandedControllerActivity.class);
    }

    public static void initialize(GoogleCastReceiverVersion version) {
        initialize(null, version, null);
    }

    public static void initialize(Class castControllerActivityClass) {
        initialize(null, GoogleCastReceiverVersion.V2, null, castControllerActivityClass);
    }

    @Deprecated
    public static void initialize(String applicationId, String messageNamespace) {
        initialize(applicationId, GoogleCastReceiverVersion.V2, messageNamespace);
    }

    public static void initialize(String applicationId, GoogleCastReceiverVersion version, String messageNamespace) {
        initialize(applicationId, version, messageNamespace, ExpandedControllerActivity.class);
    }

    @Deprecated
    public static synchronized void initialize(String applicationId, String messageNamespace, Class castControllerActivityClass) {
        initialize(applicationId, GoogleCastReceiverVersion.V2, messageNamespace, castControllerActivityClass);
    }

    /**
     * Synchronized and idempotent: once an instance exists, later calls return at once, so any
     * settings they pass are ignored.
     */
    public static synchronized void initialize(String applicationId, GoogleCastReceiverVersion version, String messageNamespace, Class castControllerActivityClass) {
        if (isInitialized()) {
            return;
        }

        // without an application id, fall back to the default receiver of the requested version
        if (applicationId == null) {
            // Example: initialize(null, V3, null, cls) gets the V3 default id and namespace, while
            // any other version is replaced by V2 with its own defaults. A caller-supplied id
            // keeps its version and namespace unchanged, even a null namespace.
            switch (version) {
                case V3:
                    applicationId = "YOUR_V3_RECEIVER_APP_ID";
                    messageNamespace = "urn:x-cast:com.bitmovin.player.caf";
                    break;
                default:
                    applicationId = "YOUR_V2_RECEIVER_APP_ID";
                    version = GoogleCastReceiverVersion.V2;
                    messageNamespace = "urn:x-cast:com.bitmovin.player.cast2";
                    break;
            }
        }

        instance = new BitmovinCastManager(applicationId, messageNamespace, version, castControllerActivityClass);
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public void addMessageReceivedCallback(Cast.MessageReceivedCallback callback) {
        messageReceivedCallbacks.add(callback);
    }

    /**
     * Ends the current session, with true asking the receiver to stop casting as well; needs
     * castContext from updateContext.
     */
    public void disconnect() {
        castContext.getSessionManager().endCurrentSession(true);
    }

    public String getApplicationId() {
        return applicationId;
    }

    public Class getCastControllerActivityClass() {
        return castControllerActivityClass;
    }

    public GoogleCastReceiverVersion getGoogleCastReceiverVersion() {
        return googleCastReceiverVersion;
    }

    public String getMessageNamespace() {
        return messageNamespace;
    }

    public boolean isCastAvailable() {
        return castState != CastState.NO_DEVICES_AVAILABLE;
    }

    public boolean isConnected() {
        return castState == CastState.CONNECTED;
    }

    public boolean isConnecting() {
        return castState == CastState.CONNECTING;
    }

    public void removeMessageReceivedCallback(Cast.MessageReceivedCallback callback) {
        messageReceivedCallbacks.remove(callback);
    }

    public boolean sendMessage(String message) {
        return sendMessage(message, getMessageNamespace());
    }

    /**
     * The message type depends on the receiver version: V3 gets the string METADATA, while V2 or
     * any other value gets the number 2.
     */
    public boolean sendMetadata(Map<String, ?> metadata) {
        Object messageType;

        switch (this.googleCastReceiverVersion) {
            case V3:
                messageType = "METADATA";
                break;
            case V2:
            default:
                messageType = 2;
        }

        MetadataMessage metadataMessage = new MetadataMessage(messageType, metadata);

        // Sent on the configured namespace, so it returns false when no valid session exists.
        return sendMessage(JsonConverter.getInstance().toJson(metadataMessage));
    }

    public boolean showDialog() {
        return castRouteManager.showDialog();
    }

    /**
     * Can be called again, for example with a new Context: listeners are re-registered without
     * duplicates and the route manager is replaced. If a valid session already exists, the
     * dispatcher is attached to it at once rather than waiting for a new session start.
     */
    public void updateContext(Context context) {
        initCastContext(context);
        castRouteManager = new CastRouteManager(context);
        castRouteManager.setRouteSelector(castContext.getMergedSelector());

        CastSession session = castContext.getSessionManager().getCurrentCastSession();
        if (CastSessionValidator.isValid(session)) {
            setMessageCallbacks(session);
        }
    }

    private void initCastContext(Context context) {
        castContext = CastContext.getSharedInstance(context);
        // Removing before adding keeps each listener registered once when updateContext runs
        // repeatedly.
        castContext.getSessionManager()
                .removeSessionManagerListener(sessionListener, CastSession.class);
        castContext.getSessionManager()
                .addSessionManagerListener(sessionListener, CastSession.class);
        castContext.removeCastStateListener(castStateListener);
        castContext.addCastStateListener(castStateListener);
        // Seeds castState from the current value so it is correct before any change is reported.
        castState = castContext.getCastState();
    }

    /**
     * Any exception while binding is printed and swallowed, which leaves the session without the
     * dispatcher but does not fail the caller.
     */
    private void setMessageCallbacks(CastSession session) {
        try {
            session.setMessageReceivedCallbacks(messageNamespace, messageDispatcher);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null namespace falls back to the configured one, and false is returned if that is null too
     * or no valid session exists. true only means the message was handed to the session, since the
     * result of session.sendMessage is not awaited.
     */
    public boolean sendMessage(String message, String namespace) {
        if (castContext == null) {
            throw new IllegalStateException("updateContext must be called before messages can be send");
        }

        if (message == null) {
            throw new IllegalArgumentException("message might not be null");
        }

        if (namespace == null) {
            namespace = getMessageNamespace();
        }

        if (namespace == null) {
            return false;
        }

        CastSession session = castContext.getSessionManager().getCurrentCastSession();
        if (!CastSessionValidator.isValid(session)) {
            return false;
        }

        session.sendMessage(namespace, message);

        return true;
    }
}
