/*
 * Configures Widevine DRM: a license URL plus an optional preferred security level, null until
 * set.
 */
package com.bitmovin.player.config.drm;

import com.google.android.exoplayer2.C;

public class WidevineConfiguration extends DRMConfiguration {
    /**
     * The same scheme UUID that the constructor passes up.
     */
    public static final java.util.UUID UUID = C.WIDEVINE_UUID;

    private String preferredSecurityLevel;

    public WidevineConfiguration(String licenseUrl) {
        super(C.WIDEVINE_UUID, licenseUrl);
    }

    public String getPreferredSecurityLevel() { return preferredSecurityLevel; }

    public void setPreferredSecurityLevel(String level) { this.preferredSecurityLevel = level; }
}
