/*
 * Wraps a TvMediaCard with optional progress and episode fields, all defaulting to null.
 */
package com.dorvaza.cms.tv

data class TvLibraryItem(
    val card: TvMediaCard,
    val progressSeconds: Int? = null,
    val episodeId: String? = null,
    val episodeLabel: String? = null
)
