/*
 * Fetches, renews or releases a Widevine offline license for one piece of offline content and
 * stores the result in that content's DRM file. run() calls fetchLicense() and reports the
 * outcome, or any exception, to the Callback given through setListener, so the listener must be
 * set before the task runs. fetchLicense() reads the stored track states and DRM setup, then
 * keeps, renews, replaces, fetches for the first time or clears the license. Fetching a new
 * license loads the source's manifest to find a Format that carries DRM init data.
 */
package com.bitmovin.player.offline.service.download

import android.net.Uri
import com.bitmovin.player.config.drm.DRMConfiguration
import com.bitmovin.player.config.drm.WidevineConfiguration
import com.bitmovin.player.config.media.MediaSourceType
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.network.UserAgentConfig
import com.bitmovin.player.offline.OfflineContent
import com.bitmovin.player.offline.OfflineConstants
import com.bitmovin.player.offline.drm.DrmFileStore
import com.bitmovin.player.offline.drm.FileHandlerFactory.createHandler
import com.bitmovin.player.offline.file.create
import com.bitmovin.player.offline.trackStateFile
import com.bitmovin.player.offline.drmFile
import com.bitmovin.player.util.drm.DrmLicenseUtil
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.drm.DrmSession.DrmSessionException
import com.google.android.exoplayer2.drm.UnsupportedDrmException
import com.google.android.exoplayer2.offline.StreamKey
import com.google.android.exoplayer2.source.dash.DashUtil
import com.google.android.exoplayer2.source.dash.manifest.DashManifest
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.ParsingLoadable
import com.google.android.exoplayer2.Format
import java.io.IOException

/**
 * With releaseWhenNoTracks set, an empty track state file clears the stored DRM setup. streamKeys
 * chooses which DASH representation supplies the license format, and only the first key is used.
 */
internal class OfflineDrmLicenseTask(
    private val offlineContent: OfflineContent,
    private val userAgent: String,
    private val releaseWhenNoTracks: Boolean = true,
    private val streamKeys: List<StreamKey>? = null

) : Runnable {

    private var listener: Callback? = null

    fun setListener(listener: Callback?) {
        this.listener = listener
    }

    /**
     * Returns true after a renewal, after a release-and-refetch, after a successful first fetch,
     * or when an existing setup was cleared. Returns false when there is no Widevine
     * configuration, when the license never expires, or when a first fetch finds no format.
     */
    @Throws(IOException::class, DrmSessionException::class, UnsupportedDrmException::class, InterruptedException::class)
    fun fetchLicense(): Boolean {
        // Only a Widevine configuration is considered; any other source falls through to false at
        // the end.
        offlineContent.sourceItem.getDrmConfiguration(WidevineConfiguration.UUID)?.let { drmConfiguration ->
            val trackStore = create(trackStateFile(offlineContent))
            val downloadedTrackStates = trackStore.load(*OfflineConstants.TRACK_KEY_DESERIALIZERS)
            val fileStore = createHandler(drmFile(offlineContent))
            val currentDrmOfflineSetup = fileStore.read()

            // With the default releaseWhenNoTracks=true, an empty track state file skips all
            // license work and clears the DRM file instead. With false, license work goes ahead
            // even when no tracks are stored.
            if (!releaseWhenNoTracks || !downloadedTrackStates.isEmpty()) {
                if (currentDrmOfflineSetup?.isNotEmpty() == true) {
                    // Uses the nullable Pair destructuring from DownloadFormats. If no pair comes
                    // back, both values are null, neither equals Long.MAX_VALUE, and the code goes
                    // on to renewal or release.
                    val (renewalTime, expirationTime) = DrmLicenseUtil.getLicenseDurationRemaining(
                        currentDrmOfflineSetup,
                        drmConfiguration.licenseUrl,
                        userAgent
                    )

                    // Both values at Long.MAX_VALUE mean the license is unlimited, so nothing is
                    // fetched and false is returned.
                    if (renewalTime == Long.MAX_VALUE && expirationTime == Long.MAX_VALUE) {
                        // Offline license does not expire.
                        return false
                    } else if (drmConfiguration.isLicenseRenewable) {
                        // Offline license expires, attempt to renew it.
                        DrmLicenseUtil.renewLicense(
                            currentDrmOfflineSetup,
                            drmConfiguration,
                            userAgent
                        )
                        return true
                    } else {
                        // Offline license expires, release it and fetch a new one.
                        try {
                            // A failed release is only logged, so a new license is still fetched
                            // afterwards.
                            DrmLicenseUtil.releaseLicense(
                                currentDrmOfflineSetup,
                                drmConfiguration,
                                userAgent
                            )
                        } catch (e: DrmSessionException) {
                            logger.debug(DrmLicenseUtil.RELEASE_LICENSE_ERROR_MESSAGE, e)
                            e.printStackTrace()
                        }
                        writeFormat(drmConfiguration, fileStore, streamKeys)
                        return true
                    }

                } else {
                    // No existing offline setup, fetch a new one.
                    return writeFormat(drmConfiguration, fileStore, streamKeys)
                }
            } else {
                // Remove drm state, as there are no tracks to download
                fileStore.clear()
                // True only when a setup existed before the clear; false when the DRM file held
                // nothing.
                return currentDrmOfflineSetup != null
            }
        }
        return false
    }

    override fun run() {
        try {
            // Any exception from fetching, including IOException or interruption, goes to onError
            // instead of escaping the thread. With no listener set, the result is dropped.
            val drmFetchSuccessful = fetchLicense()
            listener?.onComplete(offlineContent.contentID, drmFetchSuccessful)
        } catch (e: Exception) {
            e.printStackTrace()
            listener?.onError(offlineContent.contentID, e)
        }
    }

    @Throws(IOException::class, InterruptedException::class, UnsupportedDrmException::class, DrmSessionException::class)
    private fun writeFormat(
        drmConfiguration: DRMConfiguration,
        fileStore: DrmFileStore,
        streamKeys: List<StreamKey>?
    ): Boolean {
        // Only the first stream key chooses the format. If no format is found, the file is left
        // untouched and false is returned.
        getFormat(offlineContent.sourceItem, streamKeys?.firstOrNull())?.let { format ->
            fileStore.write(
                DrmLicenseUtil.downloadLicense(
                    format,
                    drmConfiguration,
                    userAgent
                )
            )
            return true
        }
        return false
    }

    @Throws(IOException::class, InterruptedException::class)
    private fun getFormat(
        sourceItem: SourceItem,
        streamKey: StreamKey?
    ): Format? = sourceItem.type?.let { type ->
        when (type) {
            // HLS and Smooth take the first format that has DRM init data. DASH uses the stream
            // key's representation, or the first period when there is no key. Any other type, or a
            // missing type, gives null, so nothing is written.
            MediaSourceType.HLS -> sourceItem.loadHlsPlaylist().toFormat()
            MediaSourceType.SMOOTH -> sourceItem.loadSmoothManifest().toFormat()
            MediaSourceType.DASH -> sourceItem.loadDashManifest().getInitialFormat(streamKey)
            else -> null
        }
    }

    /**
     * Each loader fetches and parses the manifest synchronously over a fresh HTTP data source that
     * uses the task's user agent.
     */
    private fun SourceItem.loadDashManifest(): DashManifest = ParsingLoadable.load(
        createHttpDataSource(),
        DashManifestParser(),
        Uri.parse(dashSource.url),
        C.DATA_TYPE_MANIFEST
    )

    private fun SourceItem.loadHlsPlaylist(): HlsPlaylist = ParsingLoadable.load(
        createHttpDataSource(),
        HlsPlaylistParser(),
        Uri.parse(hlsSource.url),
        C.DATA_TYPE_MANIFEST
    )

    private fun SourceItem.loadSmoothManifest(): SsManifest = ParsingLoadable.load(
        createHttpDataSource(),
        SsManifestParser(),
        Uri.parse(smoothSource.url),
        C.DATA_TYPE_MANIFEST
    )

    private fun createHttpDataSource(): HttpDataSource = UserAgentConfig(userAgent, null).createDataSource()

    /**
     * Without a key, DashUtil searches the first period for a format with DRM init data.
     */
    private fun DashManifest.getInitialFormat(streamKey: StreamKey?): Format? {
        return if (streamKey != null) {
            getRepresentationFormat(streamKey)
        } else {
            DashUtil.loadFormatWithDrmInitData(createHttpDataSource(), getPeriod(0))
        }
    }

    private fun DashManifest.getRepresentationFormat(streamKey: StreamKey): Format? = getRepresentation(streamKey).let { representation ->
        val adaptationSetType = getAdaptationSetType(
            streamKey
        )
        // The sample format is read from the representation's initialization data and merged with
        // the manifest's format info. If loading yields null, the manifest format is used on its
        // own.
        var format = DashUtil.loadSampleFormat(
            createHttpDataSource(), adaptationSetType, representation
        )?.withManifestFormatInfo(representation.format)
        if (format == null) {
            format = representation.format
        }
        format
    }

    /**
     * Receives the content ID together with either the boolean result of fetchLicense() or the
     * exception it threw.
     */
    interface Callback {
        fun onError(mediaId: String, error: Exception)
        fun onComplete(mediaId: String, drmFetchSuccessful: Boolean)
    }
}
