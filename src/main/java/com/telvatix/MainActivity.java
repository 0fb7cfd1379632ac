/*
 * Hosts the JS component named by getMainComponentName and answers permission requests through a
 * stored callback. The callback gets true at once when notifications need no runtime permission or
 * the permission is already held; otherwise it is kept until the system reports the dialog's
 * result.
 */
package com.telvatix;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import com.facebook.react.ReactActivity;
import com.ralratia.RNRalraTiaManagerInterface;

import kotlin.jvm.functions.Function1;

/**
 * The app's React Native activity: it hosts the JS app and answers RNRalraTia's requests for the
 * notification permission.
 */
public class MainActivity extends ReactActivity implements RNRalraTiaManagerInterface {

    private static final int PUSH_PERMISSION_REQUEST = 1001;

    private Function1<Boolean, Void> pushPermissionCallback;

    @Override
    protected String getMainComponentName() {
        return "Telvatix";
    }

    @Override
    public void requestPushPermission(Function1<? super Boolean, Void> callback) {
        // Before Android 13 posting notifications needs no runtime permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            callback.invoke(true);
            return;
        }
        // The method reference adapts the wider callback type to the field's type.
        pushPermissionCallback = callback::invoke;
        requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, PUSH_PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PUSH_PERMISSION_REQUEST && pushPermissionCallback != null) {
            Function1<Boolean, Void> callback = pushPermissionCallback;
            // Cleared before invoking, so each stored callback is answered once.
            pushPermissionCallback = null;
            // An empty result array, as for an interrupted request, counts as denied.
            callback.invoke(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }
}
