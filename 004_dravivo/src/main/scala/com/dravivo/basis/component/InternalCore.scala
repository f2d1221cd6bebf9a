/*
 * Exposes the core API as an OSGi component (registered as both InternalCore and ICore) by mixing
 * in many feature traits and delegating their work to an injected runtime. The container calls
 * setRuntime, which stores the runtime and hands this core back to it. Every accessor (runtime,
 * cm, actionManager, actionFactory) re-reads from that runtime on each call, so mxRuntime is null
 * until injection has happened. The component also holds at most one performance profiler at a
 * time.
 */
package com.dravivo.basis.component

import java.util.{ Date, UUID }

import com.dravivo.basis.action.CustomActionFactory
import com.dravivo.basis.actionmanagement.ActionManager
import com.dravivo.basis.conf.MxRuntimeConfiguration
import com.dravivo.basis.impl.MxRuntimeImpl
import com.dravivo.basis.objectmanagement.DravivoIdentifier
import com.dravivo.basis.util.DataType
import com.dravivo.core.actionmanagement.ListenersRegistry
import com.dravivo.core.conf.Configuration
import com.dravivo.core.internal._
import com.dravivo.externalinterface.connector.IRequestHandler
import com.dravivo.logging.{ ILogNode, LogSubscriber }
import com.dravivo.modelstorage.time.TimeZoneSettings
import com.dravivo.systemwideinterfaces.core._
import com.dravivo.util.Exceptions
import javax.websocket.{ DeploymentException, Endpoint }
import org.osgi.service.component.annotations.{ Component, Reference }

import scala.annotation.meta.setter

@Component(service = Array(classOf[InternalCore], classOf[ICore]))
class InternalCore extends InternalCoreVarargs
  with DataMappingCore
  with DataOQLCore
  with DataStorageCore
  with DataXPathCore
  with DomainModelCore
  with ExecutionCore
  with FileDocumentCore
  with ObjectManagementCore
  with SchedulerCore
  with SessionCore
  with TransactionCore {

  /**
   * Null until setRuntime is called by the container; all delegating methods depend on it.
   */
  private var mxRuntime: MxRuntime = _
  private var profiler: Option[IProfiler] = None

  @Reference
  def setRuntime(runtime: MxRuntime): Unit = {
    mxRuntime = runtime
    // The cast means the injected runtime must be an MxRuntimeImpl, otherwise a ClassCastException
    // is thrown after the field has already been set.
    runtime.asInstanceOf[MxRuntimeImpl].setCore(this)
  }

  override def createDataType(dataType: String): IDataType = {
    // Option turns a null result from getEnumeration into None, so DataType.apply gets None for an
    // enumeration name the scheme manager does not know.
    DataType.apply(dataType, name => Option(cm.schemeManager.getEnumeration(name)))
  }

  override def createDataType(objectType: String, attributeName: String): IDataType = {
    DataType.apply(getMetaObject(objectType), attributeName)
  }

  override def createDravivoIdentifier(guid: Long): DravivoIdentifier = {
    DravivoIdentifier.of(guid, cm.schemeManager)
  }

  override def createDravivoIdentifier(guid: String): DravivoIdentifier = {
    DravivoIdentifier.of(guid, cm.schemeManager)
  }

  override def getProjectId(): UUID = {
    cm.projectStore.getProject.id
  }

  override def getModelVersion(): String = {
    cm.projectStore.getProject.modelVersion
  }

  override def getXASId(): String = {
    runtime.getConfiguration.getXASId
  }

  override def getConfiguration(): Configuration = {
    runtime.getConfiguration
  }

  override def getStartupDateTime(): Date = {
    runtime.getStartupDateTime
  }

  override def getActionQueueSize(): Int = {
    actionManager.getActionQueueSize
  }

  override def getActiveActionCount(): Int = {
    actionManager.getActiveActionCount
  }

  override def getCompletedActionCount(): Long = {
    actionManager.getCompletedActionCount
  }

  override def getCurrentPoolSize(): Int = {
    actionManager.getCurrentPoolSize
  }

  override def getLargestPoolSize(): Int = {
    actionManager.getLargestPoolSize
  }

  override def getListenersRegistry(): ListenersRegistry = {
    cm.listenersRegistry
  }

  override def addRequestHandler(path: String, handler: IRequestHandler): Unit = {
    runtime.getConnector.addRequestHandler(path, handler)
  }

  @throws[DeploymentException]
  override def addWebSocketEndpoint(path: String, endpoint: Endpoint): Unit = {
    runtime.registerWebSocketEndpoint(path, endpoint)
  }

  override def registerLogSubscriber(subscriber: LogSubscriber): Unit = {
    runtime.registerLogSubscriber(subscriber)
  }

  override def getLogger(name: String): ILogNode = {
    runtime.getLogger(name)
  }

  override def registerProfiler(profiler: IProfiler): Unit = {
    // A second registration fails with IllegalArgumentException; unregisterProfiler must run first
    // to replace the profiler.
    require(this.profiler.isEmpty, "Cannot register more than one performance profiler.")
    // Option(profiler) turns a null argument into None, so registering null leaves no profiler
    // set.
    this.profiler = Option(profiler)
  }

  override def unregisterProfiler(): Unit = profiler = None

  override def getProfiler(): IProfiler = {
    // Returns null rather than an Option when no profiler is registered, to fit the ICore
    // signature.
    profiler.orNull
  }

  override def isInDevelopment(): Boolean = {
    runtime.getConfiguration.isInDevelopment
  }

  override def buildException(trace: java.lang.StringBuilder, throwable: Throwable): Unit = {
    Exceptions.buildException(trace, throwable)
  }

  protected def runtime: MxRuntime = mxRuntime

  /**
   * Resolved from the runtime on every call rather than cached, so it follows whatever main
   * component the runtime currently holds.
   */
  protected def cm: LocalComponent = runtime.getMainComponent

  protected def actionManager: ActionManager = cm.actionManager

  protected def actionFactory: CustomActionFactory = cm.customActionFactory

  /**
   * Reads the field directly and casts, because timeZoneSettings exists only on MxRuntimeImpl.
   */
  protected def timeZoneSettings: TimeZoneSettings = mxRuntime.asInstanceOf[MxRuntimeImpl].timeZoneSettings

  // The meta-annotation places @Reference on the generated setter, so the container injects this
  // value through the setter method.
  @(Reference @setter) var runtimeConfiguration: MxRuntimeConfiguration = _

}
