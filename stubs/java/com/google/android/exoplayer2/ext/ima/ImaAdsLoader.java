/*
 * Stand-in for ExoPlayer's IMA extension (com.google.android.exoplayer2.ext.ima.ImaAdsLoader), which
 * no registry serves, and for the Google IMA ad service behind it, which can't be reached. It is an
 * ExoPlayer AdsLoader: it has the VAST ad tag it was built for fetched (com.telvatix.ima.ImaAdService),
 * plays the tag's first ad as a pre-roll through the player (the ad's MediaFile in the
 * AdPlaybackState) and reports IMA events to the listeners: LOADED, STARTED, AD_PROGRESS, COMPLETED, CONTENT_RESUME_REQUESTED, and an ad
 * error when the tag can't be loaded or the ad can't be played. Of IMA's ad UI it draws only the
 * skip control: once a skippable ad has played for its skip offset, a plain "Skip" view in the
 * AdViewProvider's ad view group, whose tap skips the ad (SKIPPED, then CONTENT_RESUME_REQUESTED).
 * Only the members PELLARIOManager calls, besides AdsLoader's own.
 */
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdPlaybackState;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.telvatix.ima.ImaAdService;

import java.io.IOException;
import java.util.Map;

public final class ImaAdsLoader implements AdsLoader, Player.Listener {

    public static final class Builder {
        private AdEvent.AdEventListener adEventListener;
        private AdErrorEvent.AdErrorListener adErrorListener;
        private boolean debugModeEnabled;

        public Builder(Context context) {
        }

        /**
         * The settings are dropped, where ExoPlayer's IMA extension hands them to the IMA SDK.
         */
        public Builder setImaSdkSettings(ImaSdkSettings imaSdkSettings) {
            return this;
        }

        public Builder setAdEventListener(AdEvent.AdEventListener adEventListener) {
            this.adEventListener = adEventListener;
            return this;
        }

        public Builder setAdErrorListener(AdErrorEvent.AdErrorListener adErrorListener) {
            this.adErrorListener = adErrorListener;
            return this;
        }

        public Builder setDebugModeEnabled(boolean debugModeEnabled) {
            this.debugModeEnabled = debugModeEnabled;
            return this;
        }

        public ImaAdsLoader buildForAdTag(Uri adTagUri) {
            return new ImaAdsLoader(this, adTagUri);
        }
    }

    /** How often a playing ad reports AD_PROGRESS. */
    private static final long PROGRESS_MS = 200;

    private final Builder builder;
    private final Uri adTagUri;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Player player;
    private EventListener eventListener;
    private AdPlaybackState adPlaybackState;
    private Ad ad;
    private boolean adStarted;
    private AdViewProvider adViewProvider;
    private TextView skipControl;

    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (player != null && player.isPlayingAd() && player.isPlaying()) {
                send(AdEvent.AdEventType.AD_PROGRESS);
                if (skipControl == null && ad.isSkippable()
                        && player.getCurrentPosition() >= ad.getSkipTimeOffset() * 1000) {
                    showSkipControl();
                }
            }
            handler.postDelayed(this, PROGRESS_MS);
        }
    };

    private ImaAdsLoader(Builder builder, Uri adTagUri) {
        this.builder = builder;
        this.adTagUri = adTagUri;
    }

    @Override
    public void setPlayer(Player player) {
        this.player = player;
    }

    @Override
    public void release() {
        stop();
    }

    /**
     * Ignored, where ExoPlayer's loader picks the ad media from among these content types.
     */
    @Override
    public void setSupportedContentTypes(int... contentTypes) {
    }

    @Override
    public void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId,
            AdViewProvider adViewProvider, EventListener eventListener) {
        this.eventListener = eventListener;
        this.adViewProvider = adViewProvider;
        player.addListener(this);
        if (adPlaybackState != null) {
            eventListener.onAdPlaybackState(adPlaybackState);
            return;
        }
        ImaAdService.requestAd(adTagUri.toString(), new ImaAdService.Callback() {
            @Override
            public void onAdLoaded(Ad loaded, AdMediaInfo media) {
                whileStarted(() -> loaded(adsId, loaded, Uri.parse(media.getUrl())));
            }

            @Override
            public void onAdError(AdError e) {
                whileStarted(() -> {
                    update(new AdPlaybackState(adsId));
                    error(e.getErrorType(), e.getErrorCode(), e.getMessage());
                });
            }
        });
    }

    @Override
    public void stop(AdsMediaSource adsMediaSource, EventListener eventListener) {
        stop();
    }

    /** Stops reporting to the player and the listeners. */
    public void stop() {
        handler.removeCallbacksAndMessages(null);
        removeSkipControl();
        if (player != null) {
            player.removeListener(this);
        }
        eventListener = null;
    }

    @Override
    public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup) {
    }

    @Override
    public void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup, IOException exception) {
        update(adPlaybackState.withAdLoadError(adGroupIndex, adIndexInAdGroup));
        error(AdError.AdErrorType.PLAY, AdError.AdErrorCode.VIDEO_PLAY_ERROR, exception.toString());
    }

    @Override
    public void onEvents(Player player, Player.Events events) {
        if (ad == null) {
            return;
        }
        if (!adStarted && player.isPlayingAd() && player.isPlaying()) {
            adStarted = true;
            send(AdEvent.AdEventType.STARTED);
            handler.postDelayed(progress, PROGRESS_MS);
        } else if (adStarted && !player.isPlayingAd()) {
            endAd(adPlaybackState.withPlayedAd(0, 0), AdEvent.AdEventType.COMPLETED);
        }
    }

    /** The skip control of IMA's ad UI: white text on dark grey, at the ad view's bottom right. */
    private void showSkipControl() {
        skipControl = new TextView(adViewProvider.getAdViewGroup().getContext());
        skipControl.setText("Skip");
        skipControl.setTextColor(Color.WHITE);
        skipControl.setBackgroundColor(Color.DKGRAY);
        skipControl.setPadding(24, 12, 24, 12);
        skipControl.setOnClickListener(view -> endAd(adPlaybackState.withSkippedAd(0, 0), AdEvent.AdEventType.SKIPPED));
        adViewProvider.getAdViewGroup().addView(skipControl, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
    }

    private void removeSkipControl() {
        if (skipControl != null) {
            adViewProvider.getAdViewGroup().removeView(skipControl);
            skipControl = null;
        }
    }

    /** The ad ended (played, or skipped by the user's tap): the content goes on. */
    private void endAd(AdPlaybackState state, AdEvent.AdEventType type) {
        handler.removeCallbacks(progress);
        removeSkipControl();
        update(state);
        send(type);
        ad = null;
        send(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
    }

    /** Runs the outcome of loading the ad tag on the main thread, unless the loader was stopped. */
    private void whileStarted(Runnable outcome) {
        handler.post(() -> {
            if (eventListener != null) {
                outcome.run();
            }
        });
    }

    private void loaded(Object adsId, Ad ad, Uri media) {
        this.ad = ad;
        // One pre-roll group at position 0 holding one ad, where ExoPlayer's loader builds a group
        // for each cue point in the ad response.
        update(new AdPlaybackState(adsId, 0).withAdCount(0, 1).withAdUri(0, 0, media)
                .withAdDurationsUs(new long[][] {{(long) (ad.getDuration() * C.MICROS_PER_SECOND)}}));
        send(AdEvent.AdEventType.LOADED);
    }

    private void update(AdPlaybackState state) {
        adPlaybackState = state;
        if (eventListener != null) {
            eventListener.onAdPlaybackState(state);
        }
    }

    private void send(AdEvent.AdEventType type) {
        if (builder.debugModeEnabled) {
            Log.d("ImaAdsLoader", type + " " + ad);
        }
        if (builder.adEventListener == null) {
            return;
        }
        Ad current = ad;
        builder.adEventListener.onAdEvent(new AdEvent() {
            @Override public AdEventType getType() { return type; }
            @Override public Ad getAd() { return current; }
            @Override public Map<String, String> getAdData() { return null; }
        });
    }

    private void error(AdError.AdErrorType type, AdError.AdErrorCode code, String message) {
        if (builder.adErrorListener == null) {
            return;
        }
        AdError error = new AdError(type, code, message);
        builder.adErrorListener.onAdError(new AdErrorEvent() {
            @Override public AdError getError() { return error; }
            @Override public Object getUserRequestContext() { return null; }
        });
    }
}
