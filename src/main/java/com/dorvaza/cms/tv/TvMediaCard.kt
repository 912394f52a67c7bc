/*
 * Holds the card fields for one media entry, where only id, title and mediaType are non-null.
 */
package com.dorvaza.cms.tv

data class TvMediaCard(
    val id: String,
    val title: String,
    val year: Int?,
    val poster: String?,
    val backdrop: String?,
    val overview: String?,
    val region: String?,
    val mediaType: String
)
