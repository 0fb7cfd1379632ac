/*
 * Immutable triple of period, group and track indices; equality and hash cover all three fields,
 * so equal keys match in hash-based collections.
 */
package com.bitmovin.player.offline.download;

final class TrackKey {
    private final int periodIndex;
    private final int groupIndex;
    private final int trackIndex;

    public String toString() {
        return "StateKey(periodIndex=" + this.periodIndex + ", groupIndex=" + this.groupIndex + ", trackIndex=" + this.trackIndex + ")";
    }

    public int hashCode() {
        // Polynomial hash with multiplier 31, for example (1, 2, 3) gives 31 * (31 * 1 + 2) + 3 =
        // 1026.
        return (31 * ((31 * this.periodIndex) + this.groupIndex)) + this.trackIndex;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof TrackKey) {
            return this.periodIndex == ((TrackKey) o).periodIndex && this.groupIndex == ((TrackKey) o).groupIndex && this.trackIndex == ((TrackKey) o).trackIndex;
        }
        return false;
    }

    public TrackKey(int periodIndex, int groupIndex, int trackIndex) {
        this.periodIndex = periodIndex;
        this.groupIndex = groupIndex;
        this.trackIndex = trackIndex;
    }
}
