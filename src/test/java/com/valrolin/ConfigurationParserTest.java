package com.valrolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;

public class ConfigurationParserTest {

    @Test
    public void aSourceWithoutIsLiveIsVodAndPlaybackWithoutAutoplayDoesNotAutoplay() {
        ConfigurationParser parser = new ConfigurationParser(
                JavaOnlyMap.of("source", JavaOnlyMap.of("url", "http://host/clip.mp4"), "playback", new JavaOnlyMap()));
        assertEquals("VOD", parser.getStreamType());
        assertFalse(parser.getAutoPlay());
    }
}
