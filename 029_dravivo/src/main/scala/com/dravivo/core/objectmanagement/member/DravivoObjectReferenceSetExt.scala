/*
 * Extends DravivoObjectReferenceSet with changes, reported either as a complete NewValues list of
 * identifiers or as a Differences pair of added and removed identifiers.
 */
package com.dravivo.core.objectmanagement.member

import com.dravivo.core.objectmanagement.member.DravivoObjectReferenceSetExt.RefSetChanges
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

object DravivoObjectReferenceSetExt {
  /**
   * Sealed, so matches over RefSetChanges can be checked against both cases declared here.
   */
  sealed trait RefSetChanges
  case class NewValues(ids: Iterable[IDravivoIdentifier]) extends RefSetChanges
  case class Differences(addedIds: Iterable[IDravivoIdentifier], removedIds: Iterable[IDravivoIdentifier])
      extends RefSetChanges
}

trait DravivoObjectReferenceSetExt extends DravivoObjectReferenceSet {
  def changes: RefSetChanges
}
