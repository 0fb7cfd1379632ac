/*
 * Persists one byte array in a file through AtomicFile. write stores a version int of 0, the
 * length of the Base64-encoded payload and then the payload. read checks the version and the
 * length and returns the decoded bytes. Writing null or calling clear deletes the file.
 */
package com.bitmovin.player.offline.drm;

import android.util.Base64;

import com.google.android.exoplayer2.util.AtomicFile;
import com.google.android.exoplayer2.util.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class DrmFileStore {
    final private File file;
    final private AtomicFile atomicFile;

    public DrmFileStore(File file) {
        this.file = file;
        this.atomicFile = new AtomicFile(file);
    }

    public void clear() throws IOException {
        this.write(null);
    }

    public byte[] read() throws IOException {
        // A missing file reads as null, the same result as after clear.
        if (!this.file.exists()) {
            return null;
        } else {
            InputStream inputStream = null;

            try {
                inputStream = this.atomicFile.openRead();
                DataInputStream data = new DataInputStream(inputStream);
                int version = data.readInt();
                // Only version 0 or below is accepted.
                if (version > 0) {
                    throw new IOException("Unsupported drm file version: " + version);
                } else {
                    int length = data.readInt();
                    byte[] keySetId = new byte[length];
                    // A single read may return fewer bytes than requested; any shortfall is
                    // reported as an invalid file rather than retried.
                    if (length != data.read(keySetId)) {
                        throw new IOException("Invalid drm file");
                    } else {
                        return Base64.decode(keySetId, Base64.DEFAULT);
                    }
                }
            } finally {
                Util.closeQuietly(inputStream);
            }
        }
    }

    public void write(byte[] data) throws IOException {
        if (data == null) {
            this.atomicFile.delete();
        } else {
            DataOutputStream output = null;

            try {
                // File layout: version, length of the Base64 payload, Base64 payload
                output = new DataOutputStream(this.atomicFile.startWrite());
                int version = 0;
                output.writeInt(version);
                byte[] base64data = Base64.encode(data, Base64.DEFAULT);
                output.writeInt(base64data.length);
                output.write(base64data);
                // endWrite commits the written contents to the file.
                this.atomicFile.endWrite(output);
            } catch (Throwable e) {
                // On failure the stream is closed without endWrite, and the original throwable is
                // rethrown.
                Util.closeQuietly(output);
                throw e;
            }

        }
    }
}
