package com.dravivo.webui.actions.client.offline.internal

import com.dravivo.basis.action.system.ClusterManagementAction
import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.conf.SystemModuleConstants.{OFFLINE_SYNCHRONIZATION_HISTORY_ENTITY, OFFLINE_SYNCID}
import com.dravivo.basis.objectmanagement.SchemeManager
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import scala.concurrent.duration.FiniteDuration
import scala.util.{Failure, Try}

/**
 * Remembers the sync ids already applied (System.OfflineSynchronizationHistory), so a request the
 * client sends again after a lost response is not applied twice.
 */
object SynchronizationHistoryManager {

  /** Fails when the sync id was seen before; otherwise commits a new entry. */
  def createEntry(core: InternalCore, context: IContext, syncId: String): Try[IDravivoObject] = synchronized {
    val existing = core.createXPathQuery(s"//$OFFLINE_SYNCHRONIZATION_HISTORY_ENTITY[$OFFLINE_SYNCID = $$syncId]")
      .setVariable("syncId", syncId).setAmount(1).execute(context)
    if (!existing.isEmpty) Failure(new IllegalStateException(s"Synchronization '$syncId' was already applied"))
    else Try {
      val entry = core.instantiate(context, OFFLINE_SYNCHRONIZATION_HISTORY_ENTITY)
      entry.setValue(context, OFFLINE_SYNCID, syncId)
      core.commit(context, entry)
    }
  }

  def deleteExpired(core: InternalCore, schemeManager: SchemeManager, interval: FiniteDuration): ClusterManagementAction =
    OfflineCleanup.deleteOlderThan(core, schemeManager, "CleanupOfflineSynchronizationHistory", OFFLINE_SYNCHRONIZATION_HISTORY_ENTITY, interval)
}
