package com.bitmovin.player.config.media;

/** Where a source starts: an offset in seconds from the start or the end of its timeline. */
public class SourceOptions {
    /**
     * NaN means no start offset was set; test it with Double.isNaN, since NaN never equals itself.
     */
    private double startOffset = Double.NaN;
    private TimelineReferencePoint startOffsetTimelineReference;

    public double getStartOffset() { return startOffset; }

    public void setStartOffset(double startOffset) { this.startOffset = startOffset; }

    public TimelineReferencePoint getStartOffsetTimelineReference() { return startOffsetTimelineReference; }

    public void setStartOffsetTimelineReference(TimelineReferencePoint reference) { this.startOffsetTimelineReference = reference; }
}
