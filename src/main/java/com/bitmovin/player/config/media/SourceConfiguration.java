/*
 * Keeps sources in insertion order, with one start offset and its reference point shared by them.
 */
package com.bitmovin.player.config.media;

import java.util.ArrayList;
import java.util.List;

/** The sources of one load, with the start offset that applies to them. */
public class SourceConfiguration {
    private final List<SourceItem> sourceItems = new ArrayList<>();
    /**
     * NaN marks an unset offset because a double cannot be null; test it with Double.isNaN, as NaN
     * == NaN is false.
     */
    private double startOffset = Double.NaN;
    private TimelineReferencePoint startOffsetTimelineReference;

    public void addSourceItem(SourceItem sourceItem) { sourceItems.add(sourceItem); }

    public List<SourceItem> getSourceItems() { return sourceItems; }

    /**
     * Returns null for an empty list instead of throwing from get(0).
     */
    public SourceItem getFirstSourceItem() { return sourceItems.isEmpty() ? null : sourceItems.get(0); }

    public double getStartOffset() { return startOffset; }

    public void setStartOffset(double startOffset) { this.startOffset = startOffset; }

    public TimelineReferencePoint getStartOffsetTimelineReference() { return startOffsetTimelineReference; }

    public void setStartOffsetTimelineReference(TimelineReferencePoint reference) { this.startOffsetTimelineReference = reference; }
}
