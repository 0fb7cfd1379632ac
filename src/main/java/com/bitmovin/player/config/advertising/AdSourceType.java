/*
 * Kinds of ad source; AdSource parcels a kind by its name.
 */
package com.bitmovin.player.config.advertising;

public enum AdSourceType { IMA, PROGRESSIVE }
