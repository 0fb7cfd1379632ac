package com.bitmovin.player.config.advertising

import android.os.Parcel
import android.os.Parcelable
import com.bitmovin.player.config.Configuration
import com.bitmovin.player.json.AdvertisingScheduleAdapter
import com.google.gson.annotations.JsonAdapter

class AdvertisingConfiguration : Configuration {
    @JsonAdapter(AdvertisingScheduleAdapter::class)
    val schedule: Array<out AdItem>

    @Transient
    val companionAdContainers: List<CompanionAdContainer>? // Ignore this parameter when serializing to JSON

    /**
     * Pass an [AdsManagerAvailableCallback] instance to be notified when the `AdsManager` is created.
     */
    var adsManagerAvailableCallback: AdsManagerAvailableCallback? = null

    /**
     * Creates the default advertising configuration for a player.
     *
     * @param companionAdContainers The containers in which companion ads are displayed
     */
    constructor(companionAdContainers: List<CompanionAdContainer>? = null, vararg adItems: AdItem) {
        this.schedule = adItems
        this.companionAdContainers = companionAdContainers
    }

    /**
     * Creates the default advertising configuration for a player.
     */
    constructor(vararg adItems: AdItem) : this(null, *adItems)

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The read order in the Parcel constructor must match this write order exactly.
        dest.writeTypedArray(schedule, flags)
        // A callback that is not Parcelable is written as null and is lost after unparcelling.
        dest.writeParcelable(adsManagerAvailableCallback as? Parcelable, flags)
    }

    private constructor(parcel: Parcel) : super(parcel) {
        // A null array from the Parcel becomes an empty schedule, so schedule is never null.
        schedule = parcel.createTypedArray<AdItem>(AdItem.CREATOR) ?: arrayOf()
        // Companion containers are never parcelled, so a restored configuration always has none.
        companionAdContainers = null
        adsManagerAvailableCallback = parcel.readParcelable<Parcelable>(
            AdsManagerAvailableCallback::class.java.classLoader
        ) as AdsManagerAvailableCallback?
    }

    companion object {
        /**
         * Field containing creator constant for class AdvertisingConfiguration.
         * This field satisfies the [Parcelable] protocol.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<AdvertisingConfiguration>

        /**
         * Implements interface to create AdvertisingConfiguration from Parcel.
         *
         * @suppress suppress missing documentation warning
         */
        init {
            // CREATOR is assigned in init because Parcelable requires a static field named
            // CREATOR, which @JvmField exposes.
            CREATOR = object : Parcelable.Creator<AdvertisingConfiguration> {
                override fun createFromParcel(source: Parcel): AdvertisingConfiguration {
                    return AdvertisingConfiguration(source)
                }

                override fun newArray(size: Int): Array<AdvertisingConfiguration?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }
}
