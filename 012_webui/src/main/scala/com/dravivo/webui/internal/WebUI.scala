package com.dravivo.webui.internal

import java.math.MathContext
import java.{ util => ju }
import com.dravivo.basis.component.MxRuntime
import com.dravivo.logging.ILogManager
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntime
import com.dravivo.model.microflows.ModelMicroflow
import com.dravivo.model.projects.ModelProject
import com.dravivo.modelstorage.ProjectModelStore
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.webui.actions.client.NativeDependency
import com.dravivo.webui.model.forms.ModelGrid
import com.dravivo.webui.model.forms.ModelPage
import com.dravivo.webui.model.navigation.ModelDeviceType
import com.dravivo.webui.model.navigation.ModelNavigationDocument
import com.dravivo.webui.requesthandling.ExternalRuntimeOperationExecutor
import com.dravivo.webui.routing.PageRequestResult
import com.dravivo.webui.schemas.GridSchema
import com.dravivo.webui.tokenhandling.TokenHandler

object WebUI {
  /**
   * Shared string keys; changing one renames the key that every reader and writer uses.
   */
  val SessionDeviceTypeKey = "DeviceType"
  val SessionProfileKey = "Profile"
  val SessionTimeZoneOffset = "SessionTimeZoneOffset"
}

trait WebUI {
  def getRuntime: MxRuntime
  def getConfiguration: Configuration
  def getWidgetModules: Set[String]
  def getPluginWidgets: Set[String]
  def getProject: ModelProject
  def getModelStore: ProjectModelStore
  /**
   * Lookups by name, URL, id or microflow name return Option, so callers handle absence
   * themselves.
   */
  def getPageByName(name: String): Option[ModelPage]
  def getPageByUrl(url: String): Option[PageRequestResult]
  def getQuery(id: String): Option[RetrievalQuery]
  def getOperation(id: String): Option[RuntimeOperation]
  def getOperations: Map[String, RuntimeOperation]
  def getExternalRuntimeOperationExecutor(name: String): Option[ExternalRuntimeOperationExecutor]
  def getTokenHandler: TokenHandler
  /**
   * Unlike the other id lookups, these return the value directly rather than an Option.
   */
  def getGridSchema(id: ju.UUID): GridSchema
  def getGrid(id: ju.UUID): ModelGrid
  def setMxRuntime(mxRuntime: IMxRuntime): Unit
  def registerModelClasses(): Unit
  def getNavigation: ModelNavigationDocument
  /**
   * Signature yields a device type, not an Option, for any user-agent string.
   */
  def getDeviceType(userAgent: String): ModelDeviceType
  /**
   * MathContext fixes precision and rounding mode for BigDecimal arithmetic that uses it.
   */
  def getDecimalMathContext: MathContext
  def getMicroflow(name: String): Option[ModelMicroflow]
  def getNativeDependencies: Seq[NativeDependency]

  /**
   * Event that is triggered when the project model has been loaded.
   *
   * @param projectModelStore The object holding the loaded model instance and related data
   */
  def handleModelLoadedEvent(projectModelStore: ProjectModelStore): Unit

  /**
   * Event that is triggered when the project model has been reloaded.
   *
   * @param projectModelStore The object holding the loaded model instance and related data
   */
  def handleModelReloadedEvent(projectModelStore: ProjectModelStore): Unit

  /**
   * Event that is triggered when a microflow has been created.
   *
   * @param context    The context of the microflow
   * @param microflow  The microflow that was newly added to the model
   */
  def handleMicroflowCreatedEvent(context: IContext, microflow: Microflow): Unit

  /**
   * Event that is triggered when the runtime is about to start.
   */
  def handleRuntimeBeforeRunningEvent(): Unit

  /**
   * Event that is triggered when the "update styling" action is performed.
   */
  def handleUpdateStylingEvent(): Unit

  def setLogManager(logManager: ILogManager): Unit
  def getLogManager: ILogManager
  def getLogger: ILogNode
  /**
   * Overload without a name gives a default node; this one selects a node by name.
   */
  def getLogger(name: String): ILogNode
  def getNativeBinaryVersion: Int
}
