/*
 * Exposes to React Native a native view named RNVideoAd that plays an IMA ad tag through ExoPlayer
 * over the asset video black.mp4 and reports ad lifecycle events back to JavaScript.
 * createViewInstance must run first, because it stores the context and the PlayerView that every
 * later step reads. Setting the adUnit prop builds an ImaAdsLoader wired to the two listeners,
 * releases any earlier loader and player, and then initializePlayer wraps the asset in an
 * AdsMediaSource and starts playback. The listeners turn IMA events into the bubbling events
 * declared in getExportedCustomBubblingEventTypeConstants and track the ad state, which
 * onHostPause and onHostResume check before touching the player. Dropping the view releases the
 * player and loader.
 */
package com.pellario;

import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.telvatix.R;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.Locale;
import java.util.Map;

class PELLARIOManager extends SimpleViewManager<PlayerView> implements LifecycleEventListener {

    /**
     * Starts as Loading, becomes Playing on STARTED, and becomes Ended on content resume, ad-break
     * fetch error, skip or completion; only Playing lets host pause and resume reach the player.
     */
    private enum AdState {
        Loading,
        Playing,
        Ended
    }

    private AdState _state = AdState.Loading;
    /**
     * Set in createViewInstance; the manager holds one context and one view, so they refer to the
     * most recently created view.
     */
    private ThemedReactContext _reactContext;
    private PlayerView playerView;
    /**
     * Both are built from setAdUnit, and releasePlayer sets player back to null.
     */
    private SimpleExoPlayer player;
    private ImaAdsLoader adsLoader;

    /**
     * Component name JavaScript uses for this view; getName returns it.
     */
    public static final String REACT_CLASS = "RNVideoAd";

    /**
     * Each IMA ad event is logged, and the matched cases update _state, send a bubbling event
     * addressed by playerView's id, or both; the payload map stays empty unless the case fills it,
     * and event types without a case are only logged.
     */
    AdEvent.AdEventListener adListener = new AdEvent.AdEventListener() {
        @Override
        public void onAdEvent(AdEvent adEvent) {
            Log.v("IMASDK", adEvent.getType().toString());
            WritableMap data = Arguments.createMap();

            switch (adEvent.getType()) {
                case LOADED:
                    // Posts a measure-and-layout pass so the ad content placed inside playerView
                    // is sized at the view's current bounds.
                    PELLARIOManager.this.requestLayout();
                    break;
                // IMA asks for content to resume, so the ad counts as finished and JavaScript is
                // told it may continue.
                case CONTENT_RESUME_REQUESTED:
                    _state = AdState.Ended;
                    _reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                            playerView.getId(),
                            "onContentShouldResume",
                            data
                    );
                    break;
                case STARTED:
                    PELLARIOManager.this.requestLayout();

                    // Payload carries the ad's reported duration, its title and its ad id.
                    data.putDouble("duration", adEvent.getAd().getDuration());
                    data.putString("ad_name", adEvent.getAd().getTitle());
                    data.putString("ad_id", adEvent.getAd().getAdId());

                    Log.v("IMASDK", "Sending event to " + playerView.getId());

                    _state = AdState.Playing;
                    _reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                            playerView.getId(),
                            "onAdStarted",
                            data
                    );
                    break;
                // A failed ad-break fetch ends the ad state and reaches JavaScript under the same
                // onAdError name that the error listener uses.
                case AD_BREAK_FETCH_ERROR:
                    _state = AdState.Ended;
                    _reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                            playerView.getId(),
                            "onAdError",
                            data
                    );
                    break;
                case SKIPPED:
                    _state = AdState.Ended;
                    _reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                            playerView.getId(),
                            "onAdSkipped",
                            data
                    );
                    break;
                case COMPLETED:
                    _state = AdState.Ended;
                    _reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                            playerView.getId(),
                            "onAdCompleted",
                            data
                    );
                  break;
                // playhead is whole seconds: the position in milliseconds divided by 1000 and
                // truncated, so 12,750 ms gives 12; it is 0 while there is no player.
                case AD_PROGRESS:
                    if (player != null) {
                        data.putInt("playhead", (int) (player.getCurrentPosition() / 1000));
                    } else {
                        data.putInt("playhead", 0);
                    }
                    // Relayout on every progress tick keeps the ad content sized while it plays.
                    PELLARIOManager.this.requestLayout();
                    _reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                            playerView.getId(),
                            "onAdProgress",
                            data
                    );
                    break;
            }
        }
    };

    /**
     * Loader errors send onAdError with an empty payload; unlike the fetch-error case, _state is
     * left as it was.
     */
    AdErrorEvent.AdErrorListener adErrorListener = new AdErrorEvent.AdErrorListener() {
        @Override
        public void onAdError(AdErrorEvent adErrorEvent) {
            WritableMap data = Arguments.createMap();

            _reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                    playerView.getId(),
                    "onAdError",
                    data
            );
        }
    };

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected PlayerView createViewInstance(ThemedReactContext themedReactContext) {
      // Listeners, the prop setter and the release code all read these fields; the built-in
      // playback controls are hidden, and the manager registers for host resume and pause.
      _reactContext = themedReactContext;
      playerView = new PlayerView(themedReactContext);
      playerView.setUseController(false);
      themedReactContext.addLifecycleEventListener(this);

      return playerView;
    }

    @Override
    public Map getExportedCustomBubblingEventTypeConstants() {
        // Each event name maps to a bubbled registration of the same name, which JavaScript
        // receives as a prop such as onAdStarted; all six names sent by the listeners appear here.
        return MapBuilder.builder()
                .put("onAdStarted",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onAdStarted")))
                .put("onContentShouldResume",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onContentShouldResume")))
                .put("onAdError",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onAdError")))
                .put("onAdSkipped",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onAdSkipped")))
                .put("onAdCompleted",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onAdCompleted")))
                .put("onAdProgress",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onAdProgress")))
                .build();
    }

    /**
     * Stops and detaches the ads loader before releasing it, then unbinds the view before
     * releasing the player; the loader and player steps are skipped when null, but playerView must
     * already exist.
     */
    private void releasePlayer() {
        if (adsLoader != null) {
            adsLoader.stop();
            adsLoader.setPlayer(null);
            adsLoader.release();
        }
        playerView.setPlayer(null);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void initializePlayer(Uri adTagUri) {
        // adsLoader must already be built here, because it is given the new player before the
        // media source that uses it is created.
        player = new SimpleExoPlayer.Builder(_reactContext).build();
        playerView.setPlayer(player);

        adsLoader.setPlayer(player);
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(_reactContext, Util.getUserAgent(_reactContext, _reactContext.getString(R.string.app_name)));
        // Content is the app asset black.mp4, read through the same data source factory that is
        // later used for ad media.
        Uri videoUri = Uri.parse("asset:///black.mp4");
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(videoUri);
        // The ad tag URI serves both as the DataSpec the ads are loaded from and as the ads id; ad
        // UI is shown in playerView.
        AdsMediaSource adsMediaSource = new AdsMediaSource(mediaSource, new DataSpec(adTagUri), adTagUri, new DefaultMediaSourceFactory(dataSourceFactory), adsLoader, playerView);

        // Preparing and then setting play-when-ready starts loading and plays as soon as media is
        // ready.
        player.prepare(adsMediaSource);
        player.setPlayWhenReady(true);
    }

    @ReactProp(name="adUnit")
    public void setAdUnit(PlayerView view, String adTagUrl) {
        // A null adUnit returns early and leaves any current player running.
        if (adTagUrl == null) {
            return;
        }
        // The IMA UI language follows the language code of the device's default locale.
        ImaSdkSettings imaSdkSettings = ImaSdkFactory.getInstance().createImaSdkSettings();
        imaSdkSettings.setLanguage(Locale.getDefault().getLanguage());

        ImaAdsLoader.Builder adsBuilder = new ImaAdsLoader.Builder(_reactContext)
                .setImaSdkSettings(imaSdkSettings)
                .setAdEventListener(adListener)
                .setAdErrorListener(adErrorListener);

        // Each non-null adUnit releases the previous loader and player, then builds new ones.
        releasePlayer();
        // The new loader is built after the release so the old one is freed first, and it must
        // exist before initializePlayer attaches it to the new player.
        this.adsLoader = adsBuilder.setDebugModeEnabled(true).buildForAdTag(Uri.parse(adTagUrl));

        initializePlayer(Uri.parse(adTagUrl));
    }

    @Override
    public void onDropViewInstance(PlayerView view) {
      // Player and loader are released before the base class drops the view.
      releasePlayer();
      super.onDropViewInstance(view);
    }

    /**
     * Runs measureAndLayout from playerView's message queue instead of immediately inside the
     * listener callback.
     */
    public void requestLayout() {
        playerView.post(measureAndLayout);
    }

    private final Runnable measureAndLayout = new Runnable() {
        @Override
        public void run() {
            // Re-measures with EXACTLY specs at the view's current width and height and lays it
            // out at its current bounds, so its children get sized without changing the view's own
            // frame.
            playerView.measure(
                    View.MeasureSpec.makeMeasureSpec(playerView.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(playerView.getHeight(), View.MeasureSpec.EXACTLY));
            playerView.layout(playerView.getLeft(), playerView.getTop(), playerView.getRight(), playerView.getBottom());
        }
    };

    @Override
    public void onHostResume() {
        // Resume only while an ad is playing, and only if a player exists.
        if (_state == AdState.Playing) {
            if (player != null) {
                player.play();
            }
        }
    }

    @Override
    public void onHostPause() {
        // Pause only while an ad is playing; in any other state the player is left alone.
        if (_state == AdState.Playing) {
            if (player != null) {
                player.pause();
            }
        }
    }

    /**
     * Nothing to do here; release happens in onDropViewInstance.
     */
    @Override
    public void onHostDestroy() {
    }
}
