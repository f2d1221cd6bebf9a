/*
 * Handlers are made by HandlerFactory.createCoreActionHandler, reached through
 * ActionHandler.createHandler, so public action classes reach the runtime only through this
 * interface. Context, name, meta info, event objects, state and exception are each read and
 * replaced through paired accessors.
 */
package com.dravivo.core.actionmanagement.internal

import java.util

import com.dravivo.core.actionmanagement.ActionState
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import org.json.JSONObject

/**
 * Holds the state of one CoreAction and runs it.
 */
trait CoreActionHandler {
  def getContext(): IContext
  def setContext(context: IContext): Unit
  /**
   * Runs the given InternalCoreAction through this handler and returns its result.
   */
  def call[R](action: InternalCoreAction[R]): R
  def getActionName(): String
  def setActionName(actionName: String): Unit
  def getMetaInfo(): JSONObject
  def setMetaInfo(metaInfo: JSONObject): Unit
  def getEventObjects(): util.List[IDravivoObject]
  def setEventObjects(eventObjects: util.List[IDravivoObject]): Unit
  def getState(): ActionState
  def setState(state: ActionState): Unit
  def setAllowsConcurrentExecution(enabled: java.lang.Boolean): Unit
  def createClone(): CoreActionHandler
  def getException(): Exception
  def setException(exception: Exception): Unit
  def getClonedContext(currentIdentifier: IDravivoIdentifier, constraints: util.List[IDravivoIdentifier]): IContext
}
