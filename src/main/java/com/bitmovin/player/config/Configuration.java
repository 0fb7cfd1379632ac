package com.bitmovin.player.config;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the configuration parts; a ConfigurationUpdated event carries the part that changed. A
 * part that is parcelled writes its own fields; the base has none.
 */
public abstract class Configuration implements Parcelable {
    protected Configuration() {
    }

    /**
     * Reads nothing; a subclass that writes fields must read them back in the same order.
     */
    protected Configuration(Parcel in) {
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
