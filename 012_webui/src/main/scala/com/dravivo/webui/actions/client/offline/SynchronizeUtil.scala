/*
 * Declares the helpers that offline synchronization relies on: merging incoming changes into
 * client state, committing, deleting, moving file documents and handling failures. Most of them
 * report problems as RuntimeObjectSyncFailure values. Only partition, isOfflineGuid and
 * getGuidString have bodies here; implementers supply the rest.
 */
package com.dravivo.webui.actions.client.offline

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.InternalCore
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}
import com.dravivo.webui.actions.client.offline.internal.{OfflineIncomingChange, RuntimeObjectIncomingChange}
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.requesthandling.ClientContext

trait SynchronizeUtil {

  // Splits the values into the Left ones and the Right ones, keeping their order
  def partition[A, B](es: Seq[Either[A, B]]): (Seq[A], Seq[B]) =
    // For Seq(Left(1), Right("a"), Left(2)) this yields (Seq(1, 2), Seq("a")). An empty input
    // gives two empty sequences.
    es.foldLeft((Seq.empty[A], Seq.empty[B])) {
      case ((ls, rs), Left(l)) => (ls :+ l, rs)
      case ((ls, rs), Right(r)) => (ls, rs :+ r)
    }

  def handleSynchronizationFailure(
    core: InternalCore,
    systemContext: Context,
    webUI: WebUI,
    syncFailure: SyncFailure,
    change: OfflineIncomingChange,
    file: Option[IDravivoObject],
    userId: IDravivoIdentifier
  ): Unit

  /**
   * The check is case-sensitive and looks only at the start of the string, so "guid:1" is not
   * treated as offline.
   */
  def isOfflineGuid(guid: String): Boolean = guid.startsWith("GUID:")

  /**
   * Renders the identifier's long value in decimal, so an identifier whose long is 42 becomes
   * "42".
   */
  def getGuidString(mxIdentifier: IDravivoIdentifier): String = mxIdentifier.toLong.toString

  def addChangesToState(core: InternalCore, context: ClientContext, changes: Iterable[RuntimeObjectIncomingChange]):
  Iterable[RuntimeObjectSyncFailure]

  /**
    * Commits specified objectIds
    */
  def commit(core: InternalCore, context: Context, ids: Set[IDravivoIdentifier], deleteAutoCommittedObjs: Boolean): Set[RuntimeObjectSyncFailure]

  def delete(core: InternalCore, context: Context, objects: Set[IDravivoObject]): Set[RuntimeObjectSyncFailure]

  def moveFileDocuments(core: InternalCore, context: Context, fileGuidMap: Map[IDravivoIdentifier, IDravivoIdentifier]): Iterable[RuntimeObjectSyncFailure]

  def getTempFileDocument(core: InternalCore, context: Context, objectId: String, fileMapping: Map[IDravivoIdentifier, String]): Option[IDravivoObject]

  def checkUnsupportedInstructions(context: ClientContext, logger: ILogNode): Unit

  def getFileChangedDates(core: InternalCore, context: ClientContext, fileIds: Iterable[IDravivoIdentifier]): Map[String, Long]
}
