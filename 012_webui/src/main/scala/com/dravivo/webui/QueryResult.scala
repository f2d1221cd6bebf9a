/*
 * Result of an object query: requested ids, whether more items exist, optional total count.
 */
package com.dravivo.webui

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

trait QueryResult {
  def requestedObjectIds: Seq[IDravivoIdentifier]

  def hasMoreItems: Boolean

  def count: Option[Long]
}
