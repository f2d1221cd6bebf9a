package com.dravivo.webui

import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}

/**
 * Full objects: the requested ones plus the objects reached over the query's associations.
 */
case class FullQueryResult(requestedObjectIds: Seq[IDravivoIdentifier], allObjects: Seq[IDravivoObject],
                           hasMoreItems: Boolean, count: Option[Long]) extends QueryResult
