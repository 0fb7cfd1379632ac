package com.bitmovin.player.config.drm;

import com.google.android.exoplayer2.C;

public class WidevineConfiguration extends DRMConfiguration {
    private String preferredSecurityLevel;

    public WidevineConfiguration(String licenseUrl) {
        super(C.WIDEVINE_UUID, licenseUrl);
    }

    public String getPreferredSecurityLevel() { return preferredSecurityLevel; }

    public void setPreferredSecurityLevel(String level) { this.preferredSecurityLevel = level; }
}
