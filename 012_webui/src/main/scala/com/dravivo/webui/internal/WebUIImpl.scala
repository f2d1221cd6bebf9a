/*
 * Holds the web UI's single shared state: lookup tables built from the loaded model (page router,
 * queries, operations, grids, grid schemas, widget sets) plus the runtime, configuration, log
 * manager and token handler it depends on. The setters for the runtime, log manager and
 * configuration must run before any event handler. handleModelLoadedEvent then captures the main
 * component and loads pages, queries and operations. handleRuntimeBeforeRunningEvent builds the
 * full model tables and registers the request handlers. A reload swaps the model store, rebuilds
 * every table and tells connected devtools clients to reload.
 */
package com.dravivo.webui.internal

import java.io.File
import java.math.MathContext
import java.nio.file.{Files, Path}
import java.util.UUID

import com.dravivo.basis.component.{LocalComponent, MxRuntime}
import com.dravivo.basis.conf.HandlerConstants
import com.dravivo.basis.value.EnumerationValue
import com.dravivo.external.connector.ResourceRequestHandler
import com.dravivo.logging.{ILogManager, ILogNode}
import com.dravivo.m2ee.api.IMxRuntime
import com.dravivo.model.microflows.ModelMicroflow
import com.dravivo.model.projects.ModelProject
import com.dravivo.modelstorage.ProjectModelStore
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.webui._
import com.dravivo.webui.actions.client._
import com.dravivo.webui.actions.client.offline.internal.{
  CreatedGuidsManagerImpl,
  SynchronizationHistoryManager
}
import com.dravivo.webui.debugger.NanoflowDebuggerImpl
import com.dravivo.webui.model.forms.{ModelColumnGrid, ModelGrid, ModelPage}
import com.dravivo.webui.model.navigation.{ModelDeviceType, ModelNavigationDocument}
import com.dravivo.webui.logging.ClientLogsConstants
import com.dravivo.webui.requesthandling._
import com.dravivo.webui.routing.{PageRequestResult, PagesRouter}
import com.dravivo.webui.schemas.GridSchema
import com.dravivo.webui.tokenhandling.TokenHandler
import spray.json._

import scala.concurrent.duration._
import scala.io.Source
import scala.util.control.NonFatal

/**
 * Eagerly created single instance; getInstance returns this same object on every call, and the
 * native-profile check in handleRuntimeBeforeRunningEvent reads it directly.
 */
object WebUIImpl {
  private val webUI = new WebUIImpl
  def getInstance: WebUIImpl = webUI
}

class WebUIImpl extends WebUI {
  import ModelLoaderJSONProtocol._

  /**
   * Relative path, resolved against the runtime configuration's base path when nativeDependencies
   * is first read.
   */
  private final val NativeDependenciesFilePath = Path.of("model", "nativeDependencies.json")

  private var logManager: ILogManager = _
  private var clientSocketRequestHandler: Option[DevtoolsEndpoint] = None
  /**
   * Keyed by executor name, so registering a second executor with the same name replaces the
   * first.
   */
  private var externalRuntimeOperationExecutors =
    Map.empty[String, ExternalRuntimeOperationExecutor]
  private var mxRuntime: MxRuntime = _
  override def getRuntime: MxRuntime = mxRuntime
  private var tokenHandler: TokenHandler = _
  override def getTokenHandler: TokenHandler = tokenHandler
  private var configuration: Configuration = _
  override def getConfiguration: Configuration = configuration
  private var component: LocalComponent = _

  // populated during startup
  private var queries: Map[String, RetrievalQuery] = _
  private var operations: Map[String, RuntimeOperation] = _

  /**
   * Contains entries only for column grids, and stays null until loadModel runs, so schema lookups
   * need the runtime-before-running event first.
   */
  private var gridSchemas: Map[UUID, GridSchema] = _

  private var pagesRouter: PagesRouter = _
  private var widgetModules = Set.empty[String]
  override def getWidgetModules: Set[String] = {
    widgetModules
  }

  private var pluginWidgets = Set.empty[String]
  override def getPluginWidgets: Set[String] = {
    pluginWidgets
  }

  override def getProject: ModelProject = modelStore.getProject
  private var modelStore: ProjectModelStore = _
  override def getModelStore: ProjectModelStore = modelStore

  override def getQuery(id: String): Option[RetrievalQuery] = queries.get(id)

  override def getOperation(id: String): Option[RuntimeOperation] = operations.get(id)

  override def getOperations: Map[String, RuntimeOperation] = {
    operations
  }

  override def getExternalRuntimeOperationExecutor(
      name: String
  ): Option[ExternalRuntimeOperationExecutor] = {
    externalRuntimeOperationExecutors.get(name)

  }

  /**
   * Checks the id first so an unknown id raises a WebUIException with a readable message rather
   * than the map's NoSuchElementException.
   */
  override def getGridSchema(id: UUID): GridSchema = {
    if (!gridSchemas.contains(id)) {
      throw new WebUIException(
        s"Received request with schema id '$id' but this schema is unknown on the server."
      )
    }

    gridSchemas(id)
  }

  private var grids: Map[UUID, ModelGrid] = _

  /**
   * No guard here: an unknown id throws the map's NoSuchElementException.
   */
  override def getGrid(id: UUID): ModelGrid = {
    grids(id)
  }

  override def getPageByName(name: String): Option[ModelPage] = {
    pagesRouter.getPageByName(name)
  }

  override def getPageByUrl(url: String): Option[PageRequestResult] = {
    pagesRouter.getPageByUrl(url)
  }

  override def setMxRuntime(mxRuntime: IMxRuntime): Unit = {
    this.mxRuntime = mxRuntime.asInstanceOf[MxRuntime]
  }

  override def registerModelClasses(): Unit = {
    // Registers the web UI and native UI model classes together in one call.
    mxRuntime.registerModelClasses(com.dravivo.webui.model.ModelClassMap.classes ++
      com.dravivo.nativeui.model.ModelClassMap.classes)
  }

  def registerExternalRuntimeOperationExecutor(
      externalRuntimeOperationExecutor: ExternalRuntimeOperationExecutor
  ): Unit = {
    externalRuntimeOperationExecutors += (externalRuntimeOperationExecutor.name -> externalRuntimeOperationExecutor)
  }

  override def getNavigation: ModelNavigationDocument = {
    // Takes the first navigation document among the project documents; head throws if the project
    // has none.
    getProject
      .projectDocuments()
      .collect { case md: ModelNavigationDocument =>
        md
      }
      .head
  }

  /**
   * Scala regex extractors with no groups must match the whole user agent. The phone pattern is
   * tried first, so a string matching both patterns is a phone, and one matching neither falls
   * through to DESKTOP.
   */
  override def getDeviceType(userAgent: String): ModelDeviceType = {
    val tabletRegEx = configuration.tabletRegEx
    val phoneRegEx = configuration.phoneRegEx

    userAgent match {
      case phoneRegEx() => return ModelDeviceType.PHONE
      case tabletRegEx() => return ModelDeviceType.TABLET
      case _ =>
    }
    ModelDeviceType.DESKTOP
  }

  override def getDecimalMathContext: MathContext = {
    val projectSettings = getModelStore.getProjectSettings
    projectSettings.modelSettings().decimalMathContext()

  }

  /**
   * Returns None when no microflow has that name; a found entry is cast to ModelMicroflow.
   */
  def getMicroflow(name: String): Option[ModelMicroflow] = {
    val cs = getModelStore.getComponentStore
    cs.microflows().get(name).map(_.asInstanceOf[ModelMicroflow])
  }

  /**
   * The component must be set first: TokenHandler takes its core, and the JSON loaders resolve
   * files against its base path. Grids and widget sets are not built here; loadModel fills them
   * later.
   */
  final override def handleModelLoadedEvent(projectModelStore: ProjectModelStore): Unit = {
    this.component = mxRuntime.getMainComponent
    modelStore = projectModelStore
    tokenHandler = new TokenHandler(component.core)

    loadPages()
    loadQueries()
    loadOperations()
    SessionData.loadMicroflows(component.core)
    scheduleClusterManagement()
  }

  /**
   * Reuses the component captured at first load. The reload broadcast only happens when a devtools
   * endpoint exists, which is set up only in development.
   */
  final override def handleModelReloadedEvent(projectModelStore: ProjectModelStore): Unit = {
    modelStore = projectModelStore
    loadModel()
    SessionData.loadMicroflows(component.core)
    clientSocketRequestHandler.foreach { socketRequestHandler =>
      socketRequestHandler.broadcastInstruction(ReloadInstruction())
    }
  }

  final override def handleUpdateStylingEvent(): Unit = {
    clientSocketRequestHandler.foreach { socketRequestHandler =>
      socketRequestHandler.broadcastInstruction(UpdateStylingInstruction())
    }
  }

  /**
   * Grids come from the navigation document, and gridSchemas is derived from grids, so that
   * assignment has to follow.
   */
  private def loadModel(): Unit = {
    loadPages()
    loadQueries()
    loadOperations()

    grids = getNavigation.grids.map(g => g.id -> g).toMap

    // collect keeps only ModelColumnGrid entries; other grid kinds get no schema.
    gridSchemas = grids.collect { case (id, grid: ModelColumnGrid) =>
      id -> GridSchema(grid, component.core)
    }

    widgetModules = getNavigation.customWidgetModules.toSet
    pluginWidgets = getNavigation.pluginWidgets.toSet
  }

  private def loadPages(): Unit = {
    val pages = getProject.modules.flatMap(_.documents[ModelPage])
    pagesRouter = new PagesRouter(pages, getLogger)
  }

  /**
   * A missing file yields an empty array and so an empty lookup map. The source is closed in
   * finally even when parsing fails, and a top-level value that is not an array throws.
   */
  private def loadJsonArray(path: String): JsArray = {
    val inputFile = new File(component.core.getConfiguration.getBasePath, path)
    val source = Option.when(inputFile.exists())(Source.fromFile(inputFile))
    val json = source match {
      case Some(content) =>
        try {
          content.mkString.parseJson
        } finally {
          content.close()
        }
      case None => JsArray()
    }
    json match {
      case json: JsArray => json
      case _ => throw new Exception("JSON is not an array")
    }
  }

  private def loadQueries(): Unit = {
    val queriesJson = loadJsonArray("model/queries.json")
    // If two queries share a queryId, toMap keeps the later one.
    queries = queriesJson
      .convertTo[List[RetrievalQuery]]
      .map { query =>
        query.queryId -> query
      }
      .toMap
  }

  private def loadOperations(): Unit = {
    val operationsJson = loadJsonArray("model/operations.json")
    operations = operationsJson
      .convertTo[List[RuntimeOperation]]
      .map { operation =>
        operation.operationId -> operation
      }
      .toMap
  }

  final override def handleMicroflowCreatedEvent(
      context: IContext,
      microflow: Microflow
  ): Unit = {
    // The entry is null when the session has no device type yet, and then no variable is set.
    val modelDeviceType =
      context.getData.get(WebUI.SessionDeviceTypeKey).asInstanceOf[ModelDeviceType]
    if (modelDeviceType != null) {
      // Matches the session's device type to a System.DeviceType enumeration value by its string
      // value and exposes it to the microflow as currentDeviceType.
      val deviceType = component
        .schemeManager
        .getEnumeration("System.DeviceType")
        .getEnumValues
        .get(modelDeviceType.stringValue())
      microflow.getScope.setVariable("currentDeviceType", EnumerationValue(deviceType))
    }
  }

  final override def handleRuntimeBeforeRunningEvent(): Unit = {
    // Rebuilds the whole model here, including grids, schemas and widget sets, before any request
    // handler can serve a request.
    loadModel()

    mxRuntime.addRequestHandler(
      HandlerConstants.ResourceHandler,
      new ResourceRequestHandler(component, component.configuration)
    )
    mxRuntime.addRequestHandler("xas/", new ClientRequestHandler(mxRuntime, component, this))
    mxRuntime.addRequestHandler(
      HandlerConstants.FileHandler,
      new FileRequestHandler(component.core, component.fileDocumentProcessor, this)
    )
    mxRuntime.addRequestHandler("p/", new PageUrlRequestHandler(this))
    mxRuntime.addRequestHandler("manifest.webmanifest", new WebAppManifestHandler(component, this))
    // The devtools websocket, nanoflow debugger and font MIME types are set up only when the core
    // runs in development.
    if (getRuntime.getMainComponent.core.isInDevelopment) {
      val devtoolWebsocketEndpoint =
        new DevtoolsEndpoint(component, getProject.deploymentID)
      component.core.addWebSocketEndpoint("/mxdevtools/", devtoolWebsocketEndpoint)
      val nanoflowDebugger =
        new NanoflowDebuggerImpl(
          component.core,
          this,
          devtoolWebsocketEndpoint.sendInstruction,
          devtoolWebsocketEndpoint.broadcastInstruction
        )
      // Session connect, disconnect and paused-nanoflow messages from the websocket are all routed
      // to the nanoflow debugger.
      devtoolWebsocketEndpoint.onSessionConnected(
        handler = nanoflowDebugger.handleNewSession
      )
      devtoolWebsocketEndpoint.onSessionDisconnected(
        handler = nanoflowDebugger.handleDisconnectedSession
      )
      devtoolWebsocketEndpoint.onPausedNanoflowMessageReceived(
        handler = nanoflowDebugger.handlePausedNanoflow
      )

      component.debugger.registerFlowDebugger(nanoflowDebugger)
      // Stored so reload and styling events can broadcast to connected devtools clients.
      clientSocketRequestHandler = Some(devtoolWebsocketEndpoint)

      setFontsMimeTypes()
    }

    // Client log nodes are created only when the navigation document has at least one native
    // profile.
    if (!NavigationProfiles.navigationDocumentToExtended(WebUIImpl.webUI.getNavigation).getNativeProfiles.isEmpty) {
      initializeClientLogNodes()
    }
  }

  override def setLogManager(logManager: ILogManager): Unit = this.logManager = logManager
  def setConfiguration(configuration: Configuration): Unit = this.configuration = configuration
  override def getLogManager: ILogManager = logManager
  override def getLogger: ILogNode = logManager.getLogNode("WebUI")
  override def getLogger(name: String): ILogNode = logManager.getLogNode(name)

  override def getNativeBinaryVersion: Int = 3

  /**
   * Lazy, so the file is read at most once; after a read or parse failure the error is logged and
   * the empty list is cached without retry. Only string-valued fields become dependencies, so
   * {"a":"1.0","b":2} yields just a at 1.0.
   */
  private lazy val nativeDependencies: Seq[NativeDependency] = {
    try {
      val jsonFilePath = getRuntime.getConfiguration.getBasePath.toPath.resolve(NativeDependenciesFilePath)
      val jsObject = JsonParser(ParserInput(Files.readAllBytes(jsonFilePath))).asJsObject
      (jsObject.fields.collect({ case (dependency: String, JsString(version)) => NativeDependency(dependency, version)})).toSeq
    } catch {
      case NonFatal(e) =>
        getLogger.error(s"Could not read $NativeDependenciesFilePath", e)
        List.empty
    }
  }

  override def getNativeDependencies: Seq[NativeDependency] = nativeDependencies

  def setFontsMimeTypes(): Unit = {
    mxRuntime.addMimeType("woff", "font/woff")
    mxRuntime.addMimeType("otf", "font/otf")
  }

  private def scheduleClusterManagement(): Unit = {
    // The repeat period comes from the runtime's cluster manager interval in milliseconds; the
    // offline cleanup interval comes from the web UI configuration.
    val interval = mxRuntime.getConfiguration.getClusterManagerActionInterval.millis
    val offlineInterval = getConfiguration.offlineSynchronizationCleanupInterval

    val actions = Seq(
      TemporaryDocumentManager.deleteExpired(component.core, component.schemeManager),
      CreatedGuidsManagerImpl.deleteExpired(component.core, component.schemeManager, offlineInterval),
      SynchronizationHistoryManager.deleteExpired(component.core, component.schemeManager, offlineInterval),
      new StoredAsyncActionRunner(this).deleteExpiredJobs()
    )

    // Each cleanup action first runs one second after scheduling and then repeats every interval.
    actions.foreach(action =>
      action schedule (
        initialDelay = 1.second,
        period = interval
      )
    )

  }

  private def initializeClientLogNodes(): Unit = {
    getLogger.info("Initializing client log nodes...")
    // Requests each client log node from the log manager so it exists before clients log to it.
    ClientLogsConstants.ClientLogNodes foreach (getLogManager.getLogNode(_))
    getLogger.info("Initialized client log nodes.")
  }

}

/**
 * The arities of jsonFormat5 and jsonFormat10 must equal the field counts of RuntimeOperation and
 * RetrievalQuery, which the loaders convert from operations.json and queries.json.
 */
object ModelLoaderJSONProtocol extends DefaultJsonProtocol {
  implicit val operationFormat: RootJsonFormat[RuntimeOperation] =
    jsonFormat5(RuntimeOperation)
  implicit val queryFormat: RootJsonFormat[RetrievalQuery] =
    jsonFormat10(RetrievalQuery)
}
