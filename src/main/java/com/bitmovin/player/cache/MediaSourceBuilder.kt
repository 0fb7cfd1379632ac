/*
 * Turns a SourceItem into a playable ExoPlayer MediaSource. createMediaSource first builds a
 * DataSourceFactoryHolder of layered HTTP factories: one for data, one for manifests and, for HLS
 * only, one for variant playlists. It then picks a DASH, HLS, progressive or Smooth Streaming
 * factory by source type and attaches a DRM session manager. It builds the main source and merges
 * it with one side-loaded source per usable subtitle track. DRM managers for configurations that
 * keep sessions alive are reused through drmSessionManagerCache, keyed by the first DRM
 * configuration, and player settings are read from configService at build time.
 */
package com.bitmovin.player.cache

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import com.bitmovin.player.DrmProvider
import com.bitmovin.player.DrmSessionManagerCache
import com.telvatix.R
import com.bitmovin.player.SessionTrackingDrmManager
import com.bitmovin.player.config.drm.ClearKeyConfiguration
import com.bitmovin.player.config.drm.WidevineConfiguration
import com.bitmovin.player.config.media.MediaSourceType
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.config.network.HttpRequestType
import com.bitmovin.player.config.track.SubtitleTrack
import com.bitmovin.player.config.track.TrackType
import com.bitmovin.player.offline.OfflineSourceItem
import com.bitmovin.player.dash.BitmovinDashChunkSource
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser
import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor
import com.bitmovin.player.playback.cache.dash.source.BitmovinDashMediaSourceFactory
import com.bitmovin.player.playback.cache.dash.source.DrmLicenseHandler
import com.bitmovin.player.playback.media.hls.BitmovinHlsDataSourceFactory
import com.bitmovin.player.playback.media.hls.FragmentedMp4ExtractorFactory
import com.bitmovin.player.playback.cache.hls.playlist.BitmovinHlsPlaylistTracker
import com.bitmovin.player.playback.cache.hls.source.BitmovinHlsMediaSourceFactory
import com.bitmovin.player.playback.cache.smooth.BitmovinSsDataSourceFactory
import com.bitmovin.player.playback.cache.smooth.source.BitmovinSsMediaSourceFactory
import com.bitmovin.player.media.drm.ClearKeyMediaDrmCallback
import com.bitmovin.player.media.drm.DrmSessionErrorListener
import com.bitmovin.player.bandwidth.PlayerBandwidthMeter
import com.bitmovin.player.network.ContextualHttpDataSourceFactory
import com.bitmovin.player.network.ListeningHttpDataSourceFactory
import com.bitmovin.player.network.ConfiguredHttpDataSourceFactory
import com.bitmovin.player.network.UserAgentConfig
import com.bitmovin.player.network.ListeningHttpDataSource
import com.bitmovin.player.playback.subtitle.SubtitleSourceFactory
import com.bitmovin.player.service.config.ConfigProvider
import com.bitmovin.player.service.deficiency.DeficiencyService
import com.bitmovin.player.events.dispatch.EventEmitter
import com.bitmovin.player.util.currentSdkVersion
import com.bitmovin.player.util.extension.createWidevineDrmCallback
import com.bitmovin.player.util.extension.guessSubtitleFormat
import com.bitmovin.player.util.extension.secondsToMilliseconds
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.drm.MediaDrmCallback
import com.google.android.exoplayer2.drm.UnsupportedDrmException
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.SingleSampleMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.DefaultHlsDataSourceFactory
import com.google.android.exoplayer2.source.hls.HlsDataSourceFactory
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParserFactory
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistTracker
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.util.Util
import java.io.IOException

/**
 * Builds [MediaSource] from [SourceItem] according to source type
 */

internal open class MediaSourceBuilder(
    private val context: Context,
    private val eventEmitter: EventEmitter,
    private val configService: ConfigProvider,
    private val deficiencyService: DeficiencyService,
    private val bitmovinDashMediaSourceTimeDelegate: DrmLicenseHandler,
    private val drmSessionManagerCache: DrmSessionManagerCache,
    private val mainHandler: Handler
) {

    /**
     * Re-read from configService on every access rather than captured once, so each build uses the
     * configuration that is current when it runs.
     */
    private val playerConfiguration
        get() = configService.playerConfiguration

    /**
     * The order of steps matters. The data source factories come first because the chosen media
     * factory and the subtitle sources share them, and the DRM manager must be set on the factory
     * before createMediaSource is called so the built source uses it. A null source type fails
     * with IllegalArgumentException before any DRM work is done.
     */
    @Throws(IOException::class, IllegalArgumentException::class, UnsupportedDrmException::class)
    open fun createMediaSource(
        sourceItem: SourceItem,
        bandwidthMeter: PlayerBandwidthMeter,
        compositeSequenceableLoaderFactory: BufferAwareCompositeLoaderFactory
    ): MediaSource {
        val dataSourceFactoryHolder = createSourceDataSources(sourceItem, bandwidthMeter)

        // The when covers every MediaSourceType plus null. Every branch except progressive also
        // receives the composite loader factory.
        val mediaSourceFactory = when (sourceItem.type) {
            MediaSourceType.DASH -> createDashFactory(dataSourceFactoryHolder, compositeSequenceableLoaderFactory)
            MediaSourceType.HLS -> createHlsFactory(dataSourceFactoryHolder, compositeSequenceableLoaderFactory)
            MediaSourceType.PROGRESSIVE -> createProgressiveFactory(dataSourceFactoryHolder)
            MediaSourceType.SMOOTH -> createSmoothFactory(dataSourceFactoryHolder, compositeSequenceableLoaderFactory)
            null -> throw IllegalArgumentException("Media source type must not be null")
        }
        val drmSessionManager = createDrmSessionManager(sourceItem)
        // Sources without DRM configurations get DrmSessionManager.DUMMY here, so this call is
        // made for every source type.
        mediaSourceFactory.setDrmSessionManager(drmSessionManager)

        val item = createMediaItem(sourceItem)
        val videoMediaSource = mediaSourceFactory
            .createMediaSource(item)
            .also {
                // DRM session events are delivered on mainHandler and go to a
                // DrmSessionErrorListener built on deficiencyService.
                it.addDrmEventListener(mainHandler, DrmSessionErrorListener(deficiencyService))
            }

        // Subtitles load through the same data factory as media segments, so they share its
        // request type, bandwidth metering and download listener. If no track qualifies, the list
        // is empty.
        return videoMediaSource.mergeSources(
            createSubtitleSources(
                sourceItem,
                dataSourceFactoryHolder.dataDataSourceFactory
            )
        )
    }

    @Throws(UnsupportedDrmException::class)
    private fun createSmoothFactory(
        dataSourceFactoryHolder: DataSourceFactoryHolder,
        compositeSequenceableLoaderFactory: BufferAwareCompositeLoaderFactory
    ): BitmovinSsMediaSourceFactory {
        // Chunks are fetched through the data factory, while the manifest goes through the
        // manifest factory, which is tagged with the UNKNOWN request type.
        val smoothChunkDataSourceFactory = BitmovinSsDataSourceFactory(dataSourceFactoryHolder.dataDataSourceFactory)
        return BitmovinSsMediaSourceFactory(
            smoothChunkDataSourceFactory,
            dataSourceFactoryHolder.manifestDataSourceFactory
        ).setCompositeSequenceableLoaderFactory(compositeSequenceableLoaderFactory)
            .also {
                // The offset is applied only when it is set and not negative. A null or -1 leaves
                // the factory's own delay in place, while 0 is accepted.
                val liveEdgeOffset = playerConfiguration.liveConfiguration?.liveEdgeOffset
                if (liveEdgeOffset != null && liveEdgeOffset >= 0) {
                    it.setLivePresentationDelayMs(liveEdgeOffset.secondsToMilliseconds())
                }
            }
    }

    /**
     * Progressive media has no manifest, so only the data factory is used and no composite loader
     * factory is set.
     */
    @Throws(UnsupportedDrmException::class)
    private fun createProgressiveFactory(dataSourceFactoryHolder: DataSourceFactoryHolder): CachingProgressiveMediaSource.Factory =
        CachingProgressiveMediaSource.Factory(dataSourceFactoryHolder.dataDataSourceFactory)

    @Throws(UnsupportedDrmException::class)
    private fun createHlsFactory(
        dataSourceFactoryHolder: DataSourceFactoryHolder,
        compositeSequenceableLoaderFactory: BufferAwareCompositeLoaderFactory
    ): BitmovinHlsMediaSourceFactory {
        // createExtractorFactory is open, so a subclass can change how fragmented MP4 segments are
        // extracted.
        val extractorFactory = createExtractorFactory()
        val hlsDataSourceFactory = BitmovinHlsDataSourceFactory(
            dataSourceFactoryHolder.dataDataSourceFactory
        )
        // Segments load through the data factory, while playlists load through HlsTrackerFactory,
        // which uses the holder's manifest and variant factories.
        return BitmovinHlsMediaSourceFactory(hlsDataSourceFactory)
            .setExtractorFactory(extractorFactory)
            .setCompositeSequenceableLoaderFactory(compositeSequenceableLoaderFactory)
            .setPlaylistTrackerFactory(HlsTrackerFactory(dataSourceFactoryHolder))
    }

    @Throws(UnsupportedDrmException::class)
    private fun createDrmSessionManager(sourceItem: SourceItem): DrmSessionManager {
        // DRM session managers need API level 18 or higher; below that a source with DRM fails
        // here, while one without gets the DUMMY manager.
        if (currentSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR2 && sourceItem.drmConfigurations.isNotEmpty()) {
            throw UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME)
        }

        return when {
            // If any configuration asks to keep sessions alive, the manager is looked up by the
            // first configuration. For example, the first source with keep-alive configuration A
            // wraps a new DefaultDrmSessionManager in SessionTrackingDrmManager and stores it
            // under A. A later source whose first configuration is A gets that same instance back
            // from find.
            sourceItem.drmConfigurations.any { it.shouldKeepDrmSessionsAlive() } -> {
                val drmConfiguration = sourceItem.drmConfigurations.first() // always uses the first configuration

                drmSessionManagerCache.find(drmConfiguration)
                    ?: SessionTrackingDrmManager(createDefaultDrmSessionManager(sourceItem))
                        .also {
                            drmSessionManagerCache.store(drmConfiguration, it)
                        }
            }
            // A non-empty list without keep-alive gets a fresh manager on every call, and it is
            // not cached.
            sourceItem.drmConfigurations.size > 0 -> createDefaultDrmSessionManager(sourceItem)
            else -> DrmSessionManager.DUMMY
        }
    }

    @Throws(UnsupportedDrmException::class)
    private fun createDashFactory(
        dataSourceFactoryHolder: DataSourceFactoryHolder,
        compositeSequenceableLoaderFactory: BufferAwareCompositeLoaderFactory
    ): BitmovinDashMediaSourceFactory {
        // Negative tweak values are dropped by takeIf, just like an absent one, so the branch
        // default below applies (100 ms for low latency, 5000 ms otherwise).
        var minUpdateInterval: Int? =
            playerConfiguration.tweaksConfiguration?.localDynamicDashWindowUpdateInterval?.toDouble()
                ?.takeIf { it >= 0 }
                ?.toMillis()

        // The low-latency branch is chosen whenever a lowLatencyConfiguration exists. It ignores
        // liveEdgeOffset, setting a presentation delay of 0 and turning live edge correction off.
        return if (playerConfiguration.liveConfiguration?.lowLatencyConfiguration != null) {
            @Suppress("DEPRECATION")
            BitmovinDashMediaSourceFactory(
                BitmovinDashChunkSource.Factory(dataSourceFactoryHolder.dataDataSourceFactory),
                dataSourceFactoryHolder.manifestDataSourceFactory
            ).also {
                it.setLivePresentationDelayMs(0, true)
                it.setLiveEdgeCorrectionEnabled(false)
                it.setMinUpdateIntervalMs(minUpdateInterval ?: 100)
                // The DrmLicenseHandler passed to the constructor is handed to the factory only on
                // this low-latency path.
                it.setTimeDelegate(bitmovinDashMediaSourceTimeDelegate)
            }
        } else {
            // The standard path disables the event message track on the chunk source and uses
            // liveEdgeOffset under the same null-or-negative rule as Smooth Streaming.
            @Suppress("DEPRECATION")
            BitmovinDashMediaSourceFactory(
                BitmovinDashChunkSource.Factory(
                    dataSourceFactoryHolder.dataDataSourceFactory,
                    enableEventMessageTrack = false
                ),
                dataSourceFactoryHolder.manifestDataSourceFactory
            ).also {
                val liveEdgeOffset = playerConfiguration.liveConfiguration?.liveEdgeOffset
                if (liveEdgeOffset != null && liveEdgeOffset >= 0) {
                    it.setLivePresentationDelayMs(
                        liveEdgeOffset.secondsToMilliseconds(),
                        true
                    )
                }
                it.setMinUpdateIntervalMs(minUpdateInterval ?: 5000)
            }
        }.setManifestParser(DashManifestParser())
            .setCompositeSequenceableLoaderFactory(compositeSequenceableLoaderFactory)
    }

    /**
     * Create a data source with caching and bandwidth metering.
     */
    fun createSourceDataSources(
        sourceItem: SourceItem,
        bandwidthMeter: PlayerBandwidthMeter
    ): DataSourceFactoryHolder {
        applyConfiguration(bandwidthMeter, playerConfiguration)

        // The user agent combines the app name string with device details from ExoPlayer's Util.
        // It is built again on each call.
        val userAgent = Util.getUserAgent(context, context.getString(R.string.app_name))
        // Redirects between HTTP and HTTPS are not followed.
        val userAgentConfig = UserAgentConfig(
            userAgent = userAgent,
            bandwidthMeter = bandwidthMeter,
            connectTimeout = DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
            readTimeOut = DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS,
            crossProtocolRedirectEnabled = false,
            allowPlaylistHeaderForwarding = true
        )

        // This builds three factory chains, each layered the same way: a
        // ConfiguredHttpDataSourceFactory tagged with a request type, wrapped by
        // createRequestDataSource so finished downloads reach eventEmitter, then wrapped by
        // ContextualHttpDataSourceFactory with bandwidthMeter as transfer listener. This chain
        // carries the source's own request type.
        val configuredSourceDataSourceFactory = ConfiguredHttpDataSourceFactory(
            requestType = getRequestType(sourceItem),
            baseFactory = userAgentConfig,
            networkConfiguration = playerConfiguration.networkConfiguration
        )

        val bitmovinSourceDataSourceFactory = ContextualHttpDataSourceFactory(
            context = context,
            transferListener = bandwidthMeter,
            baseFactory = createRequestDataSource(
                getRequestType(sourceItem),
                configuredSourceDataSourceFactory,
                createDownloadFinishedListener(eventEmitter)
            )
        )

        // The manifest chain is always tagged UNKNOWN, whatever the source type.
        val configuredUnknownSourceDataSourceFactory = ConfiguredHttpDataSourceFactory(
            requestType = HttpRequestType.UNKNOWN,
            baseFactory = userAgentConfig,
            networkConfiguration = playerConfiguration.networkConfiguration
        )
        val bitmovinUnknownSourceDataSourceFactory = ContextualHttpDataSourceFactory(
            context = context,
            transferListener = bandwidthMeter,
            baseFactory = createRequestDataSource(
                HttpRequestType.UNKNOWN,
                configuredUnknownSourceDataSourceFactory,
                createDownloadFinishedListener(eventEmitter)
            )
        )

        // This configured factory is built for every source but is wrapped and used only in the
        // HLS case below.
        val configuredVariantSourceDataSourceFactory = ConfiguredHttpDataSourceFactory(
            requestType = HttpRequestType.MANIFEST_HLS_VARIANT,
            baseFactory = userAgentConfig,
            networkConfiguration = playerConfiguration.networkConfiguration
        )

        // Only HLS sources get a separate data source for variant playlists
        val bitmovinSourceVariantDataSourceFactory = if (sourceItem.type == MediaSourceType.HLS) {
            ContextualHttpDataSourceFactory(
                context = context,
                transferListener = bandwidthMeter,
                baseFactory = createRequestDataSource(
                    HttpRequestType.MANIFEST_HLS_VARIANT,
                    configuredVariantSourceDataSourceFactory,
                    createDownloadFinishedListener(eventEmitter)
                )
            )
        } else {
            // For DASH, Smooth and progressive sources the holder's variant factory stays null.
            null
        }
        // May be null when no cache is configured. It is passed on together with the finished
        // holder.
        val exoPlayerCache: Cache? = playerConfiguration.tweaksConfiguration?.exoPlayerCache

        val dataSourceFactoryHolder = DataSourceFactoryHolder(
            dataDataSourceFactory = bitmovinSourceDataSourceFactory,
            manifestDataSourceFactory = bitmovinUnknownSourceDataSourceFactory,
            variantDataSourceFactory = bitmovinSourceVariantDataSourceFactory
        )

        // Runs after all three chains exist and before the holder is returned, so callers only see
        // the holder after this step.
        configureDataSources(dataSourceFactoryHolder, sourceItem, exoPlayerCache)

        return dataSourceFactoryHolder
    }

    @Throws(UnsupportedDrmException::class)
    private fun createDefaultDrmSessionManager(sourceItem: SourceItem): DefaultDrmSessionManager {
        // Same API-level guard as in createDrmSessionManager, but applied regardless of how many
        // configurations there are.
        if (currentSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            throw UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME)
        }

        // Index 0 exists here because both calls from createDrmSessionManager happen only when
        // drmConfigurations is non-empty.
        val drmConfiguration = sourceItem.drmConfigurations[0]
        val userAgent = Util.getUserAgent(context, context.getString(R.string.app_name))

        // Only ClearKey and Widevine are supported, and any other configuration type throws. The
        // Widevine callback gets the user agent, the download listener and the network
        // configuration.
        val mediaDrmCallback: MediaDrmCallback = when (drmConfiguration) {
            is ClearKeyConfiguration -> ClearKeyMediaDrmCallback(drmConfiguration)
            is WidevineConfiguration -> createWidevineDrmCallback(
                drmConfiguration,
                userAgent,
                createDownloadFinishedListener(eventEmitter),
                playerConfiguration.networkConfiguration
            )
            else -> throw UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME)
        }
        // The UUID and the DrmProvider come from the same first configuration. Multi-session mode
        // is turned on for the built manager.
        return DefaultDrmSessionManager.Builder()
            .setUuidAndExoMediaDrmProvider(
                drmConfiguration.uuid,
                DrmProvider(deficiencyService, drmConfiguration)
            )
            .setMultiSession(true)
            .build(mediaDrmCallback).also {
                // An offline item with a stored drmId is switched to MODE_PLAYBACK with that key
                // set id, so the offline license is used. Without a drmId, the manager keeps its
                // default mode.
                if (sourceItem is OfflineSourceItem) {
                    sourceItem.drmId?.let { drmId ->
                        it.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, drmId)
                    }
                }
            }
    }

    /**
     * This is an open hook that subclasses can override. Every chain in createSourceDataSources
     * and the Widevine callback path get their listening layer from here or from
     * createDownloadFinishedListener.
     */
    open fun createRequestDataSource(
        httpRequestType: HttpRequestType,
        customizableDataSourceFactory: HttpDataSource.Factory,
        metricCallback: ListeningHttpDataSource.Listener
    ): ListeningHttpDataSourceFactory =
        ListeningHttpDataSourceFactory(
            httpRequestType,
            customizableDataSourceFactory,
            metricCallback
        )

    private fun createSubtitleSources(
        sourceItem: SourceItem,
        dataSourceFactory: DataSource.Factory
    ): List<MediaSource> {
        // Only TEXT tracks with a non-empty URL are considered. mapNotNull drops every track that
        // returns null, so skipped tracks leave no gap in the list.
        return sourceItem.subtitleTracks.mapNotNull { subtitleTrack ->
            if (subtitleTrack.type == TrackType.TEXT && !subtitleTrack.url.isNullOrEmpty()) {
                val subtitleUri = subtitleTrack.url ?: return@mapNotNull null
                // When no MIME type can be found, null.also reports deficiency 5002 with the
                // subtitle URI first and then yields null, so the track is skipped.
                val format = createSubtitleFormat(subtitleTrack) ?: return@mapNotNull null.also {
                    deficiencyService.reportDeficiency(5002, subtitleUri)
                }
                // C.TIME_UNSET is passed as the duration.
                SubtitleSourceFactory(
                    dataSourceFactory
                ).createMediaSource(
                    Uri.parse(subtitleTrack.url), format, C.TIME_UNSET
                )
            } else {
                null
            }
        }
    }

    private fun createSubtitleFormat(subtitleTrack: SubtitleTrack): Format? {
        // MIME type precedence is the explicit mimeType, then a guess from the URL, and otherwise
        // no format at all.
        val subtitleMime = subtitleTrack.mimeType
            ?: subtitleTrack.url.guessSubtitleFormat()
            ?: return null

        // A default track is flagged SELECTION_FLAG_DEFAULT. Every other track is flagged
        // SELECTION_FLAG_AUTOSELECT, so it can still be picked automatically.
        return Format.Builder()
            .setId(subtitleTrack.id)
            .setSampleMimeType(subtitleMime)
            .setSelectionFlags(if (subtitleTrack.isDefault) C.SELECTION_FLAG_DEFAULT else C.SELECTION_FLAG_AUTOSELECT)
            .setLanguage(subtitleTrack.language)
            .build()
    }

    /**
     * FLAG_ENABLE_EMSG_TRACK makes the fragmented MP4 extractor expose in-band event messages as a
     * track.
     */
    open fun createExtractorFactory() = FragmentedMp4ExtractorFactory(FragmentedMp4Extractor.FLAG_ENABLE_EMSG_TRACK)

    /**
     * Replaces the HLS media source's default playlist tracker. The data factory it is handed is
     * ignored, so playlists load through the holder's chains and carry their UNKNOWN and
     * MANIFEST_HLS_VARIANT request types.
     */
    private class HlsTrackerFactory(
        private val dataSourceFactoryHolder: DataSourceFactoryHolder
    ) : HlsPlaylistTracker.Factory {
        override fun createTracker(
            ignoredDataSourceFactory: HlsDataSourceFactory,
            loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
            playlistParserFactory: HlsPlaylistParserFactory
        ): HlsPlaylistTracker {
            val mainHlsDataSourceFactory = DefaultHlsDataSourceFactory(
                dataSourceFactoryHolder.manifestDataSourceFactory
            )
            val variantHlsDataSourceFactory = DefaultHlsDataSourceFactory(
                dataSourceFactoryHolder.variantDataSourceFactory!!
            )
            return BitmovinHlsPlaylistTracker(
                mainHlsDataSourceFactory,
                variantHlsDataSourceFactory,
                loadErrorHandlingPolicy,
                playlistParserFactory
            )
        }
    }
}
