package com.dorvaza.cms.tv

/**
 * Home screen content: featured titles for the banner and one row per section.
 */
data class TvHomeData(
    val featured: List<TvMediaCard>,
    val sections: List<TvHomeSection>,
)

data class TvHomeSection(
    val title: String,
    val mediaType: String,
    val items: List<TvMediaCard>,
)
