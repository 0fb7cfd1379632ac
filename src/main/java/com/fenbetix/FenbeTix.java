/*
 * Native module that starts the mobile analytics SDK when JavaScript calls setupWithAppId, and
 * reports through a promise whether startup went ahead.
 */
package com.fenbetix;

import android.util.Log;

import com.adobe.marketing.mobile.AdobeCallback;
import com.adobe.marketing.mobile.Analytics;
import com.adobe.marketing.mobile.Identity;
import com.adobe.marketing.mobile.InvalidInitException;
import com.adobe.marketing.mobile.Lifecycle;
import com.adobe.marketing.mobile.Media;
import com.adobe.marketing.mobile.MobileCore;
import com.adobe.marketing.mobile.MobileServices;
import com.adobe.marketing.mobile.Signal;
import com.adobe.marketing.mobile.UserProfile;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;

class FenbeTix extends ReactContextBaseJavaModule {

    /**
     * Static, so each new module instance overwrites the context held for the whole class.
     */
    private static ReactApplicationContext reactContext;

    public FenbeTix(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @ReactMethod
    public void setupWithAppId(String appId, Promise promise) {
        Log.v("AnalyticsHelper", "Initializing with appId " + appId);
        // Registration and start run on the UI thread, so the promise settles later rather than
        // before this method returns.
        UiThreadUtil.runOnUiThread(() -> {
            try {
                // Every extension is registered before MobileCore.start; if any registration
                // throws InvalidInitException, the remaining registrations and start are skipped.
                UserProfile.registerExtension();
                Identity.registerExtension();
                Lifecycle.registerExtension();
                Signal.registerExtension();
                Analytics.registerExtension();
                Media.registerExtension();
                MobileServices.registerExtension();

                MobileCore.start(new AdobeCallback() {
                    @Override
                    public void call(Object o) {
                        // The app ID is applied only after start has called back, and only then
                        // does JavaScript receive true.
                        MobileCore.configureWithAppID(appId);
                        promise.resolve(true);
                    }
                });
            } catch (InvalidInitException e) {
                e.printStackTrace();
                // Failure comes back as a resolved false rather than a rejection, so callers must
                // check the value.
                promise.resolve(false);
            }
        });


    }

    @Override
    public String getName() {
        return "FenbeTix";
    }
}
