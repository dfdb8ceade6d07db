/*
 * Bundles a track's identifiers, URLs, duration and millisecond position as one immutable value.
 */
package com.obtevan.myandroidauto.music

data class LiveTrack(
    val id: String,
    val title: String,
    val performedBy: String,
    val fileUrl: String,
    val thumbUrl: String?,
    val durationSec: Int,
    val positionMs: Long,
)
