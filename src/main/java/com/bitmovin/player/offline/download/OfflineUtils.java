/*
 * Static helpers for offline downloads: a shared logger, track-type detection from a Format, and
 * conversion of option entries that carry a given action into stream keys via
 * OfflineOptionsFactory.
 */
package com.bitmovin.player.offline.download;

import com.bitmovin.player.offline.options.OfflineOptionEntry;
import com.bitmovin.player.offline.options.OfflineOptionEntryAction;
import com.bitmovin.player.offline.options.OfflineOptionsFactory;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OfflineUtils {
    /**
     * The logger is created under OfflineDownloadHandler's name, so output from every caller of
     * getLogger appears under that class.
     */
    private static final Logger logger = LoggerFactory.getLogger(OfflineDownloadHandler.class);

    public static final Logger getLogger() {
        return logger;
    }

    /**
     * Returns the platform track type, or C.TRACK_TYPE_UNKNOWN when neither the mime type nor the
     * dimensions identify it.
     */
    private static final int getTrackType(Format format) {
        if (format.sampleMimeType != null) {
            // A non-null mime type decides alone, even when it maps to an unknown type; the
            // dimensions are checked only when the mime type is null.
            return MimeTypes.getTrackType(format.sampleMimeType);
        }
        // Without a mime type, a format with dimensions is treated as video
        if (!(format.width == Format.NO_VALUE || format.height == Format.NO_VALUE)) {
            return C.TRACK_TYPE_VIDEO;
        }
        return C.TRACK_TYPE_UNKNOWN;
    }

    public static final int trackTypeOf(Format format) {
        return getTrackType(format);
    }

    public static final List<StreamKey> selectStreamKeys(List<? extends OfflineOptionEntry> list, OfflineOptionEntryAction offlineOptionEntryAction) {
        return toStreamKeys(list, offlineOptionEntryAction);
    }

    private static final List<StreamKey> toStreamKeys(List<? extends OfflineOptionEntry> entries, OfflineOptionEntryAction action) {
        List<OfflineOptionEntry> filtered = new ArrayList<>();
        for (OfflineOptionEntry entry : entries) {
            // Entries with a null action are skipped, so a null action argument yields an empty
            // list; duplicates are kept and input order is preserved.
            if (entry.getAction() != null && entry.getAction() == action) {
                filtered.add(entry);
            }
        }
        // Presizes the result to the filtered count.
        List<StreamKey> streamKeys = new ArrayList<>(filtered.size());
        for (OfflineOptionEntry item : filtered) {
            // One stream key per matching entry, in the same order.
            streamKeys.add(OfflineOptionsFactory.getStreamKey(item));
        }
        return streamKeys;
    }
}
