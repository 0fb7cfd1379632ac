/*
 * Takes the key by its id from whichever open ShadowMediaDrm session holds it, not from the
 * codec's own crypto session, and ignores any encryption pattern in the CryptoInfo.
 */
package com.telvatix.host.drm;

import android.media.MediaCodec;
import java.nio.ByteBuffer;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stand-in for the device decoders' protected input (MediaCodec.queueSecureInputBuffer), which
 * Robolectric's MediaCodec shadow lacks: decrypts the sample in place, AES-CTR ('cenc') over its
 * encrypted ranges with the key of an open ShadowMediaDrm session, then queues it as clear input.
 */
@Implements(MediaCodec.class)
public class ShadowSecureMediaCodec extends ShadowMediaCodec {
    @Implementation
    protected void native_queueSecureInputBuffer(int index, int offset, MediaCodec.CryptoInfo info, long presentationTimeUs, int flags) {
        byte[] key = ShadowMediaDrm.key(info.key);
        if (key == null) throw new MediaCodec.CryptoException(MediaCodec.CryptoException.ERROR_NO_KEY, "no key " + ShadowMediaDrm.hex(info.key));
        if (info.mode != MediaCodec.CRYPTO_MODE_AES_CTR) throw new MediaCodec.CryptoException(MediaCodec.CryptoException.ERROR_UNSUPPORTED_OPERATION, "mode " + info.mode);
        ByteBuffer buffer = getBuffer(true, index);
        int position = offset;
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(info.iv));
            for (int i = 0; i < info.numSubSamples; i++) {
                position += info.numBytesOfClearData == null ? 0 : info.numBytesOfClearData[i];
                byte[] data = new byte[info.numBytesOfEncryptedData[i]];
                if (data.length == 0) continue;
                buffer.position(position);
                buffer.get(data);
                buffer.position(position);
                buffer.put(cipher.update(data));
                position += data.length;
            }
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        buffer.clear();
        native_queueInputBuffer(index, offset, position - offset, presentationTimeUs, flags);
    }
}
