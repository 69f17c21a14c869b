/*
 * Holds one packet's bytes, flags and presentation time, marked as video or not.
 */
package com.example.screenrecorder.engine

data class CachedPacket(
    val isVideo: Boolean,
    val data: ByteArray,
    val flags: Int,
    val presentationTimeUs: Long
)
