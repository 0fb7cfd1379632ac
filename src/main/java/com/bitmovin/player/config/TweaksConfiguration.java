package com.bitmovin.player.config;

public class TweaksConfiguration {
    private boolean languagePropertyNormalization = true;

    public boolean getLanguagePropertyNormalization() { return languagePropertyNormalization; }

    public void setLanguagePropertyNormalization(boolean normalize) { this.languagePropertyNormalization = normalize; }
}
