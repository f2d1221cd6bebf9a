/*
 * Pairs an entity type with its OData query options, each held as an Option so that any of the
 * seven may be absent.
 */
package com.dravivo.integration.model.odata

import com.dravivo.datastorage.model.Model

case class ODataQuery(entityType: Model.ModelEntityType, operations: QueryOperations)

case class QueryOperations(
  select: Option[Select],
  filter: Option[Filter],
  orderBy: Option[OrderByList],
  expand: Option[Expand],
  top: Option[Top],
  skip: Option[Skip],
  inlineCount: Option[InlineCount])
