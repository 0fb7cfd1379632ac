/*
 * Gathers the player's configuration parts; six start as fresh default instances, while the
 * network and advertising parts stay null until set, so readers must check those two for null.
 * Setters replace a part by reference and accept null, after which its getter returns null too.
 * setSourceItem drops any earlier sources and start offset by building a new SourceConfiguration.
 */
package com.bitmovin.player.config;

import com.bitmovin.player.config.advertising.AdvertisingConfiguration;
import com.bitmovin.player.config.buffer.BufferConfiguration;
import com.bitmovin.player.config.live.LiveConfiguration;
import com.bitmovin.player.config.media.SourceConfiguration;
import com.bitmovin.player.config.network.NetworkConfiguration;
import com.bitmovin.player.config.media.SourceItem;

/** Everything the player is set up with: the source and how to play it. */
public class PlayerConfiguration extends Configuration {
    private SourceConfiguration sourceConfiguration = new SourceConfiguration();
    private PlaybackConfiguration playbackConfiguration = new PlaybackConfiguration();
    private TweaksConfiguration tweaksConfiguration = new TweaksConfiguration();
    private AdaptationConfiguration adaptationConfiguration = new AdaptationConfiguration();
    private BufferConfiguration bufferConfiguration = new BufferConfiguration();
    private LiveConfiguration liveConfiguration = new LiveConfiguration();
    /**
     * No default instance, so null here means no network part was set.
     */
    private NetworkConfiguration networkConfiguration;
    private AdvertisingConfiguration advertisingConfiguration;

    public SourceConfiguration getSourceConfiguration() { return sourceConfiguration; }

    public void setSourceConfiguration(SourceConfiguration configuration) { this.sourceConfiguration = configuration; }

    /** The first source of the source configuration, or null. */
    public SourceItem getSourceItem() {
        // The null check covers a source configuration cleared through its setter; an empty list
        // also yields null via getFirstSourceItem.
        return sourceConfiguration == null ? null : sourceConfiguration.getFirstSourceItem();
    }

    public void setSourceItem(SourceItem sourceItem) {
        // A fresh SourceConfiguration drops earlier items and resets the start offset to NaN and
        // its reference to null; for example, after items a and b, setSourceItem(c) leaves only c.
        sourceConfiguration = new SourceConfiguration();
        // A null item is still added, so getSourceItem then returns null while the list holds one
        // entry.
        sourceConfiguration.addSourceItem(sourceItem);
    }

    public PlaybackConfiguration getPlaybackConfiguration() { return playbackConfiguration; }

    public void setPlaybackConfiguration(PlaybackConfiguration configuration) { this.playbackConfiguration = configuration; }

    public TweaksConfiguration getTweaksConfiguration() { return tweaksConfiguration; }

    public void setTweaksConfiguration(TweaksConfiguration configuration) { this.tweaksConfiguration = configuration; }

    public AdaptationConfiguration getAdaptationConfiguration() { return adaptationConfiguration; }

    public void setAdaptationConfiguration(AdaptationConfiguration configuration) { this.adaptationConfiguration = configuration; }

    public BufferConfiguration getBufferConfiguration() { return bufferConfiguration; }

    public void setBufferConfiguration(BufferConfiguration configuration) { this.bufferConfiguration = configuration; }

    public LiveConfiguration getLiveConfiguration() { return liveConfiguration; }

    public void setLiveConfiguration(LiveConfiguration configuration) { this.liveConfiguration = configuration; }

    public NetworkConfiguration getNetworkConfiguration() { return networkConfiguration; }

    public void setNetworkConfiguration(NetworkConfiguration configuration) { this.networkConfiguration = configuration; }

    public AdvertisingConfiguration getAdvertisingConfiguration() { return advertisingConfiguration; }

    public void setAdvertisingConfiguration(AdvertisingConfiguration configuration) { this.advertisingConfiguration = configuration; }
}
