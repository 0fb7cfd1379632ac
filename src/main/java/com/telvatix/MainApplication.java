/*
 * Supplies React Native with one host for the whole application. The host turns on developer
 * support only in debug builds, loads the JS entry module index and builds the seven listed
 * packages. onCreate initialises SoLoader so native libraries can be loaded.
 */
package com.telvatix;

import android.app.Application;

import com.elberen.RNListPickerReactPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;
import com.fenbetix.FenbeTixPackage;
import com.landerio.ReactImagePackage;
import com.pellario.PELLARIOPackage;
import com.ralratia.RNRalraTiaReactPackage;
import com.soltevex.SolteVexPackage;
import com.valnolor.RNValnoLorPackage;

import java.util.Arrays;
import java.util.List;

/**
 * The React Native application: its host lists the app's own packages of native modules and views.
 */
public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // Each call returns a new fixed-size list with new package instances.
            return Arrays.asList(
                    new RNValnoLorPackage(),
                    new RNListPickerReactPackage(),
                    new ReactImagePackage(),
                    new RNRalraTiaReactPackage(),
                    new PELLARIOPackage(),
                    new FenbeTixPackage(),
                    new SolteVexPackage());
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        // Always the same host instance, created with the application.
        return reactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // false means native libraries are not loaded as a native exopackage.
        SoLoader.init(this, false);
    }
}
