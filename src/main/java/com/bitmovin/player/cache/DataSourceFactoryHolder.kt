/*
 * Holds the manifest, data and optional variant data source factories; the cache setup replaces
 * them in place.
 */
package com.bitmovin.player.cache

import com.google.android.exoplayer2.upstream.DataSource

internal data class DataSourceFactoryHolder(
    var manifestDataSourceFactory: DataSource.Factory,
    var dataDataSourceFactory: DataSource.Factory,
    var variantDataSourceFactory: DataSource.Factory?,
)
