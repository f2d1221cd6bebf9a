package com.dravivo.webui.actions.client.offline.internal

import com.dravivo.systemwideinterfaces.core.meta.IMetaObject
import com.dravivo.webui.actions.client.offline.{DanglingReferencesChecker, RuntimeObjectSyncErrorMessage}

import scala.jdk.CollectionConverters._

/**
 * A change is dropped when one of its references points to an object that will not exist after the
 * sync: an object the client failed to create, a new id that no change of this sync creates, or an
 * object of another dropped change. Offline guids are left to the caller, which clears them.
 */
object DanglingReferencesCheckerImpl extends DanglingReferencesChecker {

  override def filterOutDanglingObjects(changes: Seq[RuntimeObjectIncomingChange],
                                        failedChanges: Seq[OfflineObjectIncomingChange],
                                        getMetaObject: String => IMetaObject,
                                        isNewGuid: String => Boolean,
                                        isOfflineGuid: String => Boolean): (Seq[RuntimeObjectIncomingChange], Seq[RuntimeObjectSyncErrorMessage]) = {
    val synced = changes.map(_.id.toLong.toString).toSet
    def references(change: RuntimeObjectIncomingChange): Seq[String] = {
      val meta = getMetaObject(change.id.getObjectType)
      val associations = (meta.getMetaAssociationsParent.asScala ++ meta.getMetaAssociationsChild.asScala).map(_.getName).toSet
      change.members.toSeq.collect { case (member, Some(value)) if associations.contains(member) => value.split(",").toSeq }
        .flatten.filter(v => v.nonEmpty && !isOfflineGuid(v))
    }
    val initiallyMissing = failedChanges.map(_.id).toSet ++
      changes.flatMap(references).filter(ref => !synced.contains(ref) && isNewGuid(ref))

    @annotation.tailrec
    def dropDangling(kept: Seq[RuntimeObjectIncomingChange], missing: Set[String], dropped: Seq[RuntimeObjectSyncErrorMessage])
      : (Seq[RuntimeObjectIncomingChange], Seq[RuntimeObjectSyncErrorMessage]) = {
      val (dangling, rest) = kept.partition(c => references(c).exists(missing.contains))
      if (dangling.isEmpty) (rest, dropped)
      else dropDangling(rest, missing ++ dangling.map(_.id.toLong.toString), dropped ++ dangling.map(c =>
        RuntimeObjectSyncErrorMessage(c.id, s"Object references objects that could not be synchronized: ${references(c).filter(missing.contains).mkString(", ")}")))
    }
    dropDangling(changes, initiallyMissing, Seq.empty)
  }
}
