package com.telvatix.start;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.telvatix.MainActivity;
import com.telvatix.MainApplication;
import com.telvatix.host.JsBridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the app's start, as React Native would play it: MainApplication and a
 * launched MainActivity, the modules and view managers of every package in MainApplication's own
 * list, and the JS side's calls passed in. Runs inside Robolectric (see AppStart).
 */
public class App {

    public final MainApplication application;
    public final MainActivity activity;
    public final JsBridge bridge;
    public final Map<String, NativeModule> modules = new LinkedHashMap<>();
    public final Map<String, ViewManager<View, ?>> viewManagers = new LinkedHashMap<>();
    private final Map<Integer, View> views = new LinkedHashMap<>();
    private final Map<Integer, ViewManager<View, ?>> viewOwners = new LinkedHashMap<>();
    private final LinearLayout root;
    private final PrintStream out;

    @SuppressWarnings("unchecked")
    public App(PrintStream out) throws Exception {
        this.out = out;
        application = (MainApplication) RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(root);
        bridge = new JsBridge(application, out);
        bridge.onHostResume(activity);
        Method getPackages = application.getReactNativeHost().getClass().getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        for (ReactPackage reactPackage : (List<ReactPackage>) getPackages.invoke(application.getReactNativeHost())) {
            for (NativeModule module : reactPackage.createNativeModules(bridge)) {
                module.initialize();
                modules.put(module.getName(), module);
                out.println("module " + module.getName() + " (" + module.getClass().getName() + ")");
            }
            for (ViewManager<?, ?> manager : reactPackage.createViewManagers(bridge)) {
                viewManagers.put(manager.getName(), (ViewManager<View, ?>) manager);
                out.println("view manager " + manager.getName() + " (" + manager.getClass().getName() + ")");
            }
        }
        idle(0);
    }

    /** Runs the steps of a call file: a JSON array of calls, view props and host actions. */
    public void run(JSONArray steps) throws Exception {
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.getJSONObject(i);
            if (step.has("call")) {
                String[] name = step.getString("call").split("\\.");
                call(name[0], name[1], step.optJSONArray("args") == null ? new JSONArray() : step.getJSONArray("args"));
            } else if (step.has("view")) {
                view(step.optInt("tag", 1), step.getString("view"), step.optJSONObject("props"));
            } else if (step.has("drop")) {
                drop(step.getInt("drop"));
            } else {
                host(step);
            }
            idle(step.optLong("wait", 0));
        }
    }

    /** A host action: what the system, the user or a device does between JS calls. */
    protected void host(JSONObject step) throws Exception {
        switch (step.getString("host")) {
            case "pause":
                bridge.onHostPause();
                break;
            case "resume":
                bridge.onHostResume(activity);
                break;
            case "wait":
                break;
            case "screenshot":
                screenshot(new File(step.getString("file")));
                break;
            case "choose": {
                // the user taps the item at index in the list of the dialog shown last
                ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
                int index = step.getInt("index");
                list.performItemClick(list.getChildAt(index), index, list.getItemIdAtPosition(index));
                out.println("choose " + index);
                break;
            }
            case "handle": {
                // an installed app's activity that handles the intent action
                ComponentName handler = new ComponentName("host.handler", "host.handler.HandlerActivity");
                shadowOf(application.getPackageManager()).addActivityIfNotPresent(handler);
                shadowOf(application.getPackageManager()).addIntentFilterForActivity(handler, new IntentFilter(step.getString("action")));
                out.println("handle " + step.getString("action"));
                break;
            }
            case "started": {
                // what the app's activity started last, with its extras
                Intent intent = shadowOf(activity).getNextStartedActivity();
                JSONObject extras = new JSONObject();
                for (String key : intent == null || intent.getExtras() == null ? new java.util.HashSet<String>() : intent.getExtras().keySet()) {
                    extras.put(key, intent.getExtras().get(key));
                }
                out.println("started " + (intent == null ? "nothing" : intent.getAction() + " " + extras));
                break;
            }
            default:
                throw new IllegalArgumentException("unknown host action " + step);
        }
    }

    /** Calls a module's @ReactMethod with arguments as the bridge converts them from JS. */
    public void call(String moduleName, String methodName, JSONArray args) throws Exception {
        NativeModule module = modules.get(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("no module " + moduleName);
        }
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || method.getAnnotation(ReactMethod.class) == null) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            int next = 0;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == com.facebook.react.bridge.Promise.class) {
                    values[i] = bridge.promise(moduleName + "." + methodName);
                } else {
                    values[i] = convert(types[i], args.opt(next++));
                }
            }
            method.setAccessible(true);
            out.println("call " + moduleName + "." + methodName + " " + args);
            method.invoke(module, values);
            return;
        }
        throw new IllegalArgumentException("no @ReactMethod " + moduleName + "." + methodName);
    }

    private static Object convert(Class<?> type, Object value) {
        if (value == null || value == JSONObject.NULL) {
            return type == boolean.class ? false : type.isPrimitive() ? 0 : null;
        }
        if (type == ReadableMap.class) return JsBridge.map((JSONObject) value);
        if (type == ReadableArray.class) return JsBridge.array((JSONArray) value);
        if (type == double.class || type == Double.class) return ((Number) value).doubleValue();
        if (type == float.class || type == Float.class) return ((Number) value).floatValue();
        if (type == int.class || type == Integer.class) return ((Number) value).intValue();
        if (type == boolean.class || type == Boolean.class) return value;
        return String.valueOf(value);
    }

    /** Creates the view of tag with its manager on first use, then sets the props as React does. */
    public View view(int tag, String managerName, JSONObject props) {
        ViewManager<View, ?> manager = viewManagers.get(managerName);
        if (manager == null) {
            throw new IllegalArgumentException("no view manager " + managerName);
        }
        View view = views.get(tag);
        if (view == null) {
            view = manager.createView(tag, new ThemedReactContext(bridge, activity), null, null, null);
            views.put(tag, view);
            viewOwners.put(tag, manager);
            root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            out.println("view " + tag + " " + managerName);
        }
        if (props != null) {
            out.println("props " + tag + " " + props);
            manager.updateProperties(view, new ReactStylesDiffMap(JsBridge.map(props)));
        }
        return view;
    }

    /** Drops the view of tag, as React does when it leaves the screen. */
    public void drop(int tag) {
        View view = views.remove(tag);
        root.removeView(view);
        viewOwners.remove(tag).onDropViewInstance(view);
        out.println("drop " + tag);
    }

    /** Lets ms of the app's time pass on the main looper, with background work running in real time. */
    public void idle(long ms) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idle();
        for (long passed = 0; passed < ms; passed += 10) {
            Thread.sleep(2);
            looper.idleFor(10, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /** Saves a PNG of the screen: the activity, and each dialog over it in the middle. */
    public void screenshot(File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
            if (!dialog.isShowing()) {
                continue;
            }
            View window = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        out.println("screenshot " + file);
    }
}
