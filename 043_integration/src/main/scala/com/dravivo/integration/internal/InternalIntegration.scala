/*
 * Gives the integration code one access point to the runtime. The abstract members supply the
 * component, model, storage, converters, metrics and HTTP. The defaults derive core, stores, the
 * microflow engine and settings from the component. On top of these it offers a microflow call
 * that works with optional values, and an export helper that picks an exporter by content type.
 */
package com.dravivo.integration.internal

import java.math.RoundingMode
import java.util.Date

import com.dravivo.basis.actionmanagement.ActionManager
import com.dravivo.basis.component.{InternalCore, LocalComponent, MxRuntime}
import com.dravivo.basis.value.DravivoValue
import com.dravivo.datastorage.{DataStorageExt, ExecutionContext, Row}
import com.dravivo.http.internal.InternalHttp
import com.dravivo.integration.exporter.Exporter
import com.dravivo.integration.model.internal.IntegrationModel
import com.dravivo.integration.model.microflows.ModelContentType
import com.dravivo.metrics.InternalMetrics
import com.dravivo.modelstorage.{ComponentModelStore, ProjectModelStore}
import com.dravivo.modules.microflowengine.MicroflowEngineModule
import com.dravivo.shared.util.stream.StoredByteArrayInputStream
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import scala.util.Try

/** The integration component's internal API, shared by import/export, REST, OData and SOAP. */
trait InternalIntegration {
  def component: LocalComponent
  def model: IntegrationModel
  def dataStorage: DataStorageExt
  def dataStorageConverters: InternalIntegration.DataStorageConverters
  def metrics: InternalMetrics
  def http: InternalHttp

  def core: InternalCore = component.core()
  def runtime: MxRuntime = component.runtime
  def projectStore: ProjectModelStore = component.projectStore()
  def componentStore: ComponentModelStore = component.store
  def microflowEngine: MicroflowEngineModule = component.microflowEngine()
  def actionManager: ActionManager = component.actionManager()
  /**
   * This is read from the project settings on each call, not cached.
   */
  def roundingMode: RoundingMode = projectStore.getProjectSettings.modelSettings().decimalRoundingMode()
  /**
   * Each call gives a new Date holding the current time.
   */
  def getNewDate: Date = new Date()

  /** Runs a microflow; the flag is the call's inTransaction setting. Empty parameters are passed as empty values. */
  def executeMicroflow(context: IContext, microflowName: String, parameters: Map[String, Option[DravivoValue]], withTransaction: Boolean): Try[Option[DravivoValue]] =
    Try {
      // None parameters are passed as DravivoValue.empty, so the microflow gets every named
      // parameter.
      val params = parameters.map { case (name, value) => name -> value.getOrElse(DravivoValue.empty) }
      // Any exception thrown by the call is caught by the surrounding Try and becomes a Failure.
      val result: AnyRef = core.microflowCall(microflowName).inTransaction(withTransaction).withParamValues(params).execute[AnyRef](context)
      // A null result becomes None; any other result is wrapped as a DravivoValue.
      Option(result).map(DravivoValue(_))
    }

  /** Exports a value with the named export mapping, as XML or JSON. */
  def doExportToStream(context: IContext, mappingName: String, value: Option[DravivoValue], shouldValidate: Boolean, contentType: Option[ModelContentType]): StoredByteArrayInputStream =
    // Some(JSON) selects the JSON exporter; any other content type, or none, gives XML.
    Exporter(this, context, mappingName, contentType).export(value, shouldValidate)
}

object InternalIntegration {
  /**
   * Converts between an IContext and a data-storage execution context, and from a storage row back
   * to an object.
   */
  trait DataStorageConverters {
    def asExecutionContext(context: IContext): ExecutionContext
    def asDravivoObject(context: IContext, row: Row): IDravivoObject
  }
}
