/*
 * Stand-in for the remote media client of a session with the stand-in receiver (see CastReceiver):
 * load (keeping the request's custom data in the status), play, pause, seek, active tracks and stream mute change the receiver's media status, whose
 * position moves on with the app's clock while it plays, and each change calls the registered
 * callbacks. Commands give a pending result that has succeeded (told on the main thread).
 */
package com.telvatix.host.cast;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.MediaError;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@Implements(RemoteMediaClient.class)
public class ShadowRemoteMediaClient {

    private final List<RemoteMediaClient.Callback> callbacks = new ArrayList<>();
    private MediaInfo media;
    private MediaStatus status;
    private int state = MediaStatus.PLAYER_STATE_IDLE;
    private long position;
    private long since;
    private long[] activeTracks = new long[0];
    private boolean streamMute;
    private String customData;
    private final Map<RemoteMediaClient.ProgressListener, Runnable> progressListeners = new LinkedHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    @Implementation
    protected void registerCallback(RemoteMediaClient.Callback callback) {
        callbacks.add(callback);
    }

    @Implementation
    protected void unregisterCallback(RemoteMediaClient.Callback callback) {
        callbacks.remove(callback);
    }

    /** Tells the listener the position every period while media is loaded, as the receiver does. */
    @Implementation
    protected boolean addProgressListener(RemoteMediaClient.ProgressListener listener, long period) {
        removeProgressListener(listener);
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                if (media != null) {
                    listener.onProgressUpdated(getApproximateStreamPosition(), media.getStreamDuration());
                }
                main.postDelayed(this, period);
            }
        };
        progressListeners.put(listener, tick);
        main.postDelayed(tick, period);
        return true;
    }

    @Implementation
    protected void removeProgressListener(RemoteMediaClient.ProgressListener listener) {
        Runnable tick = progressListeners.remove(listener);
        if (tick != null) {
            main.removeCallbacks(tick);
        }
    }

    @Implementation
    protected MediaInfo getMediaInfo() {
        return media;
    }

    @Implementation
    protected MediaStatus getMediaStatus() {
        return status;
    }

    @Implementation
    protected long getApproximateStreamPosition() {
        if (media == null) {
            return 0;
        }
        long played = state == MediaStatus.PLAYER_STATE_PLAYING ? SystemClock.elapsedRealtime() - since : 0;
        return Math.min(position + played, media.getStreamDuration());
    }

    @Implementation
    protected PendingResult<RemoteMediaClient.MediaChannelResult> load(MediaLoadRequestData request) {
        MediaInfo info = request.getMediaInfo();
        List<MediaTrack> tracks = new ArrayList<>();
        for (String language : CastReceiver.LANGUAGES) {
            tracks.add(new MediaTrack.Builder(tracks.size() + 1, MediaTrack.TYPE_AUDIO).setLanguage(language).build());
        }
        // Whatever the request's media says of stream type, duration and tracks, the status shows
        // a buffered stream of CastReceiver.DURATION_MS with one audio track per CastReceiver
        // language, with ids counting from 1.
        media = new MediaInfo.Builder(info.getContentId()).setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setContentType(info.getContentType())
                .setMetadata(info.getMetadata()).setCustomData(info.getCustomData())
                .setStreamDuration(CastReceiver.DURATION_MS).setMediaTracks(tracks).build();
        customData = request.getCustomData() != null ? request.getCustomData().toString() : null;
        activeTracks = request.getActiveTrackIds() != null ? request.getActiveTrackIds() : new long[0];
        boolean autoplay = request.getAutoplay() == null || request.getAutoplay();
        return update(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, request.getCurrentTime(), true);
    }

    @Implementation
    protected PendingResult<RemoteMediaClient.MediaChannelResult> play() {
        return update(MediaStatus.PLAYER_STATE_PLAYING, getApproximateStreamPosition(), false);
    }

    @Implementation
    protected PendingResult<RemoteMediaClient.MediaChannelResult> pause() {
        return update(MediaStatus.PLAYER_STATE_PAUSED, getApproximateStreamPosition(), false);
    }

    @Implementation
    protected PendingResult<RemoteMediaClient.MediaChannelResult> seek(MediaSeekOptions options) {
        int resume = options.getResumeState();
        // Seeking to the live edge is not handled here: only the options' position is used, kept
        // within the media's length.
        return update(resume == RemoteMediaClient.RESUME_STATE_PLAY ? MediaStatus.PLAYER_STATE_PLAYING
                : resume == RemoteMediaClient.RESUME_STATE_PAUSE ? MediaStatus.PLAYER_STATE_PAUSED : state, options.getPosition(), false);
    }

    @Implementation
    protected PendingResult<RemoteMediaClient.MediaChannelResult> setActiveMediaTracks(long[] trackIds) {
        activeTracks = trackIds;
        return update(state, getApproximateStreamPosition(), false);
    }

    @Implementation
    protected PendingResult<RemoteMediaClient.MediaChannelResult> setStreamMute(boolean mute) {
        streamMute = mute;
        return update(state, getApproximateStreamPosition(), false);
    }

    private PendingResult<RemoteMediaClient.MediaChannelResult> update(int state, long position, boolean newMedia) {
        // With no media loaded, a command changes nothing and gives null, where the library gives
        // a PendingResult.
        if (media == null) {
            return null;
        }
        this.state = state;
        this.position = Math.max(0, Math.min(position, media.getStreamDuration()));
        since = SystemClock.elapsedRealtime();
        status = new MediaStatus(media, 1, 1, 1, state, MediaStatus.IDLE_REASON_NONE, this.position, MediaStatus.COMMAND_PAUSE
                | MediaStatus.COMMAND_SEEK, 1, streamMute, activeTracks, 0, 0, customData, 0, null, false, null, null, null, null);
        // Callbacks run at once, on the caller's thread, before the command returns; the library
        // calls them only when the receiver's new status arrives.
        for (RemoteMediaClient.Callback callback : new ArrayList<>(callbacks)) {
            callback.onStatusUpdated();
            if (newMedia) {
                callback.onMetadataUpdated();
            }
        }
        return new Done();
    }

    /** A command's result: it has succeeded. */
    private final class Done extends PendingResult<RemoteMediaClient.MediaChannelResult> implements RemoteMediaClient.MediaChannelResult {
        @Override public Status getStatus() { return Status.RESULT_SUCCESS; }
        @Override public JSONObject getCustomData() { return null; }
        @Override public MediaError getMediaError() { return null; }
        @Override public RemoteMediaClient.MediaChannelResult await() { return this; }
        @Override public RemoteMediaClient.MediaChannelResult await(long time, TimeUnit unit) { return this; }
        @Override public void cancel() { }
        @Override public boolean isCanceled() { return false; }
        /**
         * The result is posted to the main thread even when it is already known, and a timeout
         * given with the callback is ignored.
         */
        @Override public void setResultCallback(ResultCallback<? super RemoteMediaClient.MediaChannelResult> callback) { main.post(() -> callback.onResult(this)); }
        @Override public void setResultCallback(ResultCallback<? super RemoteMediaClient.MediaChannelResult> callback, long time, TimeUnit unit) { setResultCallback(callback); }
    }
}
