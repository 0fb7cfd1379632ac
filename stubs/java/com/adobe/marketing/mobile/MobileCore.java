/*
 * Replacement for the Adobe mobile SDK's core (com.adobe.marketing.mobile, v1 API), which no
 * registry serves: it keeps what the app hands it (the registered extensions, whether the core
 * has started, the app id it is configured with, the push identifier) and sends nothing anywhere.
 * Written from the app's calls in FenbeTix.java and CNFirebaseMessagingService.java.
 */
package com.adobe.marketing.mobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MobileCore {

    private static final List<String> extensions = new ArrayList<>();
    private static boolean started;
    private static String appId;
    private static String pushIdentifier;

    private MobileCore() {
    }

    /** Extensions join the core before it starts; once it runs, registering one fails. */
    static synchronized void registerExtension(Class<?> extension) throws InvalidInitException {
        if (started) {
            throw new InvalidInitException(extension.getSimpleName() + " registered after MobileCore.start");
        }
        if (!extensions.contains(extension.getSimpleName())) {
            extensions.add(extension.getSimpleName());
        }
    }

    /** Starts the core with the extensions registered so far, then calls back. */
    public static void start(AdobeCallback callback) {
        synchronized (MobileCore.class) {
            started = true;
        }
        if (callback != null) {
            callback.call(null);
        }
    }

    /**
     * Only stored, where the Adobe SDK downloads the configuration published for this app id.
     */
    public static synchronized void configureWithAppID(String id) {
        appId = id;
    }

    public static synchronized void setPushIdentifier(String identifier) {
        pushIdentifier = identifier;
    }

    public static synchronized List<String> getExtensions() {
        return Collections.unmodifiableList(new ArrayList<>(extensions));
    }

    public static synchronized boolean isStarted() {
        return started;
    }

    public static synchronized String getAppId() {
        return appId;
    }

    public static synchronized String getPushIdentifier() {
        return pushIdentifier;
    }
}
