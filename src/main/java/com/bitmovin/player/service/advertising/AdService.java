package com.bitmovin.player.service.advertising;

import android.view.ViewGroup;

import com.bitmovin.player.config.advertising.AdItem;

/** Plays the scheduled ads; while an ad plays, the player's controls reach it. */
public interface AdService {
    /**
     * Whether an ad is playing now; the player's controls reach this service only while one is.
     */
    boolean isAd();

    void scheduleAd(AdItem adItem);

    void skipAd();

    void setAdViewGroup(ViewGroup group);

    void play();

    void pause();

    void stop();

    void mute();

    void unmute();

    boolean isMuted();

    boolean isPaused();

    boolean isPlaying();

    int getVolume();

    void setVolume(int volume);

    double getAudioBufferLength();

    double getVideoBufferLength();
}
