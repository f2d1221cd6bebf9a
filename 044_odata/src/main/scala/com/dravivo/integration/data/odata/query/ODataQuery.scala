package com.dravivo.integration.data.odata.query

import akka.http.scaladsl.model.Uri
import com.dravivo.datastorage.QueryBuilder.SortColumn
import com.dravivo.integration.model.odata.{DataAssociation, DataEntity}

/** The associations to inline, each with its associated entity and what to expand further under it. */
case class Expand(steps: Seq[(DataAssociation, DataEntity, Expand)])

object Expand {
  val empty: Expand = Expand(Nil)
}

/**
 * A published OData read resolved against the service: the XPath to run, paging, sorting, $select and $expand.
 * `top` and `skip` are the client's $top and $skip, when given.
 */
case class ODataQuery(
  entity: DataEntity,
  xpath: String,
  countXpath: String,
  selection: List[String],
  expand: Expand,
  sortColumns: Seq[SortColumn],
  top: Option[Long],
  skip: Option[Long],
  isCount: Boolean,
  isEntry: Boolean,
  isInlineCount: Boolean,
  resourcePathHasNavigation: Boolean,
  publishAssociations: Boolean
) {
  def offset: Long = skip.getOrElse(0L)

  def limit: Long = top.getOrElse(-1L) // -1: no limit

  /** The rows one page may hold: $top, capped by the page size when the entity set uses paging. */
  def queryLimit: Long =
    if (entity.model.usePaging) top.fold(entity.model.pageSize.toLong)(math.min(_, entity.model.pageSize.toLong)) else limit

  /** With paging, one row more than a page is fetched to tell whether a next page exists. */
  def limitToRequest: Long = if (entity.model.usePaging) queryLimit + 1 else limit

  /** The next page's link and its $skip, when more rows follow this page. */
  def nextPageInfo(uri: Uri, baseUri: String, hasMore: Boolean): Option[(String, Long)] =
    Option.when(hasMore) {
      val nextSkip = offset + queryLimit
      val params = uri.query().filterNot { case (k, _) => k == "$skip" || k == "$top" } ++
        top.map(t => "$top" -> (t - queryLimit).toString) :+ ("$skip" -> nextSkip.toString)
      val path = uri.path.toString.stripPrefix("/").stripPrefix("odata/")
      (baseUri + path + "?" + Uri.Query(params: _*).toString, nextSkip)
    }
}
