/*
 * Native module that turns push notifications on or off for the current Braze user and asks the
 * SDK to send the change right away.
 */
package com.ralratia;

import android.util.Log;

import com.braze.enums.NotificationSubscriptionType;
import com.braze.Braze;
import com.braze.support.BrazeLogger;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class RNRalraTiaManager extends ReactContextBaseJavaModule {
    public RNRalraTiaManager(ReactApplicationContext reactContext) {
        super(reactContext);

        // Only error-level SDK log output is kept from the time this module is created.
        BrazeLogger.setLogLevel(Log.ERROR);
    }

    @ReactMethod
    public void disablePush() {
        Braze braze = Braze.getInstance(getReactApplicationContext());
        braze.getCurrentUser().setPushNotificationSubscriptionType(NotificationSubscriptionType.UNSUBSCRIBED);

        // Flushing at once sends the new subscription state now instead of waiting for the SDK's
        // own schedule.
        braze.requestImmediateDataFlush();
    }

    @ReactMethod
    public void enablePush(Promise promise) {
        // The promise is settled only through the activity's permission callback; the opt-in below
        // runs either way, without waiting for the user's answer.
        if (getCurrentActivity() instanceof RNRalraTiaManagerInterface) {
            ((RNRalraTiaManagerInterface)getCurrentActivity()).requestPushPermission(result -> {
                promise.resolve(result);
                return null;
            });
        }

        Braze braze = Braze.getInstance(getReactApplicationContext());
        braze.getCurrentUser().setPushNotificationSubscriptionType(NotificationSubscriptionType.OPTED_IN);

        braze.requestImmediateDataFlush();
    }

    @Override
    public String getName() {
        return "RNRalraTia";
    }
}
