/*
 * Declares one operation that takes runtime changes, failed offline changes and lookups for meta
 * objects and guid kinds, and returns the changes to keep alongside sync error messages.
 */
package com.dravivo.webui.actions.client.offline

import com.dravivo.webui.actions.client.offline.internal.{OfflineObjectIncomingChange, RuntimeObjectIncomingChange}
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject

/**
 * Pairs an object identifier with its reference names.
 */
case class DanglingReferencesInfo(objectId: IDravivoIdentifier, refs: Iterable[String])

trait DanglingReferencesChecker {

  def filterOutDanglingObjects(
      changes: Seq[RuntimeObjectIncomingChange],
      failedChanges: Seq[OfflineObjectIncomingChange],
      getMetaObject: String => IMetaObject,
      isNewGuid: String => Boolean,
      isOfflineGuid: String => Boolean)
    : (Seq[RuntimeObjectIncomingChange], Seq[RuntimeObjectSyncErrorMessage])

}
