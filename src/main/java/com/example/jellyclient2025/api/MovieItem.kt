/*
 * Immutable value types for a library entry and its decoded credits. Every MovieItem field except
 * the id, name and type has a default, so an entry can be built from those three alone, and
 * changes go through copy.
 */
package com.example.jellyclient2025.api

/** One library entry (movie, series, season or episode) as the screens and the player's extras use it. */
data class MovieItem(
    val jellyfin_id: String,
    val name: String,
    val type: String,
    val year: String = "",
    val overview: String = "",
    val genres: List<String> = emptyList(),
    val rating: String = "",
    val indexNumber: Int = 0,
    val playbackPositionTicks: Long = 0L,
    val lastPlayedDate: String = "",
    val container: String = "",
    val bitrate: Long = 0L,
    val videoCodec: String = "",
    val audioCodec: String = "",
    val fps: Float = 0f,
    val peopleJson: String = "",
)

data class CastCrew(val cast: List<String>, val crew: List<String>)
