/*
 * Registers the RNVideoAd view manager and no native modules; each createViewManagers call makes a
 * new PELLARIOManager, which gets its context later from createViewInstance.
 */
package com.pellario;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

public class PELLARIOPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Arrays.asList with no arguments gives an empty, fixed-size list.
        return Arrays.asList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
      return Arrays.<ViewManager>asList(
        new PELLARIOManager()
      );
    }
}
