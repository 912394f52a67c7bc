/*
 * Holds TV catalog filter options, one list per facet; years use their own type.
 */
package com.dorvaza.cms.tv

data class TvCatalogFacets(
  val mediaTypes: List<TvFacetOption>,
  val genres: List<TvFacetOption>,
  val regions: List<TvFacetOption>,
  val regionGroups: List<TvFacetOption>,
  val years: List<TvYearFacet>,
)
