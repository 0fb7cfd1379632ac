package com.telvatix.start;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.adobe.marketing.mobile.MobileCore;
import com.braze.Braze;
import com.braze.configuration.BrazeConfig;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.telvatix.MainActivity;
import com.telvatix.MainApplication;
import com.telvatix.host.Decoders;
import com.telvatix.host.JsBridge;
import com.telvatix.host.LoopbackServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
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
    /** Braze's server and a web host, on this machine: "${server}" in a step stands for its URL. */
    public final LoopbackServer server;
    public final Map<String, NativeModule> modules = new LinkedHashMap<>();
    public final Map<String, ViewManager<View, ?>> viewManagers = new LinkedHashMap<>();
    /**
     * Views made by view(), by tag; viewOwners keeps the manager that made each one, so drop()
     * hands a view back to that manager.
     */
    private final Map<Integer, View> views = new LinkedHashMap<>();
    private final Map<Integer, ViewManager<View, ?>> viewOwners = new LinkedHashMap<>();
    private final LinearLayout root;
    private final PrintStream out;
    private FirebaseMessagingService messaging;
    /**
     * How many of server.requests received() has printed so far.
     */
    private int printedRequests;

    @SuppressWarnings("unchecked")
    public App(PrintStream out) throws Exception {
        this.out = out;
        Decoders.install();
        application = (MainApplication) RuntimeEnvironment.getApplication();
        server = new LoopbackServer(new File("."));
        // Configured before the activity is built, so any request Braze sends during the
        // activity's start already goes to the loopback server.
        Braze.configure(application, new BrazeConfig.Builder().setApiKey("start-api-key")
                .setCustomEndpoint(server.url()).build());
        // setup() takes the activity through create, start and resume, so the app's start code has
        // run by the next line.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // This root replaces the content the activity set for itself; every view of a step is
        // added to it.
        activity.setContentView(root);
        // Android 13 on: the app's notifications stay off until the user grants POST_NOTIFICATIONS.
        shadowOf(application.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        bridge = new JsBridge(application, out);
        // The bridge gets the activity before any module is made, so modules see a current
        // activity from initialize() on.
        bridge.onHostResume(activity);
        // getDeclaredMethod looks only at the host's own class, so that class itself must declare
        // getPackages; one it only inherits is not found.
        Method getPackages = application.getReactNativeHost().getClass().getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        for (ReactPackage reactPackage : (List<ReactPackage>) getPackages.invoke(application.getReactNativeHost())) {
            for (NativeModule module : reactPackage.createNativeModules(bridge)) {
                // Each module is initialized before it is listed, as React Native does before a
                // module's first use.
                module.initialize();
                // Keyed by getName(): a later module of the same name replaces the earlier one's
                // value but keeps its place in the order.
                modules.put(module.getName(), module);
                out.println("module " + module.getName() + " (" + module.getClass().getName() + ")");
            }
            for (ViewManager<?, ?> manager : reactPackage.createViewManagers(bridge)) {
                // Same rule as for modules.
                viewManagers.put(manager.getName(), (ViewManager<View, ?>) manager);
                openPropSetters(manager.getClass());
                out.println("view manager " + manager.getName() + " (" + manager.getClass().getName() + ")");
            }
        }
        // Runs whatever the start posted to the main looper before the first step.
        idle(0);
    }

    /**
     * ART lets reflection call a public @ReactProp method of a package-private view manager, as React's
     * prop setters do; the JVM only once the method is made accessible.
     */
    private static void openPropSetters(Class<?> managerClass) throws Exception {
        // React's property cache and its PropSetter are not public, so both are reached by
        // reflection.
        Method setters = Class.forName("com.facebook.react.uimanager.ViewManagersPropertyCache")
                .getDeclaredMethod("getNativePropSettersForViewManagerClass", Class.class);
        setters.setAccessible(true);
        Field method = Class.forName("com.facebook.react.uimanager.ViewManagersPropertyCache$PropSetter").getDeclaredField("mSetter");
        method.setAccessible(true);
        // setAccessible marks each Method object itself; it holds for React's prop updates as far
        // as they use these same cached setters.
        for (Object setter : ((Map<?, ?>) setters.invoke(null, managerClass)).values()) {
            ((Method) method.get(setter)).setAccessible(true);
        }
    }

    /** Runs the steps of a call file: a JSON array of calls, view props and host actions. */
    public void run(JSONArray steps) throws Exception {
        for (int i = 0; i < steps.length(); i++) {
            // The placeholder is replaced in the step's JSON text, so it is filled in anywhere in
            // the step, nested arguments and props included.
            JSONObject step = new JSONObject(steps.getJSONObject(i).toString().replace("${server}", server.url()));
            if (step.has("call")) {
                // "Module.method": a name without a dot throws here, and parts after a second dot
                // are ignored.
                String[] name = step.getString("call").split("\\.");
                // No args means an empty array; convert() then fills every parameter with its
                // default.
                call(name[0], name[1], step.optJSONArray("args") == null ? new JSONArray() : step.getJSONArray("args"));
            } else if (step.has("view")) {
                // Without a tag the step goes to the view of tag 1.
                view(step.optInt("tag", 1), step.getString("view"), step.optJSONObject("props"));
            } else if (step.has("drop")) {
                drop(step.getInt("drop"));
            } else {
                host(step);
            }
            // Every step ends with the main looper run; wait gives that many ms of app time more.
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
            case "player":
                // The tag must be a view made by a view step, and that view a PlayerView.
                Player player = ((PlayerView) views.get(step.getInt("tag"))).getPlayer();
                out.println("player " + step.getInt("tag") + (player == null ? " none" : " playWhenReady=" + player.getPlayWhenReady()
                        + " playingAd=" + player.isPlayingAd() + " position=" + player.getCurrentPosition()));
                break;
            case "screenshot":
                screenshot(new File(step.getString("file")));
                break;
            case "message":
                message(step.optJSONObject("notification"), step.optJSONObject("data"));
                break;
            case "token":
                messagingService().onNewToken(step.getString("token"));
                break;
            case "analytics":
                out.println("analytics started=" + MobileCore.isStarted() + " appId=" + MobileCore.getAppId()
                        + " extensions=" + MobileCore.getExtensions() + " pushIdentifier=" + MobileCore.getPushIdentifier());
                break;
            case "permission":
                permission(step.getBoolean("granted"));
                break;
            case "server":
                // Without a timeout it waits up to 15 s for a request.
                received(step.optLong("timeout", 15000));
                break;
            case "choose": {
                // the user taps the item at index in the list of the dialog shown last
                ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
                int index = step.getInt("index");
                // getChildAt counts the rows laid out, so index is the item's position only while
                // the list shows from its first row.
                list.performItemClick(list.getChildAt(index), index, list.getItemIdAtPosition(index));
                out.println("choose " + index);
                break;
            }
            case "tap": {
                // the user taps the shown view with that text
                View shown = shownWithText(root, step.getString("text"));
                if (shown == null) {
                    out.println("tap " + step.getString("text") + ": nothing shows it");
                } else {
                    out.println("tap " + step.getString("text") + " (" + shown.getClass().getSimpleName() + ")");
                    shown.performClick();
                }
                break;
            }
            case "handle": {
                // an installed app's activity that handles the intent action
                ComponentName handler = new ComponentName("host.handler", "host.handler.HandlerActivity");
                // Added only once, so a second handle step gives the same activity one more
                // filter.
                shadowOf(application.getPackageManager()).addActivityIfNotPresent(handler);
                shadowOf(application.getPackageManager()).addIntentFilterForActivity(handler, new IntentFilter(step.getString("action")));
                out.println("handle " + step.getString("action"));
                break;
            }
            case "started": {
                // what the app's activity started last, with its extras
                Intent intent = shadowOf(activity).getNextStartedActivity();
                JSONObject extras = new JSONObject();
                // No intent or no extras gives an empty key set, and extras stays {}.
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

    /**
     * Depth first in child order: the first shown TextView whose text equals text, or null.
     * isShown() needs the view and every ancestor visible and the view attached to a window.
     * contentEquals compares the characters only, so styled text matches its plain string.
     */
    private static View shownWithText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View shown = shownWithText(((ViewGroup) view).getChildAt(i), text);
            if (shown != null) {
                return shown;
            }
        }
        return null;
    }

    /** The app's messaging service, found as Firebase finds it: by its MESSAGING_EVENT intent filter. */
    public FirebaseMessagingService messagingService() throws Exception {
        // Made once and kept: every message and token step goes to the same service instance,
        // which has had onCreate().
        if (messaging == null) {
            Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(application.getPackageName());
            // resolveService gives the service whose filter matches; without one it returns null
            // and this line throws.
            String name = application.getPackageManager().resolveService(event, 0).serviceInfo.name;
            messaging = (FirebaseMessagingService) Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
        }
        return messaging;
    }

    /**
     * Delivers a push message as Firebase does, on a worker thread: the notification's fields (title,
     * body, android_channel_id ...) and the data pairs as the message's extras. Prints what it posts.
     */
    public void message(JSONObject notification, JSONObject data) throws Exception {
        Bundle extras = new Bundle();
        if (notification != null) {
            // The notification's fields go under the gcm.n. prefix with gcm.n.e set to 1, as in
            // the extras of a notification message; data pairs keep their own keys.
            extras.putString("gcm.n.e", "1");
            for (Iterator<String> keys = notification.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extras.putString("gcm.n." + key, notification.getString(key));
            }
        }
        // A null data adds nothing.
        for (Iterator<String> keys = data != null ? data.keys() : new ArrayList<String>().iterator(); keys.hasNext(); ) {
            String key = keys.next();
            extras.putString(key, data.getString(key));
        }
        NotificationManager manager = application.getSystemService(NotificationManager.class);
        // Taken before delivery, so only notifications this message posts are printed.
        List<Notification> before = shadowOf(manager).getAllNotifications();
        FirebaseMessagingService service = messagingService();
        Throwable[] failed = new Throwable[1];
        Thread worker = new Thread(() -> {
            try {
                service.onMessageReceived(new RemoteMessage(extras));
            } catch (Throwable e) {
                failed[0] = e;
            }
        });
        worker.start();
        // Waits at most 10 s; a worker still running then is left running, and a failure it has
        // later is not reported.
        worker.join(10_000);
        if (failed[0] != null) {
            // A throw in the service fails the step, with its cause kept.
            throw new RuntimeException(failed[0]);
        }
        for (Notification posted : shadowOf(manager).getAllNotifications()) {
            if (!before.contains(posted)) {
                // Null when the notification carries no big picture, and then nothing is printed
                // for it.
                Bitmap picture = posted.extras.getParcelable(Notification.EXTRA_PICTURE);
                // with the app's notifications off a device posts nothing to the user
                out.println("notification" + (manager.areNotificationsEnabled() ? "" : " (not shown: notifications off)")
                        + " channel=" + posted.getChannelId()
                        + " title=" + posted.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " text=" + posted.extras.getCharSequence(Notification.EXTRA_TEXT)
                        + " icon=" + application.getResources().getResourceEntryName(posted.getSmallIcon().getResId())
                        + " tap=" + shadowOf(posted.contentIntent).getSavedIntent().getComponent().getShortClassName()
                        + (picture == null ? "" : " picture=" + picture.getWidth() + "x" + picture.getHeight()));
            }
        }
    }

    /** Answers the activity's last permission request as the system's dialog does when the user taps. */
    public void permission(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            throw new IllegalStateException("no permission request");
        }
        if (granted) {
            // A grant also turns the app's notifications on, as the constructor turned them off; a
            // denial leaves them off.
            shadowOf(application).grantPermissions(request.requestedPermissions);
            shadowOf(application.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        }
        // One result per requested permission, all the same answer.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        out.println("permission " + Arrays.toString(request.requestedPermissions) + (granted ? " granted" : " denied"));
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The who prefix Activity uses to route a permissions result to onRequestPermissionsResult
        // with the request's code.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
    }

    /**
     * Prints what the server received since last time: waits up to timeout ms for a request, then
     * until none came for half a second (the sender is done with the answer).
     */
    public void received(long timeout) throws InterruptedException {
        int count = printedRequests;
        long quiet = 0;
        // Polls every 50 ms until a new request has come and then 500 ms passed with none, or
        // until timeout ms of polling in all. Example: a request at 200 ms and none after it ends
        // the wait at about 700 ms; with no request at all it waits the whole timeout and prints
        // nothing.
        for (long waited = 0; waited < timeout && (count == printedRequests || quiet < 500); waited += 50) {
            idle(0);
            Thread.sleep(50);
            // A new request starts the quiet time over.
            quiet = server.requests.size() == count ? quiet + 50 : 0;
            count = server.requests.size();
        }
        // Printed from where the last call stopped, so each request is printed once.
        while (printedRequests < count) {
            out.println("server " + server.requests.get(printedRequests++));
        }
    }

    /** Calls a module's @ReactMethod with arguments as the bridge converts them from JS. */
    public void call(String moduleName, String methodName, JSONArray args) throws Exception {
        NativeModule module = modules.get(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("no module " + moduleName);
        }
        // getMethods lists public methods, inherited ones too. Of overloads with one name and
        // @ReactMethod, whichever it lists first is called; its order is unspecified.
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || method.getAnnotation(ReactMethod.class) == null) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            int next = 0;
            for (int i = 0; i < types.length; i++) {
                // A Promise parameter takes no JS argument; the JS arguments fill the other
                // parameters in order. Extra ones are ignored and missing ones become defaults.
                if (types[i] == com.facebook.react.bridge.Promise.class) {
                    values[i] = bridge.promise(moduleName + "." + methodName);
                } else {
                    values[i] = convert(types[i], args.opt(next++));
                }
            }
            // Needed when the module's class is not public: its public methods can't be invoked by
            // reflection from another package otherwise.
            method.setAccessible(true);
            out.println("call " + moduleName + "." + methodName + " " + args);
            // A throw inside the method arrives wrapped in an InvocationTargetException.
            method.invoke(module, values);
            return;
        }
        throw new IllegalArgumentException("no @ReactMethod " + moduleName + "." + methodName);
    }

    private static Object convert(Class<?> type, Object value) {
        // JS null or a missing argument: false for boolean, 0 for the other primitives
        // (Method.invoke widens it, to 0.0 for a double), null for objects.
        if (value == null || value == JSONObject.NULL) {
            return type == boolean.class ? false : type.isPrimitive() ? 0 : null;
        }
        if (type == ReadableMap.class) return JsBridge.map((JSONObject) value);
        if (type == ReadableArray.class) return JsBridge.array((JSONArray) value);
        // JSON numbers are converted to the parameter's type, so 1.9 passed to an int arrives as
        // 1.
        if (type == double.class || type == Double.class) return ((Number) value).doubleValue();
        if (type == float.class || type == Float.class) return ((Number) value).floatValue();
        if (type == int.class || type == Integer.class) return ((Number) value).intValue();
        // A boolean must already be JSON true or false.
        if (type == boolean.class || type == Boolean.class) return value;
        // Any other type gets the value's text, so 42 passed to a String arrives as "42".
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
            // the view's context sends JS events through the bridge, as React Native's does
            ThemedReactContext context = new ThemedReactContext(bridge, activity) {
                @Override
                public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
                    return bridge.getJSModule(jsInterface);
                }
            };
            // Made with no initial props, state or other arguments; props come in by
            // updateProperties below.
            view = manager.createView(tag, context, null, null, null);
            views.put(tag, view);
            viewOwners.put(tag, manager);
            // Height 0 with weight 1: the views share root's height equally, so each new view
            // shrinks those before it.
            root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            out.println("view " + tag + " " + managerName);
        }
        // Null props only makes or finds the view. Props are passed as a diff: a prop not named
        // keeps the value set before.
        if (props != null) {
            out.println("props " + tag + " " + props);
            manager.updateProperties(view, new ReactStylesDiffMap(JsBridge.map(props)));
        }
        return view;
    }

    /** Drops the view of tag, as React does when it leaves the screen. */
    public void drop(int tag) {
        // The tag must be a view still shown: for any other, viewOwners gives null and the call
        // below throws.
        View view = views.remove(tag);
        // Taken out of the layout before its manager is told it is dropped.
        root.removeView(view);
        viewOwners.remove(tag).onDropViewInstance(view);
        out.println("drop " + tag);
    }

    /** Lets ms of the app's time pass on the main looper, with background work running in real time. */
    public void idle(long ms) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // First runs what is due now; with ms 0 that is all it does.
        looper.idle();
        // In 10 ms steps, so ms rounds up to the next 10: 25 gives 30. Each step sleeps 2 ms of
        // real time for threads not on a looper, so 1000 ms of app time takes at least 200 ms.
        for (long passed = 0; passed < ms; passed += 10) {
            Thread.sleep(2);
            looper.idleFor(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            // the player's playback looper and any other background looper catch up, then the main one
            for (Looper other : ShadowLooper.getAllLoopers()) {
                if (other != Looper.getMainLooper()) {
                    shadowOf(other).idle();
                }
            }
            looper.idle();
        }
    }

    /** Saves a PNG of the screen: the activity, and each dialog over it in the middle. */
    public void screenshot(File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The decor must have been laid out: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White first, as whatever the windows leave clear would otherwise be transparent.
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        // A copy, as drawing could change the shown list; dismissed dialogs stay in it, hence the
        // isShowing check.
        for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
            if (!dialog.isShowing()) {
                continue;
            }
            View window = dialog.getWindow().getDecorView();
            canvas.save();
            // Centred on the activity: an 800x600 dialog over 1080x1920 is drawn from (140, 660).
            canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless; the quality 100 is ignored for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        out.println("screenshot " + file);
    }
}
