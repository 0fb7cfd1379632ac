package com.bitmovin.player.offline

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/** The data kept with each download request: which content, in which folder, and its index. */
object DownloadDataCodec {
    /**
     * The fields are written as id, folder path, then index, so a reader must use readUTF,
     * readUTF, readInt in that order.
     */
    @JvmStatic
    fun encode(content: OfflineContent, contentIndex: Int): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use {
            it.writeUTF(content.contentID)
            it.writeUTF(content.rootFolder.path)
            it.writeInt(contentIndex)
        }
        return bytes.toByteArray()
    }
}
