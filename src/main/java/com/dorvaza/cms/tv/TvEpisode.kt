/*
 * Immutable episode record holding an id, number, nullable title and a tvPlayable flag.
 */
package com.dorvaza.cms.tv

data class TvEpisode(
    val id: String,
    val number: Int,
    val title: String?,
    val tvPlayable: Boolean,
)
