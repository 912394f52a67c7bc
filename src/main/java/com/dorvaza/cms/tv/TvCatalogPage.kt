/*
 * One page of TV catalog cards; hasMore is true while page is below totalPages.
 */
package com.dorvaza.cms.tv

data class TvCatalogPage(
  val items: List<TvMediaCard>,
  val page: Int,
  val pageSize: Int,
  val total: Int,
  val totalPages: Int,
) { val hasMore: Boolean get() = page < totalPages }
