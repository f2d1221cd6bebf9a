/*
 * Builds a cluster management action that finds temporary file documents last changed more than a
 * day ago and deletes them all with a single delete call. The query returns rows, which the scheme
 * manager turns into objects before the delete.
 */
package com.dravivo.webui.internal

import com.dravivo.basis.action.system.ClusterManagementAction
import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.connectionbus.ConnectionBusException
import com.dravivo.basis.objectmanagement.SchemeManager
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

/**
 * File documents marked DeleteAfterDownload are temporary: a download removes them. Those that
 * were never downloaded are removed a day after their last change.
 */
object TemporaryDocumentManager {
  /**
   * Documents younger than this are kept even if never downloaded.
   */
  private val Expiration = 1.day

  def deleteExpired(core: InternalCore, schemeManager: SchemeManager): ClusterManagementAction =
    // The name and description identify the cleanup in cluster management.
    ClusterManagementAction(core, "CleanupTemporaryDocuments", "cleanup temporary file documents")((context: IContext) => {
      val oqlRequest = core.createOQLTextGetRequest()
      oqlRequest.setQuery(
        """SELECT *
           FROM System.FileDocument
           WHERE DeleteAfterDownload = true
               and changedDate < $EXPIRY""")
      val parameterMap = oqlRequest.createParameterMap()
      // The cutoff is the current time minus one day, so a run at 12:00 deletes documents last
      // changed before 12:00 the day before.
      parameterMap.put("EXPIRY", new java.util.Date(System.currentTimeMillis() - Expiration.toMillis))
      oqlRequest.setParameters(parameterMap)
      // Each result row becomes a file document object through the scheme manager.
      val documents = core.retrieveOQLDataTable(context, oqlRequest).getRows.asScala.map(schemeManager.getInstance(context, _))
      try {
        core.delete(context, documents.toList.map(d => d: IDravivoObject).asJava)
      } catch {
        // On a connection bus failure nothing is deleted in this run; other exceptions are not
        // caught here.
        case _: ConnectionBusException => // the next run tries again
      }
    })
}
