/*
 * Declares the lookup of the thumbnail shown for a playback time.
 */
package com.bitmovin.player.service.thumbnail;

import com.bitmovin.player.config.Thumbnail;

public interface ThumbnailService {
    Thumbnail getThumbnail(double time);
}
