/*
 * Declares the operations a player implementation exposes to apps: configuring it, attaching an
 * output surface, loading and unloading sources, and controlling playback and ads. It also covers
 * subtitle and audio tracks, video and audio qualities, volume, time and live time-shift queries,
 * playback speed and 360-degree viewing. It fixes only method signatures, so all behaviour lies in
 * implementing classes. Deprecated latency members sit beside getLowLatency, deprecated
 * buffer-length members beside getBuffer, and deprecated orientation and viewing-direction members
 * beside getVr.
 */
package com.bitmovin.player.api;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.bitmovin.player.config.PlayerConfiguration;
import com.bitmovin.player.config.Thumbnail;
import com.bitmovin.player.config.advertising.AdItem;
import com.bitmovin.player.config.live.LowLatencySynchronizationConfiguration;
import com.bitmovin.player.config.media.SourceConfiguration;
import com.bitmovin.player.config.media.SourceItem;
import com.bitmovin.player.config.quality.AudioQuality;
import com.bitmovin.player.config.quality.VideoQuality;
import com.bitmovin.player.config.track.AudioTrack;
import com.bitmovin.player.config.track.SubtitleTrack;
import com.bitmovin.player.config.track.SubtitleTrackController;
import com.bitmovin.player.config.vr.Vector3;
import com.bitmovin.player.config.vr.ViewingDirection;
import com.bitmovin.player.vr.VrRenderer;
import com.bitmovin.player.vr.orientation.OrientationProvider;

public interface PlayerAPI {
    void setup(PlayerConfiguration config);

    /**
     * Output can be attached either as a bare Surface or through a SurfaceHolder, so callers pick
     * whichever form their view provides.
     */
    void setSurface(Surface surface);

    void setSurface(SurfaceHolder holder);

    PlayerConfiguration getConfig();

    LowLatencyApi getLowLatency();

    BufferApi getBuffer();

    @Deprecated
    LowLatencySynchronizationConfiguration getCatchupConfiguration();

    @Deprecated
    void setCatchupConfiguration(LowLatencySynchronizationConfiguration catchupConfiguration);

    @Deprecated
    LowLatencySynchronizationConfiguration getFallbackConfiguration();

    @Deprecated
    void setFallbackConfiguration(LowLatencySynchronizationConfiguration fallbackConfiguration);

    void setAdViewGroup(ViewGroup adViewGroup);

    void scheduleAd(AdItem adScheduleItem);

    void play();

    void pause();

    void seek(double time);

    void timeShift(double targetTime);

    void skipAd();

    /**
     * Two load overloads exist: the deprecated one takes a SourceConfiguration, the other a single
     * SourceItem.
     */
    @Deprecated
    void load(SourceConfiguration sourceConfig);

    void load(SourceItem sourceItem);

    void unload();

    void destroy();

    SubtitleTrack[] getAvailableSubtitles();

    /**
     * Subtitle tracks are selected and removed by a string id, not by passing a SubtitleTrack
     * object, while getSubtitle returns the object.
     */
    void setSubtitle(String subtitleTrackId);

    void removeSubtitle(String subtitleTrackId);

    SubtitleTrack getSubtitle();

    @Deprecated
    SubtitleTrackController addSubtitle(SubtitleTrack subtitleTrack);

    AudioTrack[] getAvailableAudio();

    /**
     * Audio tracks are likewise chosen by string id, and getAudio returns the matching AudioTrack
     * object.
     */
    void setAudio(String audioTrackId);

    @Deprecated
    void setStereo(boolean state);

    @Deprecated
    boolean isStereo();

    AudioTrack getAudio();

    VideoQuality[] getAvailableVideoQualities();

    AudioQuality[] getAvailableAudioQualities();

    /**
     * Quality selection is also by string id; the current choice comes back as a VideoQuality or
     * AudioQuality object.
     */
    void setVideoQuality(String videoQualityId);

    void setAudioQuality(String audioQualityId);

    VideoQuality getVideoQuality();

    AudioQuality getAudioQuality();

    /**
     * These return the same quality types as getVideoQuality and getAudioQuality.
     */
    VideoQuality getPlaybackVideoData();

    AudioQuality getPlaybackAudioData();

    int getDroppedVideoFrames();

    void mute();

    void unmute();

    boolean isMuted();

    int getVolume();

    /**
     * Volume is an int level, while playback speed below is a float.
     */
    void setVolume(int volumeLevel);

    /**
     * Positions and durations here, in seek, in timeShift and in getThumbnail are doubles;
     * getThumbnail documents its argument as seconds.
     */
    double getCurrentTime();

    @Deprecated
    double getLatency();

    @Deprecated
    double getTargetLatency();

    @Deprecated
    void setTargetLatency(double targetLatency);

    double getDuration();

    @Deprecated
    double getAudioBufferLength();

    @Deprecated
    double getVideoBufferLength();

    /**
     *
     * @param seconds the time in seconds
     * @return the thumbnail at the given time
     */
    Thumbnail getThumbnail(double seconds);

    /**
     * Time shift has its own setter, timeShift taking a target time, and these two getters report
     * its maximum and current value.
     */
    double getMaxTimeShift();

    double getTimeShift();

    boolean isAd();

    boolean isLive();

    boolean isPlaying();

    boolean isPaused();

    boolean isStalled();

    float getPlaybackSpeed();

    void setPlaybackSpeed(float playbackSpeed);

    void preload();

    @Deprecated
    void setTouchOrientationProvider(OrientationProvider touchOrientationProvider);

    @Deprecated
    OrientationProvider getTouchOrientationProvider();

    @Deprecated
    void setGyroscopicOrientationProvider(OrientationProvider gyroscopicOrientationProvider);

    @Deprecated
    OrientationProvider getGyroscopicOrientationProvider();

    @Deprecated
    void setViewingDirectionChangeEventInterval(double viewingDirectionChangeEventIntervalMs);

    @Deprecated
    double getViewingDirectionChangeEventInterval();

    @Deprecated
    void setViewingDirectionChangeThreshold(double viewingDirectionChangeThreshold);

    @Deprecated
    double getViewingDirectionChangeThreshold();

    @Deprecated
    void setViewingDirection(ViewingDirection viewingDirection);

    @Deprecated
    ViewingDirection getViewingDirection();

    @Deprecated
    void moveViewingDirection(Vector3 positionDelta);

    @Deprecated
    void enableTouchControl();

    @Deprecated
    void disableTouchControl();

    @Deprecated
    boolean isTouchControlEnabled();

    @Deprecated
    void enableGyroscope();

    @Deprecated
    void disableGyroscope();

    @Deprecated
    boolean isGyroscopeEnabled();

    @Deprecated
    void setVrRenderer(VrRenderer vrRenderer);

    /**
     * Caps the selectable video bitrate, given as an int.
     */
    void setMaxSelectableVideoBitrate(int maxSelectableVideoBitrate);

    VrApi getVr();
}
