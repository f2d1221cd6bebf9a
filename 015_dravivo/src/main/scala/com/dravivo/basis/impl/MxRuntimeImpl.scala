/*
 * Implements the runtime as an OSGi component. The constructor takes injected services and passes
 * most of them to MxRuntimeImplBase, whose shared state (core, component, config, mystate,
 * nodeManagement, appContainer) the methods here read and write. initializeCore builds the
 * LocalComponentImpl and the scheduled-event system, and both task queue creation and periodic
 * action registration need that system to exist first. schedulePeriodicActions spreads the node
 * and cluster housekeeping actions evenly over one management interval. reloadModel and shutdown
 * both check mystate, and shutdown moves the state to STOPPED while it tears down the subsystems
 * in a fixed order.
 */
package com.dravivo.basis.impl

import java.io.File
import java.lang.ref.WeakReference
import java.util
import java.util.concurrent.TimeUnit
import java.util.{Date, UUID}

import com.dravivo.basis.action.system._
import com.dravivo.basis.actionmanagement.ExecutionTracker.WeakIContextReference
import com.dravivo.basis.actionmanagement._
import com.dravivo.basis.component.{LocalComponent, MxRuntime}
import com.dravivo.basis.component.internal.LocalComponentImpl
import com.dravivo.basis.conf.{CertificateProcessor, ConfigurationImpl, MxRuntimeConfiguration}
import com.dravivo.basis.connectionbus.{ConnectionBus, SystemPropertyManager}
import com.dravivo.basis.event.EventConstants
import com.dravivo.basis.objectmanagement.member.PasswordStrengthVerifier
import com.dravivo.basis.objectmanagement.{DravivoObjectFactory, SchemeFactory, SchemeManager}
import com.dravivo.basis.session.Languages
import com.dravivo.basis.systemmodule.UserManager
import com.dravivo.basis.value.{LongValue, DravivoValue}
import com.dravivo.basis.action
import com.dravivo.build.BuildInfo
import com.dravivo.configuration.ConfigurationRegistry
import com.dravivo.core.Core
import com.dravivo.external.connector.MxRuntimeConnector
import com.dravivo.externalinterface.connector.IRequestHandler
import com.dravivo.languages.LanguageParserUtil
import com.dravivo.logging.{ILogManager, ILogNode, LogSubscriber}
import com.dravivo.m2ee.api.IMxRuntime.RuntimeState
import com.dravivo.m2ee.api._
import com.dravivo.metrics.InternalMetrics
import com.dravivo.model.queues.{ModelBasicQueueConfig, ModelQueueConfig}
import com.dravivo.modelstorage.i18n.I18NProcessor
import com.dravivo.modelstorage.time.{CalendarFactory, TimeZoneSettings}
import com.dravivo.modelstorage.{ClassInfo, ModelClassRegistry, ProjectModelStore}
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionRegistry
import com.dravivo.modules.queue.TaskQueue.TaskQueueNotAvailable
import com.dravivo.modules.queue._
import com.dravivo.shared.util.MiscUtils.AnyValueOps
import com.dravivo.shared.util.StringUtils
import com.dravivo.storage.StorageService
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier}
import org.json.JSONObject
import com.dravivo.util.InvalidRequestLimiterManager
import javax.websocket.{DeploymentException, Endpoint}
import org.osgi.service.component.annotations.{Activate, Component, Reference, ReferenceCardinality, ReferencePolicy}
import org.osgi.service.event.{Event, EventAdmin}

import scala.beans.BeanProperty
import scala.jdk.CollectionConverters._
import scala.concurrent.duration._
import scala.language.postfixOps
import scala.util.control.Breaks._
import scala.util.{Failure, Success, Try}

/**
 * The component is registered under both MxRuntime and IMxRuntime, so code that asks for either
 * service interface gets this one instance.
 */
@Component(
  service = Array(classOf[MxRuntime], classOf[IMxRuntime])
)
/**
 * Most references are only forwarded to the base class. The ones declared as val or var also back
 * interface getters. modelProjectStore and projectModelStoreLoader are var, so setters can replace
 * them after activation.
 */
class MxRuntimeImpl @Activate() (
    @Reference override val getConnector: MxRuntimeConnector,
    @Reference override val getLogManager: ILogManager,
    @Reference eventAdmin: EventAdmin,
    @Reference connectionBus: ConnectionBus,
    @Reference systemPropertyManager: SystemPropertyManager,
    @Reference configurationRegistry: ConfigurationRegistry,
    @Reference override val getConfiguration: com.dravivo.basis.conf.Configuration,
    @Reference runtimeConfiguration: MxRuntimeConfiguration,
    @Reference var modelProjectStore: ProjectModelStore,
    @Reference userManager: UserManager,
    @Reference languages: Languages,
    @Reference override val getI18NModule: I18NProcessor,
    @Reference schemeFactory: SchemeFactory,
    @Reference jmxBeanRegistrar: JmxBeanRegistrar,
    @Reference actionManager: ActionManager,
    @Reference override val getActionRegistry: IActionRegistry,
    @Reference @BeanProperty var projectModelStoreLoader: ProjectModelStoreLoader,
    @Reference certificateProcessor: CertificateProcessor,
    @Reference dravivoObjectFactory: DravivoObjectFactory,
    @Reference schemeManager: SchemeManager,
    @Reference microflowActionRegistry: MicroflowActionRegistry,
    @Reference modelClassRegistry: ModelClassRegistry,
    @Reference val timeZoneSettings: TimeZoneSettings,
    @Reference val calendarFactory: CalendarFactory,
    @Reference internalMetrics: InternalMetrics,
    @Reference invalidRequestLimiterManager: InvalidRequestLimiterManager
) extends MxRuntimeImplBase(
      connectionBus,
      systemPropertyManager,
      configurationRegistry,
      runtimeConfiguration,
      userManager,
      languages,
      schemeFactory,
      jmxBeanRegistrar,
      actionManager,
      certificateProcessor,
      dravivoObjectFactory,
      schemeManager,
      microflowActionRegistry,
      modelClassRegistry,
      timeZoneSettings
    ) {
  import MxRuntimeImpl._

  /**
   * Stays None until initializeCore sets it. Until then scheduledEvents() throws, so creating task
   * queues or registering periodic actions earlier fails.
   */
  private var _scheduledEvents: Option[ScheduledEvents] = None

  // Runs in the constructor body, so modelClassRegistry holds this class map as soon as the
  // instance exists.
  registerModelClasses(com.dravivo.model.ModelClassMap.classes)

  /**
   * Captured once when the instance is built, so it records when the component was created, not
   * when the runtime reached RUNNING.
   */
  override val getStartupDateTime: Date = new Date(System.currentTimeMillis)

  /**
   * Dynamic reference with at-least-one cardinality. The framework calls this for each
   * StorageService it binds, and it may do so after activation.
   */
  @Reference(cardinality = ReferenceCardinality.AT_LEAST_ONE, policy = ReferencePolicy.DYNAMIC)
  def addStorageService(storageService: StorageService): Unit = {
    this.storageServices.add(storageService)
  }

  override def getModelProjectStore: ProjectModelStore = modelProjectStore

  /**
   * Replaces the store that getModelProjectStore, about, initializeCore and reloadModel read.
   */
  def setModelProjectStore(modelProjectStore: ProjectModelStore): Unit = this.modelProjectStore = modelProjectStore

  /** Perform the Admin1 password check outside development mode. */
  override def checkAdmin1Password(): Unit = {
    // In development mode the whole check is skipped.
    if (!getConfiguration.isInDevelopment) {
      // A result of Success(true) falls through to the empty case and startup continues.
      PasswordStrengthVerifier.checkAdmin1Password(
        core,
        component.sessionManager.createSystemContext,
        getConfiguration
      ) match {
        // Success(false) means the admin password failed the check. The feedback JSON lists the
        // configured admin user name so the caller can report which account is affected.
        case Success(false) =>
          val feedback = new JSONObject()
          feedback.put("users", Seq(getConfiguration.getAdminUserName).asJava)
          throw new InfoAdminException(AdminHandlerErrorCode.Start.Admin1, feedback)
        // An error in the check itself is wrapped, so callers always see an AdminException.
        case Failure(exception) =>
          throw new AdminException(
            "An error occurred during the password '1' check for administrators.",
            exception
          )
        case _ =>
      }
    }
  }

  /**
    * Deletes session rows in the database
    */
  @throws[AdminException]
  override protected[impl] def deleteSessionRowsInDatabase(context: IContext): Unit = {
    // Left carries the failure, and only its message is copied into the AdminException. Right
    // passes through unchanged.
    component.sessionManager
      .deleteNonLongedLivedSessionRowsInDatabase(context)
      .fold(e => throw new AdminException(e.getMessage), identity)
  }

  override def addRequestHandler(handlerName: String, handler: IRequestHandler): Unit = {
    getConnector.addRequestHandler(handlerName, handler)
  }

  /**
    * Schedule all core actions (exception handler, cluster management and session keep alive tasks).
    *
    * The node actions share one interval and are spread over it by a fixed offset.
    */
  protected override def schedulePeriodicActions(): Unit = {
    logger.debug("Scheduling all periodic actions.")

    // Both settings are millisecond counts turned into FiniteDuration, so the division and
    // multiplication below stay in durations.
    val managementInterval  = getConfiguration.getClusterManagerActionInterval.millis
    val keepAliveInterval   = getConfiguration.getSessionKeepAliveUpdatesInterval.millis

    // Run every 2 minutes to check if there was no unhandled exception.
    actionManager.scheduleWithFixedDelay(new ExceptionHandler(actionManager, core), 2 minutes, 2 minutes)

    // Update session keep alive values
    actionManager.scheduleWithFixedDelay(
      new SessionKeepAliveUpdateAction(component),
      1 second,
      keepAliveInterval
    )
    // Starts one second after the session keep-alive update, and then repeats on the same
    // keepAliveInterval.
    actionManager.scheduleWithFixedDelay(
      new LastActionExecutionUpdateAction(core, this),
      2 seconds,
      keepAliveInterval
    )

    // cleanupUnreferencedFiles returns a collection that is appended with ++, so the list always
    // has the four fixed actions plus whatever that call yields. The XAS cleanup receives twice
    // the management interval and the query timeout in seconds.
    val nodeActions = List(
      NodeManagementAction.instanceHeartBeat(core, nodeManagement),
      NodeManagementAction.expireSessions(core, component.sessionManager),
      NodeManagementAction.cleanupXASInstances(
        core,
        component.queueManager,
        managementInterval * 2,
        getConfiguration.getClusterManagerQueryTimeout.seconds
      ),
      NodeManagementAction.cleanupRateLimiters(core, invalidRequestLimiterManager)
    ) ++ NodeManagementAction.cleanupUnreferencedFiles(core, unreferencedFileCleanup)

    // Example: a 60 s interval with five actions gives a 12 s offset. The actions first run at 1,
    // 13, 25, 37 and 49 s, then every 60 s. The divisor is never zero because the list always
    // holds at least four actions.
    val nodeOffset = managementInterval / nodeActions.size

    for (i <- nodeActions.indices) {
      // Arguments are the initial delay and the period. Adding one second means the first action
      // never starts at zero delay.
      nodeActions(i).schedule(i * nodeOffset + 1.second, managementInterval)
    }
    // Leadership only changes the log wording here. The same flag is passed to the file-size
    // population action later on.
    logger.info(s"This node is a cluster ${if (config.isClusterLeader) "leader" else "slave"}.")
    logger.debug(
      s"Scheduled all periodic actions. It will: ${nodeActions.map(_.description).mkString("; ")}"
    )

    // Cluster actions reuse the node interval but are spread with their own offset.
    initializeClusterManagement(managementInterval)
  }

  /**
    * Schedule all cluster management actions
    */
  private def initializeClusterManagement(managementInterval: FiniteDuration): Unit = {
    // Two fixed actions plus the collections from four factories. The size of this list sets
    // clusterOffset below.
    val clusterActions = List(
      ClusterManagementAction.cleanupSessions(core, component.sessionManager),
      ClusterManagementAction.migrateOldFiles(core, oldFileMigration)
    ) ++ ClusterManagementAction.cleanupOrphanFiles(core, unreferencedFileCleanup) ++
      ClusterManagementAction.cleanupLeftoverUnreferencedFiles(core, unreferencedFileCleanup) ++
      ClusterManagementAction.cleanupScheduledEvents(core, config) ++
      ClusterManagementAction.cleanupProcessedTasks(core, config)

    logger.info(
      s"Scheduled all cluster management actions. It will: ${clusterActions.map(_.description).mkString("; ")}."
    )
    // Same spreading as the node actions. With a 60 s interval and six actions the offset is 10 s,
    // so first runs happen at 1, 11, 21, 31, 41 and 51 s. The list has at least two entries, so
    // the offset is always defined.
    val clusterOffset = managementInterval / clusterActions.size
    for (i <- clusterActions.indices) {
      clusterActions(i).schedule(i * clusterOffset + 1.second, managementInterval)

    }
    // Kept out of the spread list. It starts after 5 seconds and repeats every blockUserDuration,
    // which it also receives as its duration argument.
    ClusterManagementAction
      .unblockBlockedUser(
        core,
        runtimeConfiguration.blockUserDuration,
        getConfiguration.getClusterManagerQueryTimeout.seconds
      )
      .schedule(
        initialDelay = 5.seconds,
        period = runtimeConfiguration.blockUserDuration
      )

    // Scheduled once instead of periodically. It gets a 5 second delay, a one-hour duration
    // argument and the cluster leader flag.
    new FileDocumentSizesPopulateAction(core, component.fileDocumentProcessor)
      .scheduleOnce(5 seconds, 1 hour, config.isClusterLeader)
  }

  /** Register single periodic task, which is identified by the given name.
    *
    * @param name - the descriptive name of the action to perform.
    * @param initialDelay - the time to delay first execution.
    * @param period - the period between successive executions.
    * @param userAction - the action to be performed as IContext => Unit function.
    */
  override def registerPeriodicAction(
      name: String,
      initialDelay: FiniteDuration,
      period: FiniteDuration,
      userAction: IContext => Unit
  ): Unit = {
    // The user action is registered under the same name that the scheduled-event system schedules,
    // and that shared name links the two. The adapter drops the Array[Object] argument.
    component.actionRegistry.registerUserAction(
      name,
      (context: IContext, _: Array[Object]) => userAction(context)
    )
    // Throws if initializeCore has not set the scheduled events yet. By that point the user action
    // is already in the registry.
    scheduledEvents().registerPeriodicAction(name, initialDelay, period)
  }

  @throws[DeploymentException]
  override def registerWebSocketEndpoint(path: String, endpoint: Endpoint): Unit = {
    // Delegates to the app container, which may throw DeploymentException as declared.
    appContainer.registerWebSocketEndpoint(path, endpoint)
  }

  override def getLogger(name: String): ILogNode = getLogManager.getLogNode(name)

  override def processRequest(request: IMxRuntimeRequest, response: IMxRuntimeResponse): Unit = {
    (request, response) match {
      // Only the concrete MxRuntimeRequest and MxRuntimeResponse pair reaches the connector. Any
      // other combination is logged and the response is left untouched.
      case (req: MxRuntimeRequest, res: MxRuntimeResponse) => getConnector.processRequest(req, res)
      case _ =>
        logger.warn(
          s"Unexpected request/response type '${request.getClass.getName}' / '${response.getClass.getName}'"
        )
    }
  }

  override def registerLogSubscriber(subscriber: LogSubscriber): Unit = getLogManager.registerLogSubscriber(subscriber)

  override def getStatus(): RuntimeState                                      = mystate
  override def addExecutionContext(contextRef: WeakReference[IContext]): Unit = actionManager.addExecutionContext(contextRef)
  override def removeExecutionContext(contextRef: WeakReference[IContext]): Unit =
    actionManager.removeExecutionContext(contextRef)
  override def getCurrentExecutions: Set[WeakReference[IContext]] = actionManager.getCurrentExecutions
  override def getMainComponent: LocalComponent                   = component
  /**
   * The initial sync info comes first, then the dbSyncInfo entries, each flattened into its
   * deparameterized queries in that order.
   */
  override def getDDLCommandList: Seq[String]                     = ((initDbSyncInfo :: Nil) ++ dbSyncInfo).flatMap(_.deparameterizedQueries)

  /**
   * Builds a Java map from varargs pairs. If a key repeats, the last value wins, because toMap
   * keeps the last one.
   */
  override def sendEvent(topic: String, properties: (String, AnyRef)*): Unit = {
    sendEvent(topic, properties.toMap.asJava)
  }

  override protected def sendEvent(topic: String, properties: util.Map[String, AnyRef]): Unit = {
    // OSGi EventAdmin.sendEvent delivers synchronously, so this returns only after the handlers
    // have run.
    eventAdmin.sendEvent(new Event(topic, properties))
  }

  /**
    * Initialize task queue module
    */
  @throws[AdminException]
  override protected def initializeTaskQueue(dbUpgradePerformed: Boolean): Unit = {
    val modulelogger = core.getLogger("Module")
    modulelogger.debug("Initializing task queue module...")

    // Each model queue is keyed by its id string and name. The scheduled-events queue entry is
    // added to the map afterwards, so definitions always contains it.
    val definitions = component.store.queues.map {
      case (name, queue) =>
        QueueIdentity(queue.id.toString, name) -> parseQueueConfig(name, queue.config)(modulelogger)
    } + TaskQueueManager.ScheduledEventsQueueConfig

    val optimisticLockingEnabled =
      component.projectStore.getProjectSettings.modelSettings.enableDataStorageOptimisticLocking

    // Factory passed to the queue manager. It calls scheduledEvents() each time it builds a queue,
    // so it relies on initializeCore having run.
    def createQueue(qId: QueueIdentity, qConf: QueueConfiguration): TaskQueue = {
      new TaskQueue(
        qId,
        qConf,
        core,
        connectionBus,
        component.schemeManager,
        scheduledEvents(),
        getLogManager,
        optimisticLockingEnabled,
        config.taskQueueLogSuppressionThreshold
      )
    }

    // Try-based chain: the existing queues are read first, and initialize runs only if that read
    // succeeds. The upgrade flag is true only when a DB upgrade happened and this node is the
    // cluster leader.
    val queueManagerInit = for {
      existingQueues <- TaskQueue.existingQueues(core)
      _ <- component.queueManager.initialize(
        definitions,
        dbUpgradePerformed && config.isClusterLeader,
        existingQueues,
        createQueue
      )
    } yield ()

    queueManagerInit match {
      // Startup continues and nothing is thrown.
      case Failure(e: TaskQueueNotAvailable) =>
        // An unavailable task queue is only logged at debug level
        modulelogger.debug("An error occurred while initializing the queue manager", e)
      // Any other failure is logged and rethrown, which aborts initialization.
      case Failure(exception) =>
        modulelogger.error("An error occurred while initializing the queue manager", exception)
        throw new AdminException("An error occurred while initializing the queue manager", exception)
      case _ =>
    }
    modulelogger.debug("Initialized task queue module.")
  }

  /**
   * Evaluates the parallelism expression with a system context and no variables. For example, "4"
   * gives 4, "0" or "-2" logs an error and gives 1, and a value above MAX_QUEUE_PARALLELISM is
   * capped at that maximum. A result that is not a LongValue gives 1. Any config type other than
   * ModelBasicQueueConfig throws AdminException.
   */
  private[impl] def parseQueueConfig(name: String, config: ModelQueueConfig)(
      implicit logger: ILogNode): QueueConfiguration = {
    config match {
      case c: ModelBasicQueueConfig =>
        // A missing expression is replaced by the literal "1", which then goes through the same
        // parsing as a real expression.
        val parallelism =
          c.parallelismExpression
            .getOrElse {
              logger.error(s"Parallelism for queue $name is undefined, falling back to 1.")
              "1"
            }
        val parallelismExpr  = LanguageParserUtil.parseMxExpression(component, parallelism)
        val parallelismValue = parallelismExpr.evaluate(core.createSystemContext, Map.empty[String, DravivoValue])
        val parallelismActualValue = parallelismValue match {
          case v: LongValue if v.value <= 0 =>
            logger.error(s"Parallelism for queue $name is not positive (${v.value}), falling back to 1.")
            1
          case v: LongValue if v.value > QueueConfiguration.MAX_QUEUE_PARALLELISM =>
            logger.warn(
              s"Parallelism for queue $name is too high (${v.value}), falling back to ${QueueConfiguration.MAX_QUEUE_PARALLELISM}.")
            QueueConfiguration.MAX_QUEUE_PARALLELISM
          // Reached only for values from 1 up to the Int maximum, so toInt does not truncate.
          case v: LongValue => v.value.toInt
          case _ =>
            logger.error(s"Parallelism for queue $name has an invalid value ($parallelismValue), falling back to 1.")
            1
        }
        QueueConfiguration(parallelismActualValue, c.clusterWide)

      case _ => throw new AdminException(s"Unknown queue configuration type: $config")
    }
  }

  /**
   * Fixed entries plus optional ones: xasid only once the configuration is initialized, and
   * model_version only when a store and its project are both non-null. build equals the runtime
   * version when that is non-null. Otherwise it is the parent directory of the code source
   * location, or "unreleased" if that lookup throws.
   */
  override def about: Map[String, String] =
    Map(
      "name"         -> "Dravivo Runtime",
      "vendor"       -> "Dravivo",
      "copyright"    -> s"Copyright © 2003-${BuildInfo.copyrightYear} Dravivo bv. All rights reserved.",
      "java_version" -> System.getProperty("java.version"),
      "version"      -> Core.getRuntimeVersion
    ) ++
      Option
        .when(getConfiguration.isInitialized)("xasid" -> core.getXASId) ++
      Map(
        "build" -> Option(Core.getRuntimeVersion)
          .getOrElse(
            Try(new File(this.getClass.getProtectionDomain.getCodeSource.getLocation.toURI).getParent)
              .getOrElse("unreleased")
          )
      ) ++
      Option(modelProjectStore)
        .flatMap(store => Option(store.getProject))
        .map("model_version" -> _.modelVersion)

  override def getAboutText: String = {
    val data = about
    s"${data("name")} ${data("version")} (build ${data("build")}). ${data("copyright")}${System.lineSeparator}"
  }

  /**
   * breakable allows an early exit. Once the state is STOPPING or later, further calls do nothing.
   */
  override def shutdown(): Unit = breakable {
    if (mystate.ordinal >= RuntimeState.STOPPING.ordinal) {
      break
    }

    val previousState: IMxRuntime.RuntimeState = mystate
    // The state is set before any teardown, so a re-entrant call stops at the guard above.
    mystate = RuntimeState.STOPPING

    // States up to RUNNING get the subsystem teardown. Only a runtime that was RUNNING also runs
    // the before-shutdown microflow, stops the queues and debugger, and removes its node record.
    if (previousState.ordinal <= RuntimeState.RUNNING.ordinal) {
      logger.info("Dravivo Runtime is shutting down now...")

      if (previousState == RuntimeState.RUNNING) {
        executeBeforeShutDownAction()
        component.queueManager.shutdown(getConfiguration.getXASId)
        component.debugger.disable()
      }

      // Inform subscribers that we are shutting down
      sendEvent(EventConstants.RuntimeShutdownTopic)
      // Runs after the shutdown event and before the node record is deleted, because marking
      // running actions as stopped reads nodeManagement.instanceId.
      shutDownActionManager()

      if (previousState == RuntimeState.RUNNING) {
        shutDownNodeManagement()
      }

      shutDownConnectionBus()
    }

    // The connector is shut down regardless of the previous state
    shutDownConnector()

    // set state to stopped (shutdown complete)
    mystate = RuntimeState.STOPPED

    logger.info("Dravivo Runtime is now shut down.")
  }

  override def shutDownAppContainer(): Unit = {
    // Stops the container first and then its admin handler.
    appContainer.shutDown()
    appContainer.shutdownAdminHandler()

  }

  /**
    * Initializes InternalCore and Modules
    */
  protected[impl] override def initializeCore(): Unit = {
    logger.info("Initializing InternalCore and Modules...")

    // Assigned first, because every later step here reads component, and so do the shutdown
    // helpers and reloadModel.
    component = new LocalComponentImpl(
      this,
      core,
      licenseUtil,
      actionManager,
      getActionRegistry,
      modelProjectStore,
      connectionBus,
      userManager,
      languages,
      microflowActionRegistry,
      config,
      internalMetrics
    )
    // Only a ConfigurationImpl receives the runtime configuration. Other Configuration types are
    // left unchanged.
    getConfiguration.asOptionOf[ConfigurationImpl].foreach(_.setMxRuntimeConfiguration(config))
    // Initialize all Module Objects.
    dravivoObjectFactory.initializeObjectInstances(component)
    component.setSchemeManager(schemeManager)

    jmxBeanRegistrar.registerMXBeans(core)

    appContainer.registerMonitoringAction(new action.admin.GetCurrentExecutions(this))
    appContainer.registerAdminAction(
      new action.admin.CreateAdminUserAction(component, this)
    )
    appContainer.registerAdminAction(
      new action.admin.UpdateAdminUserAction(component, this)
    )
    appContainer.registerMonitoringAction(
      new action.admin.GetLoggedInUserNamesAction(core, this)
    )
    appContainer.registerMonitoringAction(new action.admin.CacheStatisticsAction)
    // getInstanceId reads nodeManagement, so node management must be set up before this line runs.
    scheduledEvents_=(ScheduledEvents(modelProjectStore.getComponentStore, getInstanceId))

    // Published last, after component and the scheduled events exist.
    sendEvent(EventConstants.ModelLoadedTopic, EventConstants.ModelStore -> modelProjectStore)
    logger.info("Initialized InternalCore and Modules.")
  }

  private def executeBeforeShutDownAction(): Unit = {
    // An absent name becomes null through orNull. Only a non-empty name runs the microflow.
    if (StringUtils.isNotEmpty(component.store.settings.modelSettings.beforeShutdownMicroflow.orNull)) {
      try {
        logger.info("Running before-shutdown-action...")
        core
          .microflowCall(component.store.settings.modelSettings.beforeShutdownMicroflow.get)
          .execute(component.createSystemContext())
        logger.info("Successfully ran before-shutdown-action.")
      } catch {
        // The failure is logged and not rethrown, so shutdown carries on.
        case ce: Exception =>
          logger.error("Running before-shutdown-action failed.", ce)
      }
    } else {
      logger.debug("No before-shutdown-action defined.")
    }
  }

  private def shutDownActionManager(): Unit = {
    if ((component != null) && (component.actionManager != null)) {
      // A developer edition stops the action manager with shutDownNow. Otherwise shutDown is used.
      licenseUtil.isDeveloperEdition() match {
        case true  => component.actionManager.shutDownNow()
        case false => component.actionManager.shutDown()
      }
      // nodeManagement can still be null if shutdown runs before it was set, and in that case
      // marking running actions is skipped.
      if (nodeManagement != null) {
        UserScheduledAction.markRunningActionsStopped(
          core,
          component.createSystemContext(),
          nodeManagement.instanceId
        )
      }
    }
  }

  private def shutDownNodeManagement(): Unit = {
    try {
      // Errors are logged so that the connection bus and connector still get shut down.
      nodeManagement.deleteXasInstance()
    } catch {
      case e: Exception =>
        logger.error("Removing myself failed.", e)
    }
  }

  private def shutDownConnectionBus(): Unit = {
    if ((component != null) && (component.connectionBus != null)) {
      logger.debug("Shutting down ConnectionBus...")
      component.connectionBus.shutdown()
      logger.debug("ConnectionBus shut down.")
    }
  }

  private def shutDownConnector(): Unit = {
    if (getConnector != null) {
      logger.debug("Shutting down MxRuntimeConnector...")
      getConnector.shutdown()
    }
  }

  /**
    * Reload the current model
    */
  override def reloadModel(): Unit = {
    // Reloading is only allowed while the runtime is RUNNING.
    if (mystate != RuntimeState.RUNNING) {
      throw new InfoAdminException(AdminHandlerErrorCode.Start.InvalidState)
    }

    logger.info("Updating application model...")
    // The block runs through withoutExecutions with the reload wait constants, and its Try result
    // is matched below. Inside, the steps run in order: load the store, reload translations,
    // reload the microflow engine, then announce the reload.
    actionManager.withoutExecutions(ReloadWaitIntervalTime, ReloadWaitMaxTime) { () =>
      projectModelStoreLoader.load(modelProjectStore, modelClassRegistry, runtimeVersion)

      getI18NModule.reload()

      // reload microflow engine
      component.microflowEngine.reload(component.actionRegistry)

      sendEvent(EventConstants.ModelReloadedTopic, EventConstants.ModelStore -> modelProjectStore)
      logger.info("Application model has been updated, application is now available.")
    } match {
      // Any failure in the block is rethrown as an AdminException that wraps the cause.
      case Failure(exception) => throw new AdminException("Failed to reload model", exception)
      case _                  =>
    }
  }

  /**
    * Gets the current executions that are running.
    *
    * @param sessionId : The session id to filter the current executions, cannot be null.
    * @return A set of running instances of <code>IContext</code>, will not be null.
    */
  override def getCurrentExecutions(sessionId: UUID): Set[IContext] = {
    // require throws IllegalArgumentException for a null id.
    require(sessionId != null, "Session Id should not be null.")

    getCurrentExecutions.collect {
      case WeakIContextReference(context: IContext)
          // A context without a session folds to false and is skipped.
          if Option(context.getSession).fold(false)(_.getId == sessionId) =>
        context
    }
  }

  /**
    * Fetches the first execution context that matches the given ID.
    *
    * @param executionId : The execution ID to find the execution.
    * @return The context related to the given <code>executionId</code>. If the execution id is not found, it will return <code>null</code>.
    */
  override def getExecutionContext(executionId: String): IContext = {
    // A Set has no defined order, so when several contexts match, any one of them may be returned.
    getCurrentExecutions
      .collectFirst {
        case WeakIContextReference(context: IContext)
            if Option(context).fold(false)(_.getExecutionId == executionId) =>
          context
      }
      .orNull
  }

  /**
    * Get the identifier of this runtime instance, as known to node management.
    */
  override def getInstanceId: IDravivoIdentifier = nodeManagement.instanceId

  override def addMimeType(extension: String, mimeType: String): Unit = {
    appContainer.addMimeType(extension, mimeType)
  }

  override def updateStyling(): Unit = {
    logger.debug("Updating client styling.")
    sendEvent(EventConstants.UpdateStylingTopic)
  }

  override def registerModelClasses(classes: Map[String, ClassInfo]): Unit = {
    modelClassRegistry.registerClasses(classes)
  }

  /**
   * Throws until initializeCore has assigned the scheduled events.
   */
  override protected[impl] def scheduledEvents(): ScheduledEvents = {
    _scheduledEvents.getOrElse {
      throw new DravivoRuntimeException("Scheduled event system not initialized.")
    }
  }

  private def scheduledEvents_=(scheduledEvents: ScheduledEvents): Unit = {
    // Option turns null into None, so passing null makes later scheduledEvents() calls throw
    // again.
    _scheduledEvents = Option(scheduledEvents)
  }
}

/**
 * Holds the wait constants that reloadModel passes to withoutExecutions.
 */
object MxRuntimeImpl {
  // Maximum wait for running executions before a model reload, and the interval between checks
  private val ReloadWaitMaxTime      = FiniteDuration(30, TimeUnit.SECONDS)
  private val ReloadWaitIntervalTime = FiniteDuration(5, TimeUnit.SECONDS)
}
