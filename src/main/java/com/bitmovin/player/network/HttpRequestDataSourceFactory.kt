package com.bitmovin.player.network

import com.google.android.exoplayer2.upstream.DataSource

/** The player's data source factory: plain or typed by request. */
interface HttpRequestDataSourceFactory : DataSource.Factory, TypedHttpDataSourceFactory
