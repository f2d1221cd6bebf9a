package com.dravivo.basis.impl

import com.dravivo.basis.component.InternalCore
import com.dravivo.core.CoreRuntimeException
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}

import java.util.Date
import scala.jdk.CollectionConverters._

/**
  * Responsible for managing the System.XASInstance objects for a runtime node
  */
class NodeManagement(core: InternalCore) {
  private val logger: ILogNode            = core.getLogger("Core")
  private val xasId: String               = core.getXASId()
  /**
   * Must stay after logger and xasId, because vals initialise in order and
   * registerOrUpdateXasInstance reads both. Building a NodeManagement therefore queries and
   * commits to the database.
   */
  private val xasInstance: IDravivoObject  = registerOrUpdateXasInstance()
  def instanceId: IDravivoIdentifier       = xasInstance.getId
  /**
   * Refreshes LastUpdate on the object cached at construction and commits it in the caller's
   * context.
   */
  def updateXasInstance(context: IContext): Unit = {
    doUpdateXasInstance(xasInstance, context)
  }
  def deleteXasInstance(): Unit = {
    // Deletes with a new system context, independent of any caller context.
    val context = core.createSystemContext
    core.delete(context, xasInstance)
  }

  /**
    * Registers a new System.XASInstance or updates the current one if it already exists.
    *
    * @return the read or created object
    */
  private def registerOrUpdateXasInstance(): IDravivoObject = {
    val context = core.createSystemContext
    // With zero rows a new instance is created, and with one row its LastUpdate is refreshed. More
    // than one row aborts construction.
    readXasInstances(context) match {
      case Nil             => doCreateXasInstance(context)
      case instance :: Nil => doUpdateXasInstance(instance, context)
      case _ =>
        throw new CoreRuntimeException(
          "Multiple XASInstance objects with XASId {" + xasId + "} found. This must not happen."
        )
    }
  }

  /**
    * Retrieves all XASInstances with the current node's XASId
    * @param context the context used for retrieval
    * @return the list of XASInstances
    */
  private def readXasInstances(context: IContext): List[IDravivoObject] =
    core.retrieveXPathQuery(context, "//System.XASInstance[XASId = '" + xasId + "']").asScala.toList

  private def doCreateXasInstance(context: IContext): IDravivoObject = {
    val instance: IDravivoObject = core.instantiate(context, "System.XASInstance")
    instance.setValue(context, "XASId", xasId)
    instance.setValue(context, "LastUpdate", new Date())
    logger.debug("Creating XASInstance object for {" + xasId + "}")
    core.commit(context, instance);
    instance
  }

  private def doUpdateXasInstance(instance: IDravivoObject, context: IContext): IDravivoObject = {
    val now = new Date()
    instance.setValue(context, "LastUpdate", now)
    logger.debug("Setting LastUpdate for XASInstance {" + xasId + "} to " + now)
    core.commit(context, instance);
    instance
  }
}
