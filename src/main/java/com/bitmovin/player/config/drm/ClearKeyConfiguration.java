package com.bitmovin.player.config.drm;

import com.google.android.exoplayer2.C;

import java.util.ArrayList;
import java.util.List;

/** ClearKey DRM with its keys given directly: each entry a key id and key. */
public class ClearKeyConfiguration extends DRMConfiguration {
    /**
     * getEntries returns this list itself, so adding to it adds keys; it starts empty.
     */
    private final List<ClearKeyConfigurationEntry> entries = new ArrayList<>();

    public ClearKeyConfiguration(String licenseUrl) {
        super(C.CLEARKEY_UUID, licenseUrl);
    }

    public List<ClearKeyConfigurationEntry> getEntries() { return entries; }
}
