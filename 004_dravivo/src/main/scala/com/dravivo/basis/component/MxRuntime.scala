/*
 * Declares the runtime's contract on top of IMxRuntime: registering model classes, periodic
 * actions, request handlers and websocket endpoints, plus access to logging, configuration,
 * status, the model store and i18n. It also covers tracking of running execution contexts, event
 * sending, DDL generation and execution, and the start, reload and shutdown lifecycle. The trait
 * holds no state or logic of its own; implementations supply every behavior.
 */
package com.dravivo.basis.component

import java.lang.ref.WeakReference
import java.util.{Date, UUID}

import com.dravivo.basis.actionmanagement.IActionRegistry
import com.dravivo.external.connector.MxRuntimeConnector
import com.dravivo.externalinterface.connector.IRequestHandler
import com.dravivo.logging.{ILogManager, ILogNode, LogSubscriber}
import com.dravivo.m2ee.api.IMxRuntime.RuntimeState
import com.dravivo.m2ee.api._
import com.dravivo.modelstorage.i18n._
import com.dravivo.modelstorage.{ClassInfo, ProjectModelStore}
import com.dravivo.systemwideinterfaces.core._
import javax.websocket.Endpoint
import javax.websocket.DeploymentException

import scala.concurrent.duration.FiniteDuration

trait MxRuntime extends IMxRuntime {
  def registerModelClasses(classes: Map[String, ClassInfo]): Unit
  /**
   * The action runs first after initialDelay and then repeats every period, each time receiving an
   * IContext to work with.
   */
  def registerPeriodicAction(name: String, initialDelay: FiniteDuration, period: FiniteDuration, userAction: IContext => Unit): Unit
  def addRequestHandler(handlerName: String, handler: IRequestHandler): Unit

  @throws(classOf[DeploymentException])
  def registerWebSocketEndpoint(path: String, endpoint: Endpoint): Unit

  @throws(classOf[AdminException])
  def startHsqldbGUI(): Unit

  def getLogger(name: String): ILogNode
  def getLogManager(): ILogManager
  def getStartupDateTime: Date
  def getConfiguration: com.dravivo.basis.conf.Configuration

  def getStatus(): RuntimeState
  def getModelProjectStore: ProjectModelStore
  def getI18NModule: I18NProcessor

  def about: Map[String, String]

  def getAboutText: String
  def getConnector: MxRuntimeConnector
  def registerLogSubscriber(subscriber: LogSubscriber): Unit

  /**
   * WeakReference does not override equals, so any collection of these references matches entries
   * by reference instance, not by the context they point to.
   */
  def addExecutionContext(contextRef: WeakReference[IContext]): Unit
  def removeExecutionContext(contextRef: WeakReference[IContext]): Unit
  def getCurrentExecutions: Set[WeakReference[IContext]]
  /**
   * Unlike the no-argument overload, this one yields the contexts themselves instead of weak
   * references to them.
   */
  def getCurrentExecutions(sessionId: UUID): Set[IContext]
  def getExecutionContext(executionID: String): IContext
  /**
   * Properties are passed as any number of name/value pairs.
   */
  def sendEvent(topic: String, properties: (String, AnyRef)*): Unit

  def getMainComponent: LocalComponent
  def getDDLCommandList(): Seq[String]

  @throws(classOf[AdminException])
  def executeDDLCommands(): Unit
  def notifyLowOnResources(): Unit

  def shutDownAppContainer(): Unit

  @throws(classOf[AdminException])
  def start(): Unit

  @throws(classOf[AdminException])
  def reloadModel(): Unit

  def getInstanceId: IDravivoIdentifier
  def getActionRegistry: IActionRegistry

  def addMimeType(extension: String, mimeType: String): Unit

  def updateStyling(): Unit
}
