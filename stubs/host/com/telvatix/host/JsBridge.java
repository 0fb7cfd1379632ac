/*
 * Stand-in for the React Native bridge and its JS side: the ReactApplicationContext handed to the
 * app's modules and view managers. Every call that a module makes on a JS module (events sent
 * with RCTDeviceEventEmitter.emit or RCTEventEmitter.receiveEvent) is printed and recorded instead
 * of being sent to a JS engine; Bridge.map/array turn JSON from a call file into the readable maps
 * and arrays the bridge would hand to a @ReactMethod.
 */
package com.telvatix.host;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JsBridge extends ReactApplicationContext {

    /** What the JS side received: "event NAME JSON" or "promise METHOD resolve|reject JSON". */
    public final List<String> received = new ArrayList<>();
    private final PrintStream out;

    public JsBridge(Context context, PrintStream out) {
        super(context);
        this.out = out;
    }

    /**
     * Always true, though no JS instance exists; React Native's context answers false until its
     * Catalyst instance is set.
     */
    @Override
    public boolean hasActiveCatalystInstance() {
        return true;
    }

    /**
     * Likewise always true here, where React Native checks for a live React instance.
     */
    @Override
    public boolean hasActiveReactInstance() {
        return true;
    }

    /** React Native's UI queue is the main thread (lifecycle listeners added while resumed run there). */
    @Override
    public void runOnUiQueueThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    List<Object> values = args == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(args));
                    // emit(name, data) and receiveEvent(viewTag, name, data): the name is the first string.
                    String name = method.getName();
                    for (Object value : values) {
                        if (value instanceof String) {
                            name = (String) value;
                            values.remove(value);
                            break;
                        }
                    }
                    record("event " + name + " " + json(values.size() == 1 ? values.get(0) : values));
                    return null;
                });
    }

    public void record(String line) {
        received.add(line);
        out.println(line);
    }

    /** A promise whose outcome the JS side receives; like React Native's, it settles once. */
    public Promise promise(String method) {
        return new Promise() {
            private boolean settled;
            @Override public void resolve(Object value) { if (!settled) record("promise " + method + " resolve " + json(value)); settled = true; }
            @Override public void reject(String code, String message) { reject(code, message, null, null); }
            @Override public void reject(String code, Throwable throwable) { reject(code, null, throwable, null); }
            @Override public void reject(String code, String message, Throwable throwable) { reject(code, message, throwable, null); }
            @Override public void reject(Throwable throwable) { reject(null, null, throwable, null); }
            @Override public void reject(Throwable throwable, WritableMap userInfo) { reject(null, null, throwable, userInfo); }
            @Override public void reject(String code, WritableMap userInfo) { reject(code, null, null, userInfo); }
            @Override public void reject(String code, Throwable throwable, WritableMap userInfo) { reject(code, null, throwable, userInfo); }
            @Override public void reject(String code, String message, WritableMap userInfo) { reject(code, message, null, userInfo); }
            @Override public void reject(String message) { reject(null, message, null, null); }
            // Only code and message are recorded; userInfo is dropped, though React Native's
            // promise passes it on to JS.
            @Override public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
                if (settled) return;
                settled = true;
                String text = message != null ? message : throwable != null ? String.valueOf(throwable) : null;
                Map<String, Object> error = new HashMap<>();
                error.put("code", code);
                error.put("message", text);
                record("promise " + method + " reject " + json(error));
            }
        };
    }

    /** JSON text for what a module sends: maps, arrays, lists, strings, numbers, booleans. */
    public static String json(Object value) {
        return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(plain(value));
    }

    private static Object plain(Object value) {
        if (value instanceof ReadableMap) {
            value = ((ReadableMap) value).toHashMap();
        }
        if (value instanceof ReadableArray) {
            value = ((ReadableArray) value).toArrayList();
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                try {
                    object.put(String.valueOf(entry.getKey()), plain(entry.getValue()));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            return object;
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(plain(item));
            }
            return array;
        }
        return value == null ? JSONObject.NULL : value;
    }

    /** A map as the bridge hands it to native code: numbers are doubles, nested values convert too. */
    public static ReadableMap map(JSONObject json) {
        BridgeMap map = new BridgeMap();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.opt(key);
            if (value == JSONObject.NULL) map.putNull(key);
            else if (value instanceof JSONObject) map.putMap(key, map((JSONObject) value));
            else if (value instanceof JSONArray) map.putArray(key, array((JSONArray) value));
            else if (value instanceof Boolean) map.putBoolean(key, (Boolean) value);
            else if (value instanceof Number) map.putDouble(key, ((Number) value).doubleValue());
            else map.putString(key, String.valueOf(value));
        }
        return map;
    }

    public static ReadableArray array(JSONArray json) {
        BridgeArray array = new BridgeArray();
        for (int i = 0; i < json.length(); i++) {
            Object value = json.opt(i);
            if (value == JSONObject.NULL) array.pushNull();
            else if (value instanceof JSONObject) array.pushMap(map((JSONObject) value));
            else if (value instanceof JSONArray) array.pushArray(array((JSONArray) value));
            else if (value instanceof Boolean) array.pushBoolean((Boolean) value);
            else if (value instanceof Number) array.pushDouble(((Number) value).doubleValue());
            else array.pushString(String.valueOf(value));
        }
        return array;
    }

    /** Like the bridge's native map, its toHashMap turns nested maps and arrays into Java ones. */
    static class BridgeMap extends JavaOnlyMap {
        @Override
        public HashMap<String, Object> toHashMap() {
            HashMap<String, Object> result = new HashMap<>();
            for (Map.Entry<String, Object> entry : super.toHashMap().entrySet()) {
                result.put(entry.getKey(), unwrap(entry.getValue()));
            }
            return result;
        }
    }

    static class BridgeArray extends JavaOnlyArray {
        @Override
        public ArrayList<Object> toArrayList() {
            ArrayList<Object> result = new ArrayList<>();
            for (Object item : super.toArrayList()) {
                result.add(unwrap(item));
            }
            return result;
        }
    }

    private static Object unwrap(Object value) {
        if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
        if (value instanceof ReadableArray) return ((ReadableArray) value).toArrayList();
        return value;
    }
}
