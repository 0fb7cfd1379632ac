/*
 * Stand-in for the device's media decoders: Robolectric's MediaCodec has none. Registers an H.264
 * decoder (frames go out empty) and an AAC decoder (silent PCM, 1024 frames per access unit) so
 * that ExoPlayer plays MP4 media, and clears ExoPlayer's cached decoder lists.
 */
package com.telvatix.host;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class Decoders {

    public static void install() {
        MediaCodecInfo.CodecProfileLevel high = new MediaCodecInfo.CodecProfileLevel();
        high.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        high.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        // The video decoder likewise consumes its whole input unread and writes no pixel data.
        add("c2.host.avc.decoder", MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {high})
                .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}),
                (in, out) -> in.position(in.limit()));
        add("c2.host.aac.decoder", MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2)),
                new ShadowMediaCodec.CodecConfig.Codec() {
                    private int channels = 2;

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto, int flags) {
                        channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    }

                    @Override
                    public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                        in.position(in.limit());
                        // Unlike a real decoder, this one marks each access unit fully read
                        // without decoding it and writes 1024 frames of zero samples at two bytes
                        // each, whatever the input: with the default two channels that is 4096
                        // bytes.
                        out.put(new byte[1024 * channels * 2]);
                    }
                });
        MediaCodecUtil.clearDecoderInfoCache();
    }

    private static void add(String name, MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities,
            ShadowMediaCodec.CodecConfig.Codec codec) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                .setCapabilities(capabilities.build()).build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(100_000, 100_000, codec));
    }
}
