/*
 * Which end of the timeline a start offset counts from.
 */
package com.bitmovin.player.config.media;

public enum TimelineReferencePoint { START, END }
