/*
 * Immutable record pairing a value with a label and a count.
 */
package com.dorvaza.cms.tv

data class TvFacetOption(
    val value: String,
    val label: String,
    val count: Int,
)
