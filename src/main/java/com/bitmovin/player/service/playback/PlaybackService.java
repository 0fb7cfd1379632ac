/*
 * Two implementations are shown: DefaultPlaybackService drives the local engine and
 * CastRemoteControllerImpl drives a cast receiver, where setSeekMode does nothing and dropped
 * frames stay 0. Both clamp volume to 0..100.
 */
package com.bitmovin.player.service.playback;

import com.google.android.exoplayer2.SeekParameters;

/** Playback control of the loaded source. */
public interface PlaybackService {
    void play();

    void pause();

    void seek(double time);

    void timeShift(double offset);

    void setSeekMode(SeekParameters seekMode);

    void mute();

    void unmute();

    boolean isMuted();

    int getVolume();

    void setVolume(int volume);

    float getPlaybackSpeed();

    void setPlaybackSpeed(float speed);

    boolean isLive();

    boolean isPaused();

    boolean isPlaying();

    boolean isStalled();

    int getDroppedVideoFrames();
}
