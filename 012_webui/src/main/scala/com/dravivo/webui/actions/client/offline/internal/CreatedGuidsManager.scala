/*
 * Keeps one record object for each id given to an offline client, finds those records again by id,
 * and builds a cluster action that deletes records older than an interval. Ids are stored as the
 * decimal text of their long value, so every write and lookup converts with toString and toLong.
 * OfflineCleanup retrieves the expired objects of an entity by creation date and deletes them.
 */
package com.dravivo.webui.actions.client.offline.internal

import com.dravivo.basis.action.system.ClusterManagementAction
import com.dravivo.basis.component.{InternalCore, LocalComponent}
import com.dravivo.basis.conf.SystemModuleConstants.{CREATED_DATE, OFFLINE_CREATED_GUID, OFFLINE_CREATED_GUIDS_ENTITY}
import com.dravivo.basis.connectionbus.ConnectionBusException
import com.dravivo.basis.objectmanagement.SchemeManager
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}

import scala.concurrent.duration.FiniteDuration
import scala.jdk.CollectionConverters._

/**
 * Records the ids handed out to offline clients (System.OfflineCreatedGuids), so a later sync knows
 * an id is new and instantiates the object with it.
 */
trait CreatedGuidsManager {
  def createGuidObject(core: InternalCore, context: IContext, id: Long): IDravivoObject
  def retrieveCreatedGuidObjects(core: InternalCore, context: IContext, guids: Iterable[IDravivoIdentifier]): Iterable[IDravivoObject]
  def retrieveCreatedGuidObject(core: InternalCore, context: IContext, guid: String): Option[IDravivoObject]
  def getGuidFromCreatedGuidObject(component: LocalComponent, context: IContext, obj: IDravivoObject): IDravivoIdentifier
}

object CreatedGuidsManagerImpl extends CreatedGuidsManager {

  override def createGuidObject(core: InternalCore, context: IContext, id: Long): IDravivoObject = {
    val obj = core.instantiate(context, OFFLINE_CREATED_GUIDS_ENTITY)
    // Stored as decimal text, e.g. id 42 becomes "42", which is the same form the lookups below
    // compare against.
    obj.setValue(context, OFFLINE_CREATED_GUID, id.toString)
    obj
  }

  override def retrieveCreatedGuidObjects(core: InternalCore, context: IContext, guids: Iterable[IDravivoIdentifier]): Iterable[IDravivoObject] =
    // No query is built for an empty set of guids.
    if (guids.isEmpty) Nil
    else core.createXPathQuery(s"//$OFFLINE_CREATED_GUIDS_ENTITY[$OFFLINE_CREATED_GUID = $$guids]")
      .setVariable("guids", guids.map(_.toLong.toString).toList.asJava)
      .execute(context).asScala

  /**
   * Returns only the first match, and a second record for the same guid goes unreported.
   */
  override def retrieveCreatedGuidObject(core: InternalCore, context: IContext, guid: String): Option[IDravivoObject] =
    core.createXPathQuery(s"//$OFFLINE_CREATED_GUIDS_ENTITY[$OFFLINE_CREATED_GUID = $$guid]")
      .setVariable("guid", guid).execute(context).asScala.headOption

  override def getGuidFromCreatedGuidObject(component: LocalComponent, context: IContext, obj: IDravivoObject): IDravivoIdentifier =
    // Throws a NumberFormatException if the stored text is not a valid long, e.g. "abc".
    component.core.createDravivoIdentifier(obj.getValue[String](context, OFFLINE_CREATED_GUID).toLong)

  /** Ids not used by a sync within the interval are forgotten. */
  def deleteExpired(core: InternalCore, schemeManager: SchemeManager, interval: FiniteDuration): ClusterManagementAction =
    // The cluster action is named CleanupOfflineCreatedGuids, and each record's CREATED_DATE
    // decides whether it has expired.
    OfflineCleanup.deleteOlderThan(core, schemeManager, "CleanupOfflineCreatedGuids", OFFLINE_CREATED_GUIDS_ENTITY, interval)
}

private[internal] object OfflineCleanup {
  def deleteOlderThan(core: InternalCore, schemeManager: SchemeManager, name: String, entity: String, interval: FiniteDuration): ClusterManagementAction =
    // The lambda runs whenever the cluster action runs, so the expiry is computed afresh on each
    // run and not when the action is built.
    ClusterManagementAction(core, name, s"cleanup expired $entity objects")((context: IContext) => {
      val oqlRequest = core.createOQLTextGetRequest()
      oqlRequest.setQuery(s"SELECT * FROM $entity WHERE $CREATED_DATE < $$EXPIRY")
      val parameterMap = oqlRequest.createParameterMap()
      // The expiry is now minus the interval, e.g. with a one hour interval a run at 12:00 deletes
      // records created before 11:00.
      parameterMap.put("EXPIRY", new java.util.Date(System.currentTimeMillis() - interval.toMillis))
      oqlRequest.setParameters(parameterMap)
      val objects = core.retrieveOQLDataTable(context, oqlRequest).getRows.asScala.map(schemeManager.getInstance(context, _))
      // A ConnectionBusException from the delete is swallowed, so a failed delete does not fail
      // the cluster action.
      try core.delete(context, objects.toList.map(o => o: IDravivoObject).asJava)
      catch { case _: ConnectionBusException => }
    })
}
