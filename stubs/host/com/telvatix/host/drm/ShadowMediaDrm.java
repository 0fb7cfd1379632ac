package com.telvatix.host.drm;

import android.media.DeniedByServerException;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.util.Base64;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's DRM module (android.media.MediaDrm), which Robolectric lacks: a
 * software CDM at security level L3 for the ClearKey and Widevine scheme ids. It opens sessions,
 * builds ClearKey key requests ({"kids":[...],"type":"temporary"}, the key ids taken from a PSSH
 * box) and takes licences as JSON Web Key sets ({"keys":[{"kty":"oct","kid":..,"k":..}]}). The keys
 * of open sessions are what ShadowSecureMediaCodec decrypts with; releasing the MediaDrm closes its
 * sessions, as on a device.
 */
@Implements(MediaDrm.class)
public class ShadowMediaDrm {
    private static final UUID CLEARKEY = UUID.fromString("e2719d58-a985-b3c9-781a-b030af78d30e");
    private static final UUID WIDEVINE = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
    /** Open sessions (hex id) with their keys by key id (hex). */
    static final Map<String, Map<String, byte[]>> SESSIONS = new ConcurrentHashMap<>();
    /** Licences taken so far. */
    public static final AtomicInteger LICENCES = new AtomicInteger();
    private static final AtomicInteger ids = new AtomicInteger();
    private final Map<String, Boolean> mine = new ConcurrentHashMap<>();

    public static int openSessions() { return SESSIONS.size(); }

    /**
     * Searches every open session of any MediaDrm, so a decoder finds a key whichever session took
     * the licence; on a device, a key serves only its own session's crypto.
     */
    static byte[] key(byte[] keyId) {
        for (Map<String, byte[]> keys : SESSIONS.values()) {
            byte[] key = keys.get(hex(keyId));
            if (key != null) return key;
        }
        return null;
    }

    @Implementation
    protected void native_setup(Object mediaDrm, byte[] uuid, String packageName) throws UnsupportedSchemeException {
        ByteBuffer bytes = ByteBuffer.wrap(uuid);
        UUID scheme = new UUID(bytes.getLong(), bytes.getLong());
        if (!scheme.equals(CLEARKEY) && !scheme.equals(WIDEVINE)) throw new UnsupportedSchemeException("no CDM for " + scheme);
    }

    @Implementation
    protected byte[] openSessionNative(int level) {
        byte[] id = ByteBuffer.allocate(8).putLong(ids.incrementAndGet()).array();
        SESSIONS.put(hex(id), new ConcurrentHashMap<>());
        mine.put(hex(id), true);
        return id;
    }

    @Implementation
    protected void closeSessionNative(byte[] sessionId) {
        SESSIONS.remove(hex(sessionId));
        mine.remove(hex(sessionId));
    }

    /** Lists the key ids of a version 1 PSSH box (or a WebM key id) in a ClearKey request. */
    @Implementation
    protected MediaDrm.KeyRequest getKeyRequestNative(byte[] scope, byte[] init, String mimeType, int keyType,
            HashMap<String, String> optionalParameters) {
        // The request is always ClearKey JSON, even for the Widevine scheme id, and the mime type,
        // key type and optional parameters are ignored.
        JSONArray kids = new JSONArray();
        ByteBuffer pssh = ByteBuffer.wrap(init);
        if (init.length == 16) {
            kids.put(base64(init));
        } else if (init.length >= 32 && pssh.getInt(4) == 0x70737368 && pssh.get(8) == 1) {
            for (int i = 0; i < pssh.getInt(28); i++) kids.put(base64(java.util.Arrays.copyOfRange(init, 32 + 16 * i, 48 + 16 * i)));
        }
        String json;
        try {
            json = new JSONObject().put("kids", kids).put("type", "temporary").toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        ReflectionHelpers.setField(request, "mData", json.getBytes(StandardCharsets.UTF_8));
        ReflectionHelpers.setField(request, "mDefaultUrl", "");
        ReflectionHelpers.setField(request, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
        return request;
    }

    @Implementation
    protected byte[] provideKeyResponse(byte[] scope, byte[] response) throws DeniedByServerException {
        Map<String, byte[]> keys = SESSIONS.get(hex(scope));
        if (keys == null) throw new IllegalStateException("session not open");
        try {
            JSONArray list = new JSONObject(new String(response, StandardCharsets.UTF_8)).getJSONArray("keys");
            for (int i = 0; i < list.length(); i++) {
                JSONObject key = list.getJSONObject(i);
                keys.put(hex(unbase64(key.getString("kid"))), unbase64(key.getString("k")));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new DeniedByServerException("not a licence: " + e.getMessage());
        }
        LICENCES.incrementAndGet();
        return new byte[0];
    }

    @Implementation
    protected HashMap<String, String> queryKeyStatus(byte[] sessionId) {
        return new HashMap<>();
    }

    @Implementation
    protected String getPropertyString(String name) {
        return "securityLevel".equals(name) ? "L3" : "";
    }

    /** Only the security level this device has can be set. */
    @Implementation
    protected void setPropertyString(String name, String value) {
        if (!"securityLevel".equals(name) || !"L3".equals(value)) throw new IllegalStateException("can't set " + name + " to " + value);
    }

    @Implementation
    protected void native_release() {
        for (String id : mine.keySet()) SESSIONS.remove(id);
        mine.clear();
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(String.format("%02x", b));
        return text.toString();
    }

    private static String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static byte[] unbase64(String text) {
        return Base64.decode(text, Base64.URL_SAFE);
    }
}
