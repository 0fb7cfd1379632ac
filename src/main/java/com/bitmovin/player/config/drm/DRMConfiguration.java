package com.bitmovin.player.config.drm;

import java.util.UUID;

/** A DRM system's settings: its scheme and the license server. */
public abstract class DRMConfiguration {
    /**
     * The UUID selects the scheme. SourceItem.getDrmConfiguration matches on it, so of two
     * configurations of one scheme only the first is found.
     */
    private final UUID uuid;
    private final String licenseUrl;
    /**
     * Both flags default to false.
     */
    private boolean keepDrmSessionsAlive;
    private boolean licenseRenewable;

    protected DRMConfiguration(UUID uuid, String licenseUrl) {
        this.uuid = uuid;
        this.licenseUrl = licenseUrl;
    }

    public UUID getUuid() { return uuid; }

    public String getLicenseUrl() { return licenseUrl; }

    public boolean shouldKeepDrmSessionsAlive() { return keepDrmSessionsAlive; }

    public void setKeepDrmSessionsAlive(boolean keep) { this.keepDrmSessionsAlive = keep; }

    /** Whether an expiring offline license is renewed rather than fetched anew. */
    public boolean isLicenseRenewable() { return licenseRenewable; }

    public void setLicenseRenewable(boolean renewable) { this.licenseRenewable = renewable; }
}
