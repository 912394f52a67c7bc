/*
 * Describes one playable URL for a media item, optionally tied to an episode.
 */
package com.dorvaza.cms.tv

data class TvPlaySource(
    val id: String,
    val mediaId: String,
    val episodeId: String?,
    val provider: String,
    val protocol: String,
    val sourceName: String,
    val lineName: String?,
    val quality: String?,
    val url: String
) {
    /**
     * A null or blank lineName falls back to sourceName.
     */
    val displayName: String get() = lineName?.ifBlank { null } ?: sourceName
}
