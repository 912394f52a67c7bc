/*
 * Pairs a year value with its count, both as non-null Ints.
 */
package com.dorvaza.cms.tv

data class TvYearFacet(
    val value: Int,
    val count: Int
)
