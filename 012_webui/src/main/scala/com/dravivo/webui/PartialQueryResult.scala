package com.dravivo.webui

import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}

/**
 * Objects that hold only the query's attributes; they are sent as JSON rather than kept in state.
 */
case class PartialQueryResult(requestedObjectIds: Seq[IDravivoIdentifier], partialObjects: Seq[IDravivoObject],
                              hasMoreItems: Boolean, count: Option[Long]) extends QueryResult
