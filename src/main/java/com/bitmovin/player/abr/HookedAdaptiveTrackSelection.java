package com.bitmovin.player.abr;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.chunk.MediaChunk;
import com.google.android.exoplayer2.source.chunk.MediaChunkIterator;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.util.Clock;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * An adaptive {@link AdaptiveTrackSelection} that allows to call back to the integrator when this
 * {@link AdaptiveTrackSelection} has finished updating the selected track to allow custom quality switch logic to be implemented.
 */
public class HookedAdaptiveTrackSelection extends AdaptiveTrackSelection {

  /**
   * A factory for creating {@link HookedAdaptiveTrackSelection} instances.
   */
  public static final class Factory extends AdaptiveTrackSelection.Factory {
    // The stock factory keeps its settings private; these are the defaults it is made with here.
    private final long minDurationForQualityIncreaseMs = DEFAULT_MIN_DURATION_FOR_QUALITY_INCREASE_MS;
    private final long maxDurationForQualityDecreaseMs = DEFAULT_MAX_DURATION_FOR_QUALITY_DECREASE_MS;
    private final long minDurationToRetainAfterDiscardMs = DEFAULT_MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS;
    private final float bandwidthFraction = DEFAULT_BANDWIDTH_FRACTION;
    private final float bufferedFractionToLiveEdgeForQualityIncrease = DEFAULT_BUFFERED_FRACTION_TO_LIVE_EDGE_FOR_QUALITY_INCREASE;
    private final Clock clock = Clock.DEFAULT;

    /**
     * Creates an instance.
     */
    public Factory() {
      // Do nothing.
    }

    @Override
    protected AdaptiveTrackSelection createAdaptiveTrackSelection(
            TrackGroup group, int[] tracks, int type, BandwidthMeter bandwidthMeter, ImmutableList<AdaptationCheckpoint> adaptationCheckpoints) {
      // Forwards the factory's configured thresholds and clock so only the post-decision hook
      // differs from the stock selection.
      return new HookedAdaptiveTrackSelection(
              group,
              tracks,
              type,
              bandwidthMeter,
              minDurationForQualityIncreaseMs,
              maxDurationForQualityDecreaseMs,
              minDurationToRetainAfterDiscardMs,
              bandwidthFraction,
              bufferedFractionToLiveEdgeForQualityIncrease,
              adaptationCheckpoints,
              clock);
    }
  }

  private HookedAdaptiveTrackSelection.IndexSelector selector;
  // The stock selection keeps its choice private: the hook's choice is kept here while it holds.
  private boolean hooked;
  private int selectedIndex;
  private int reason;

  public HookedAdaptiveTrackSelection(TrackGroup group, int[] tracks, int type, BandwidthMeter bandwidthMeter, long minDurationForQualityIncreaseMs, long maxDurationForQualityDecreaseMs, long minDurationToRetainAfterDiscardMs, float bandwidthFraction, float bufferedFractionToLiveEdgeForQualityIncrease, List<AdaptationCheckpoint> adaptationCheckpoints, Clock clock) {
    super(group, tracks, type, bandwidthMeter, minDurationForQualityIncreaseMs, maxDurationForQualityDecreaseMs, minDurationToRetainAfterDiscardMs, bandwidthFraction, bufferedFractionToLiveEdgeForQualityIncrease, adaptationCheckpoints, clock);
  }

  @Override
  public int getSelectedIndex() {
    return hooked ? selectedIndex : super.getSelectedIndex();
  }

  @Override
  public int getSelectionReason() {
    return hooked ? reason : super.getSelectionReason();
  }


  /**
   * Passing null turns the hook off, leaving ExoPlayer's own decision in effect.
   */
  public void setSelector(IndexSelector newSelector) {
    selector = newSelector;
  }

  @Override
  public void updateSelectedTrack(long playbackPositionUs, long bufferedDurationUs, long availableDurationUs, List<? extends MediaChunk> queue, MediaChunkIterator[] mediaChunkIterators) {
    // Captured before the super call because that call overwrites selectedIndex, and the selector
    // needs both the old and the proposed value.
    int previousSelectedIndex = getSelectedIndex();

    // Let ExoPlayer make its decision first.
    super.updateSelectedTrack(playbackPositionUs, bufferedDurationUs, availableDurationUs, queue, mediaChunkIterators);
    hooked = false;

    // Read once into a local so a concurrent setSelector cannot swap or clear it between the null
    // check and the call.
    final IndexSelector currentSelector = selector;
    if (currentSelector == null) {
      return;
    }

    int newSelectedIndex = super.getSelectedIndex();
    Format[] formats = new Format[length];
    for (int i = 0; i < length; i++) {
      formats[i] = getFormat(i);
    }
    // The selector gets a fresh TrackGroup built from this selection's formats, so positions in it
    // match this selection's indices, not the source group's; changes to it do not reach this
    // selection.
    int selectedIndex = currentSelector.selectIndex(new TrackGroup(formats), previousSelectedIndex, newSelectedIndex);
    // An out-of-range result leaves ExoPlayer's choice from the super call in place, not the
    // previous index; e.g. with length 3, returning 3 or -1 keeps the proposed index.
    if (selectedIndex < 0 || selectedIndex >= this.length) {
      // invalid value, do not do anything
      return;
    }

    this.selectedIndex = selectedIndex;
    hooked = true;
    // The reason is only overwritten on an actual change; keeping the previous index leaves
    // whatever reason the super call set.
    reason = super.getSelectionReason();
    if (previousSelectedIndex != selectedIndex) {
      reason = C.SELECTION_REASON_CUSTOM_BASE;
    }
  }

  /**
   * An interface for custom index selection logic.
   */
  public interface IndexSelector {
    /**
     * Selects a new index based on the given track group and currently selected index.
     *
     * @param trackGroup the track group that this selection will apply to.
     * @param previousIndex the previously selected index.
     * @param proposedIndex the index selected by the adaptive selection logic.
     * @return the new index, or a value outside the valid index range if the call is deemed invalid and the index
     * should remain unchanged.
     */
    int selectIndex(
            TrackGroup trackGroup, int previousIndex, int proposedIndex);
  }


}
