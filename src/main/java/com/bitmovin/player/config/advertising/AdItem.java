/*
 * Holds an ad break's position, its sources and an optional replaced duration, and makes them
 * Parcelable by writing and reading them in one fixed order.
 */
package com.bitmovin.player.config.advertising;

import android.os.Parcel;
import android.os.Parcelable;

/** An ad break: its position ("pre", "post", seconds or a percentage) and the sources to try in order. */
public class AdItem implements Parcelable {
    private final String position;
    private final AdSource[] sources;
    private Double replaceContentDuration;

    public AdItem(String position, AdSource... sources) {
        this.position = position;
        this.sources = sources;
    }

    public String getPosition() { return position; }

    public AdSource[] getSources() { return sources; }

    /** How much content the ad replaces, in seconds; null: none. */
    public Double getReplaceContentDuration() { return replaceContentDuration; }

    public void setReplaceContentDuration(Double replaceContentDuration) { this.replaceContentDuration = replaceContentDuration; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is position, sources, duration; createFromParcel reads in that same
        // order, so changing one side needs the other changed too.
        dest.writeString(position);
        dest.writeTypedArray(sources, flags);
        // writeValue tags the value with its type, so a null duration round-trips as null.
        dest.writeValue(replaceContentDuration);
    }

    public static final Creator<AdItem> CREATOR = new Creator<AdItem>() {
        @Override
        public AdItem createFromParcel(Parcel in) {
            AdItem item = new AdItem(in.readString(), in.createTypedArray(AdSource.CREATOR));
            // Set after construction, since the constructor takes only position and sources; the
            // cast yields null when null was written.
            item.replaceContentDuration = (Double) in.readValue(Double.class.getClassLoader());
            return item;
        }

        @Override
        public AdItem[] newArray(int size) { return new AdItem[size]; }
    };
}
