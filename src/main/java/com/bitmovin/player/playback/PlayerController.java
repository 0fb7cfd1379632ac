/*
 * Wraps a SimpleExoPlayer built once in the constructor, and keeps its listeners, surface, volume,
 * speed, seek parameters and play-when-ready in fields that initializePlayer applies to the new
 * player. Each add or remove call updates both a stored set and the live player or media source.
 * prepare moves media source listeners from the old source to the new one before preparing. Live
 * and end positions come from the loader of an injected BufferAwareCompositeLoaderFactory and fall
 * back to the player's buffered position; start and safe live edge return C.TIME_UNSET without a
 * loader. After destroy the player is released, the sets are cleared, listener calls are ignored
 * and the player getters return fixed defaults.
 */
package com.bitmovin.player.playback;

import android.content.Context;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.bitmovin.player.abr.PlayerTrackSelector;
import com.bitmovin.player.bandwidth.PlayerBandwidthMeter;
import com.bitmovin.player.cache.BufferAwareCompositeLoader;
import com.bitmovin.player.cache.BufferAwareCompositeLoaderFactory;
import com.bitmovin.player.metadata.MetadataOutputListener;
import com.bitmovin.player.renderer.MetadataRenderersFactory;
import com.bitmovin.player.util.CastContextHolder;
import com.bitmovin.player.util.PlayerBuilderFactory;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.video.VideoListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class PlayerController {
    private PlayerBandwidthMeter bandwidthMeter;
    private Context context;
    private SimpleExoPlayer player;
    private BufferLoadControl loadControl;
    private RenderersFactory renderersFactory;
    /**
     * Set only by destroy; once true, every add and remove listener method returns early.
     */
    private boolean released = false;
    private Handler handler;
    private PlayerTrackSelector trackSelector;
    private MediaSource mediaSource;
    /**
     * The sets outlive the player so addListeners can attach them. Each is a CopyOnWriteArraySet,
     * so a listener added twice is stored once, and iterating while another thread adds does not
     * throw.
     */
    private Set<TextOutput> textOutputs;
    private Set<AnalyticsListener> analyticsListeners;
    private Set<VideoListener> videoListeners;
    private Set<MetadataOutput> metadataOutputs;
    private Set<MediaSourceEventListener> mediaSourceEventListeners;
    private Set<Player.EventListener> eventListeners;
    /**
     * Null until setLoaderFactory; every position query checks it before use.
     */
    private BufferAwareCompositeLoaderFactory loaderFactory;
    /**
     * At most one of surfaceHolder and surface is non-null, because each setter clears the other.
     */
    private SurfaceHolder surfaceHolder;
    private Surface surface;
    /**
     * Passed to the renderers factory in initializePlayer; it forwards each metadata item and its
     * time only to registered outputs that are MetadataOutputListener instances and skips the
     * rest.
     */
    private Function2<? super Metadata, Double, Unit> metadataCallback;
    /**
     * Taken from the CastContextHolder singleton and used only to build the player.
     */
    private final PlayerBuilderFactory playerBuilderFactory;

    /**
     * These hold the last values asked for, so initializePlayer can apply them;
     * getPlaybackParameters also returns the stored value when there is no player.
     */
    private PlaybackParameters playbackParameters;
    private float volume;
    private boolean playWhenReady;
    private SeekParameters seekParameters;

    public PlayerController(Context context_, Handler handler_, PlayerTrackSelector trackSelector_, BufferLoadControl loadControl_, PlayerBandwidthMeter bandwidthMeter_) {

        // metadataOutputs is still null at this point, but the lambda reads the field only when it
        // runs, after createListenerSets, so outputs added later are reached too.
        metadataCallback = (metadata, time) -> {
            for (MetadataOutput output: metadataOutputs) {
                if (output instanceof MetadataOutputListener) {
                    ((MetadataOutputListener) output).handleMetadata(metadata, time);
                }
            }
            return Unit.INSTANCE;
        };

        playerBuilderFactory = CastContextHolder.getInstance();

        handler = handler_;
        trackSelector = trackSelector_;
        loadControl = loadControl_;
        context = context_;
        bandwidthMeter = bandwidthMeter_;
        // Defaults are normal speed, full volume, paused and default seek parameters, which
        // initializePlayer then pushes to the player.
        playbackParameters = PlaybackParameters.DEFAULT;
        volume = 1;
        playWhenReady = false;
        seekParameters = SeekParameters.DEFAULT;

        // The sets must exist before initializePlayer, because its addListeners call iterates
        // them.
        createListenerSets();
        initializePlayer();
    }

    /**
     * Attaches every stored player listener. Media source listeners are handled by
     * addMediaSourceListeners instead, since they belong to the source and not to the player.
     */
    private void addListeners() {
        for (AnalyticsListener listener: analyticsListeners) {
            player.addAnalyticsListener(listener);
        }
        for (TextOutput output: textOutputs) {
            player.addTextOutput(output);
        }
        for (VideoListener listener: videoListeners) {
            player.addVideoListener(listener);
        }
        for (MetadataOutput output: metadataOutputs) {
            player.addMetadataOutput(output);
        }
        for (Player.EventListener listener: eventListeners) {
            player.addListener(listener);
        }
    }

    /**
     * Registers each stored listener on the current source, with callbacks posted through the
     * injected handler.
     */
    private void addMediaSourceListeners(){
        for (MediaSourceEventListener listener: mediaSourceEventListeners){
            mediaSource.addEventListener(handler, listener);
        }
    }

    /**
     * Empties the sets so the controller drops its references to listeners; the sets themselves
     * remain in place.
     */
    private void clearListeners() {
        if (analyticsListeners != null) {
            analyticsListeners.clear();
        }
        if (textOutputs != null) {
            textOutputs.clear();
        }
        if (videoListeners != null) {
            videoListeners.clear();
        }
        if (metadataOutputs != null) {
            metadataOutputs.clear();
        }
        if (mediaSourceEventListeners != null) {
            mediaSourceEventListeners.clear();
        }
        if (eventListeners != null) {
            eventListeners.clear();
        }
    }

    private boolean isReleased() {
        return released;
    }

    /**
     * Listeners come off the source and the player before release, and removeListeners needs
     * player still non-null, so this order matters. mediaSource keeps its reference.
     */
    private void releasePlayer() {
        if (mediaSource != null){
            removeMediaSourceListeners();
        }
        if (player != null) {
            removeListeners();
            player.release();
            player = null;
        }
        renderersFactory = null;
    }

    /**
     * Mirrors addListeners; callers must make sure player is non-null.
     */
    private void removeListeners() {
        for (AnalyticsListener listener: analyticsListeners) {
            player.removeAnalyticsListener(listener);
        }
        for (TextOutput output: textOutputs) {
            player.removeTextOutput(output);
        }
        for (VideoListener listener: videoListeners) {
            player.removeVideoListener(listener);
        }
        for (MetadataOutput output: metadataOutputs) {
            player.removeMetadataOutput(output);
        }
        for (Player.EventListener listener: eventListeners) {
            player.removeListener(listener);
        }
    }

    private void removeMediaSourceListeners(){
        for (MediaSourceEventListener listener: mediaSourceEventListeners) {
            mediaSource.removeEventListener(listener);
        }
    }

    /**
     * Builds the player through the factory with the injected track selector, load control and
     * bandwidth meter, then reattaches the stored listeners and restores the stored state.
     */
    private void initializePlayer() {
        MetadataRenderersFactory metadataRenderersFactory = new MetadataRenderersFactory(context, metadataCallback);
        renderersFactory = metadataRenderersFactory;
        player = playerBuilderFactory.createPlayerBuilder(context, metadataRenderersFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .setBandwidthMeter(bandwidthMeter)
                .build();
        addListeners();

        // A raw surface is checked first, but the setters ensure only one of the two is ever set.
        if (surface != null) {
            player.setVideoSurface(surface);
        } else if (surfaceHolder != null) {
            player.setVideoSurfaceHolder(surfaceHolder);
        }
        player.setPlaybackParameters(playbackParameters);
        player.setVolume(volume);
        player.setPlayWhenReady(playWhenReady);
        player.setSeekParameters(seekParameters);
    }

    private void createListenerSets() {
        analyticsListeners = new CopyOnWriteArraySet<>();
        textOutputs = new CopyOnWriteArraySet<>();
        videoListeners = new CopyOnWriteArraySet<>();
        metadataOutputs = new CopyOnWriteArraySet<>();
        mediaSourceEventListeners = new CopyOnWriteArraySet<>();
        eventListeners = new CopyOnWriteArraySet<>();
    }

    /**
     * Returns C.TIME_UNSET when no provider or loader exists, marking the start as unknown.
     */
    public long getStartPosition() {
        if (loaderFactory == null) {
            return C.TIME_UNSET;
        }
        BufferAwareCompositeLoader loader = loaderFactory.getLoader();
        if (loader == null) {
            return C.TIME_UNSET;
        } else {
            // Start of the primary buffer; getSafeLiveEdge reads the secondary buffer's start
            // instead.
            return loader.getPrimaryBufferStartPositionUs();
        }
    }

    /**
     * Returns the end of the primary buffer in microseconds; without a factory or a loader it
     * falls back to getBufferedPosition, which is also in microseconds.
     */
    public long getLivePosition() {
        if (loaderFactory == null) {
            return getBufferedPosition();
        }
        BufferAwareCompositeLoader loader = loaderFactory.getLoader();
        if (loader == null) {
            return getBufferedPosition();
        } else {
            return loader.getPrimaryBufferedPositionUs();
        }
    }

    /**
     * The player reports milliseconds and the result is scaled to microseconds, so 12,500 ms
     * buffered returns 12,500,000. With no player, getCurrentPosition gives 0, so the result is 0.
     */
    public long getBufferedPosition() {
        long result;
        if (player != null) {
            result = player.getBufferedPosition();
        } else {
            result = getCurrentPosition();
        }
        // milliseconds to microseconds
        return result * 1000;
    }

    /**
     * Same fallbacks as getLivePosition, but reads the end of the secondary buffer.
     */
    public long getEndPosition() {
        if (loaderFactory == null) {
            return getBufferedPosition();
        }
        BufferAwareCompositeLoader loader = loaderFactory.getLoader();
        if (loader == null) {
            return getBufferedPosition();
        } else {
            return loader.getSecondaryBufferedPositionUs();
        }
    }

    /**
     * This getter and the player getters below return a fixed default when player is null, which
     * is the case after destroy.
     */
    public Object getCurrentManifest() {
        if (player != null) {
            return player.getCurrentManifest();
        }
        return null;
    }

    /**
     * Milliseconds, unlike the microsecond buffer positions above.
     */
    public long getCurrentPosition() {
        if (player != null) {
            return player.getCurrentPosition();
        }
        return 0;
    }

    public Timeline getCurrentTimeline() {
        if (player != null) {
            return player.getCurrentTimeline();
        }
        return Timeline.EMPTY;
    }

    public int getCurrentWindowIndex() {
        if (player != null) {
            return player.getCurrentWindowIndex();
        }
        // No player; callers must not use it as an index.
        return C.INDEX_UNSET;
    }

    public long getDuration() {
        if (player != null) {
            return player.getDuration();
        }
        return C.TIME_UNSET;
    }

    public boolean getPlayWhenReady() {
        if (player != null) {
            return player.getPlayWhenReady();
        }
        return false;
    }

    public PlaybackParameters getPlaybackParameters() {
        if (player != null) {
            return player.getPlaybackParameters();
        }
        return playbackParameters;
    }

    public int getPlaybackState() {
        if (player != null) {
            return player.getPlaybackState();
        }
        return Player.STATE_IDLE;
    }

    public int getRendererCount() {
        if (player != null) {
            return player.getRendererCount();
        }
        return 0;
    }

    /**
     * Returns the secondary buffer's start in microseconds, or C.TIME_UNSET when there is no
     * factory or loader.
     */
    public long getSafeLiveEdge() {
        if (loaderFactory == null) {
            return C.TIME_UNSET;
        }
        BufferAwareCompositeLoader loader = loaderFactory.getLoader();
        if (loader == null) {
            return C.TIME_UNSET;
        } else {
            return loader.getSecondaryBufferStartPositionUs();
        }
    }

    /**
     * Sets released first, then detaches listeners and releases the player, then clears the sets.
     * A second call releases nothing further, because player is then null and the sets are empty.
     */
    public void destroy() {
        released = true;
        releasePlayer();
        clearListeners();
    }

    /**
     * Clears the stored flag as well; the player is stopped, not released, so prepare can be
     * called again.
     */
    public void stop() {
        playWhenReady = false;
        if (player != null) {
            player.stop();
        }
    }

    /**
     * Each add or remove method below changes the stored set and, when present, the live player or
     * source, so a listener's state stays the same on both. Null arguments and calls after destroy
     * are ignored.
     */
    public void removeEventListener(Player.EventListener listener) {
        if (isReleased() || listener == null) {
            return;
        }
        eventListeners.remove(listener);
        if (player != null) {
            player.removeListener(listener);
        }
    }

    public void removeAnalyticsListener(AnalyticsListener listener) {
        if (isReleased() || listener == null) {
            return;
        }
        analyticsListeners.remove(listener);
        if (player != null) {
            player.removeAnalyticsListener(listener);
        }
    }

    /**
     * Does nothing once the player is released, and the new source is then not stored. Passing the
     * same source again removes its listeners and then adds them back.
     */
    public void prepare(MediaSource mediaSource) {
        if (player != null) {
            // Listeners registered earlier on the set are attached before prepare so early source
            // events reach them, after they are taken off the source prepared before.
            if (this.mediaSource != null) {
                removeMediaSourceListeners();
            }
            this.mediaSource = mediaSource;
            addMediaSourceListeners();
            player.prepare(this.mediaSource);
        }
    }

    public void removeTextOutput(TextOutput output) {
        if (isReleased() || output == null) {
            return;
        }
        textOutputs.remove(output);
        if (player != null) {
            player.removeTextOutput(output);
        }
    }

    /**
     * Position is in milliseconds and is ignored when there is no player.
     */
    public void seekTo(long position) {
        if (player != null) {
            player.seekTo(position);
        }
    }

    /**
     * The value is stored even with no player and is read again by initializePlayer.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (player != null) {
            player.setPlayWhenReady(playWhenReady);
        }
    }

    public void removeMetadataOutput(MetadataOutput output) {
        if (isReleased() || output == null) {
            return;
        }
        metadataOutputs.remove(output);
        if (player != null) {
            player.removeMetadataOutput(output);
        }
    }

    public void setVolume(float volume_) {
        // Clamps to the range 0 to 1, so 1.5 stores 1 and -0.2 stores 0; the clamped value is what
        // reaches the player.
        volume = Math.min(1, Math.max(0, volume_));
        if (player != null) {
            player.setVolume(volume);
        }
    }

    /**
     * index must be below getRendererCount; with no player the result does not depend on index.
     */
    public int getRendererType(int index) {
        if (player != null) {
            return player.getRendererType(index);
        }
        return C.TRACK_TYPE_UNKNOWN;
    }

    /**
     * Acts on mediaSource rather than on the player; before the first prepare only the set
     * changes.
     */
    public void removeMediaSourceEventListener(MediaSourceEventListener listener) {
        if (isReleased() || listener == null) {
            return;
        }
        mediaSourceEventListeners.remove(listener);
        if (mediaSource != null) {
            mediaSource.removeEventListener(listener);
        }
    }

    public void setPlaybackParameters(PlaybackParameters playbackParameters_) {
        playbackParameters = playbackParameters_;
        if (player != null) {
            player.setPlaybackParameters(playbackParameters);
        }
    }

    public void addEventListener(Player.EventListener listener) {
        if (isReleased() || listener == null) {
            return;
        }
        eventListeners.add(listener);
        if (player != null) {
            player.addListener(listener);
        }
    }

    public void addAnalyticsListener(AnalyticsListener listener) {
        if (isReleased() || listener == null) {
            return;
        }
        analyticsListeners.add(listener);
        if (player != null) {
            player.addAnalyticsListener(listener);
        }
    }

    public void addTextOutput(TextOutput output) {
        if (isReleased() || output == null) {
            return;
        }
        textOutputs.add(output);
        if (player != null) {
            player.addTextOutput(output);
        }
    }

    /**
     * The listener is passed on as a Player.EventListener, so it shares eventListeners and the
     * same rules.
     */
    public void addTimelineListener(TimelineListener listener) {
        addEventListener(listener);
    }

    public void removeTimelineListener(TimelineListener listener) {
        removeEventListener(listener);
    }

    public void addMetadataOutput(MetadataOutput output) {
        if (isReleased() || output == null) {
            return;
        }
        metadataOutputs.add(output);
        if (player != null) {
            player.addMetadataOutput(output);
        }
    }

    /**
     * Before the first prepare the listener is only stored, and prepare then attaches it to the
     * new source.
     */
    public void addMediaSourceEventListener(MediaSourceEventListener listener) {
        if (isReleased() || listener == null) {
            return;
        }
        mediaSourceEventListeners.add(listener);
        if (mediaSource != null) {
            mediaSource.addEventListener(handler, listener);
        }
    }

    /**
     * Clears any stored Surface, so initializePlayer would apply this holder.
     */
    public void setSurfaceHolder(SurfaceHolder holder) {
        surfaceHolder = holder;
        surface = null;

        if (player != null) {
            player.setVideoSurfaceHolder(holder);
        }
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
        surfaceHolder = null;

        if (player != null) {
            player.setVideoSurface(surface);
        }
    }

    /**
     * The factory is read only by the position queries; setting null returns them to their
     * fallbacks.
     */
    public void setLoaderFactory(BufferAwareCompositeLoaderFactory loaderFactory) {
        this.loaderFactory = loaderFactory;
    }

    public BufferAwareCompositeLoaderFactory getLoaderFactory() {
        return loaderFactory;
    }

    /**
     * Stored before the null check, so the value is kept while no player exists.
     */
    public void setSeekParameters(SeekParameters seekParams) {
        seekParameters = seekParams;
        if (player == null) {
            return;
        }
        player.setSeekParameters(seekParams);
    }
}
