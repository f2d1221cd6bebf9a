/*
 * Acts as the OSGi component that brings integration into the runtime, registered as the
 * integration service, a microflow action factory and an event handler for the model-loaded,
 * model-reloaded and before-running topics. `model` builds the integration model on first access
 * and caches it in `built`. The load and reload events clear that cache, so the next access builds
 * it again. On the before-running event the class reads the model to register request handlers for
 * published REST, OData and web services and their documentation, and adds an OData query handler
 * to the connection bus. `create` asks each action factory in turn for a microflow action.
 */
package com.dravivo.integration.internal

import akka.actor.ActorSystem
import com.dravivo.basis.component.{LocalComponent, MxRuntime}
import com.dravivo.basis.event.EventConstants
import com.dravivo.basis.session.Languages
import com.dravivo.connectionbus.ConnectionBusExt
import com.dravivo.datastorage.{DataStorageExt, ExecutionContext, Row}
import com.dravivo.http.HttpClientBuilder
import com.dravivo.http.internal.InternalHttp
import com.dravivo.integration.IntegrationConstants
import com.dravivo.integration.data.internal.{IntegrationDataModel, InternalIntegrationData}
import com.dravivo.integration.data.odata.ODataGetRequestHandler
import com.dravivo.integration.actions.microflow.{ExportAction, ImportAction, RestCallAction, WebServiceCallAction}
import com.dravivo.integration.model.internal.{IntegrationModel, IntegrationModelImpl}
import com.dravivo.integration.model.microflows.{ModelExportXmlAction, ModelImportXmlAction, ModelRestCallAction, ModelWebServiceCallAction}
import com.dravivo.integration.odata.publish.{ODataDocProcessors, ODataModule, ODataOpenApiProcessors, ODataSwaggerUIProcessors}
import com.dravivo.integration.requesthandlers.{DocRequestHandler, RestRequestHandler, ServiceRequestHandler, WebServiceRequestHandler}
import com.dravivo.integration.rest.publish.documentation.{RestOpenApi2Processors, RestOpenApi3Processors, StaticRestDocFileProcessors}
import com.dravivo.integration.webservices.call.ConsumedWebserviceModule
import com.dravivo.metrics.InternalMetrics
import com.dravivo.microflows.{MicroflowAction, MicroflowActionFactory}
import com.dravivo.model.microflows.ModelMicroflowAction
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import org.osgi.service.component.annotations.{Activate, Component, Reference}
import org.osgi.service.event.{Event, EventHandler}

/**
 * The integration component: builds the integration model from the loaded model, registers the published REST and
 * OData request handlers and the consumed OData data source before the runtime runs, and creates the integration microflow actions.
 */
@Component(
  service = Array(classOf[InternalIntegration], classOf[MicroflowActionFactory], classOf[EventHandler]),
  property = Array(
    "event.topics:String=com/dravivo/events/model/loaded",
    "event.topics:String=com/dravivo/events/model/reloaded",
    "event.topics:String=com/dravivo/events/runtime/beforeRunning"))
/**
 * The OSGi activation constructor, which receives every service reference below; `dataStorage`,
 * `metrics` and `http` are public vals so other parts of the integration can reach them through
 * this instance.
 */
class InternalIntegrationImpl @Activate() (
  @Reference mxRuntime: MxRuntime,
  @Reference val dataStorage: DataStorageExt,
  @Reference val metrics: InternalMetrics,
  @Reference val http: InternalHttp,
  @Reference languages: Languages,
  @Reference connectionBus: ConnectionBusExt
) extends InternalIntegration with MicroflowActionFactory with EventHandler {

  /**
   * Holds the model that `model` built, or None once a load or reload event has cleared it. It is
   * volatile so that a reset made on the event thread is seen by other threads.
   */
  @volatile private var built: Option[IntegrationModel] = None
  /**
   * A single builder shared by the REST call action and the consumed web service module.
   */
  private val clientBuilder = new HttpClientBuilder
  /**
   * Lazy, so the actor system is created only when first used, which in this class is when the
   * OData module is set up during the before-running event.
   */
  private lazy val actorSystem = ActorSystem("integration")
  private lazy val webserviceModule = new ConsumedWebserviceModule(this, clientBuilder)
  /**
   * `create` tries these factories in this order; building them also forces the lazy web service
   * module.
   */
  private lazy val factories = Seq(ExportAction(this), ImportAction(this), RestCallAction(this, clientBuilder),
    WebServiceCallAction(this, Some(webserviceModule)))

  override def component: LocalComponent = mxRuntime.getMainComponent

  /**
   * Returns the cached model, or builds one from the core, the component store and the project
   * security and caches it until the next load or reload event.
   */
  override def model: IntegrationModel = built.getOrElse {
    val m = new IntegrationModelImpl(core, componentStore, projectStore.getSecurity)
    built = Some(m)
    m
  }

  /**
   * Bridges data storage and core objects: the connection bus supplies the execution context, and
   * a row becomes an object by turning its primary key into an identifier and retrieving it.
   */
  override val dataStorageConverters: InternalIntegration.DataStorageConverters = new InternalIntegration.DataStorageConverters {
    override def asExecutionContext(context: IContext): ExecutionContext = connectionBus.createExecutionContext(context)
    override def asDravivoObject(context: IContext, row: Row): IDravivoObject = core.retrieveId(context, core.createDravivoIdentifier(row.primaryKey()))
  }

  /**
   * The model action types this factory claims; `create` relies on one of its factories
   * recognising such an action.
   */
  override def supported: Set[Class[_ <: ModelMicroflowAction]] =
    Set(classOf[ModelExportXmlAction], classOf[ModelImportXmlAction], classOf[ModelRestCallAction], classOf[ModelWebServiceCallAction])

  /**
   * Uses the first factory whose create yields an action and does not ask the rest; if none yields
   * one, next() throws NoSuchElementException.
   */
  override def create(modelAction: ModelMicroflowAction): MicroflowAction = factories.iterator.flatMap(_.create(modelAction)).next()

  override def handleEvent(event: Event): Unit = event.getTopic match {
    // A new or reloaded model makes the cached integration model stale, so clearing it makes
    // `model` rebuild on its next access.
    case EventConstants.ModelLoadedTopic | EventConstants.ModelReloadedTopic => built = None
    case EventConstants.RuntimeBeforeRunningTopic =>
      val restLog = core.getLogger(IntegrationConstants.RestPublishLogNodeName)
      // Each published REST service gets its own handler under its name plus a trailing slash, and
      // all of them share the REST publish logger.
      model.restServiceHandlerNames.foreach(name => mxRuntime.addRequestHandler(name.name + "/", new RestRequestHandler(name, this, restLog)))
      // Each module that ODataModule yields is served under the OData handler path.
      ODataModule(this, languages, actorSystem).foreach(m => mxRuntime.addRequestHandler(IntegrationConstants.ODataHandler, new ServiceRequestHandler(m)))
      // Each of the three documentation sources may yield nothing, and flatten keeps only those
      // that exist; the documentation handler is added only if at least one remains.
      val restDocs = Vector(RestOpenApi3Processors(this, restLog), RestOpenApi2Processors(this, restLog), StaticRestDocFileProcessors(this, restLog)).flatten
      if (restDocs.nonEmpty) mxRuntime.addRequestHandler(IntegrationConstants.RestDocHandler, new DocRequestHandler(restDocs))
      // OData documentation (docs, OpenAPI and Swagger UI) is registered only when the model
      // publishes at least one OData service.
      if (model.oDataServicesByPath.nonEmpty) { val log = core.getLogger(IntegrationConstants.ODataLogNodeName)
        mxRuntime.addRequestHandler(IntegrationConstants.ODataDocHandler, new DocRequestHandler(Vector(new ODataDocProcessors(this, log), new ODataOpenApiProcessors(this, log), new ODataSwaggerUIProcessors(this, log)))) }
      // The web services handler is added only when some published service has versions.
      if (model.publishedVersionsByService.nonEmpty) mxRuntime.addRequestHandler(IntegrationConstants.WebServicesHandler, new WebServiceRequestHandler(this))
      // This data view is built from the component store's modules rather than from the cached
      // integration model, and takes its remote key mapping from the component's connection bus.
      val data = new InternalIntegrationData {
        override val component: LocalComponent = InternalIntegrationImpl.this.component
        override val model = new IntegrationDataModel(componentStore.modules)
        override val remoteKeyMapping = component.connectionBus().getRemoteKeyMapping
      }
      // The OData data source query handler is registered only when the data model maps at least
      // one entity type name to an OData entity.
      if (data.model.oDataEntitiesByEntityTypeName.nonEmpty) data.component.connectionBus().addDataSourceQueryHandler(new ODataGetRequestHandler(data))
    // Other topics are ignored.
    case _ =>
  }
}
