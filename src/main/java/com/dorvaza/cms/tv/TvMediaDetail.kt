/*
 * Adds a score, a playable flag, a source count and an episode list to a TvMediaCard.
 */
package com.dorvaza.cms.tv

data class TvMediaDetail(
    val card: TvMediaCard,
    val score: Double?,
    val tvPlayable: Boolean,
    val sourceCount: Int,
    val episodes: List<TvEpisode>
)
