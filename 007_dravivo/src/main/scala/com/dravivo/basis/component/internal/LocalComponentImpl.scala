/*
 * Assembles the local component. Its core services arrive through the constructor, and it builds
 * the session manager, microflow engine, debugger, listener registry and task queue manager
 * itself, then exposes all of them through the LocalComponent accessors. The scheme manager is set
 * later through setSchemeManager. The storage service and file document processor are set later
 * through initialize, so their accessors return null until those calls. The remaining methods run
 * startup steps on the connection bus and the admin password check, and each turns a failure into
 * an AdminException.
 */
package com.dravivo.basis.component.internal

import com.dravivo.basis.action.CustomActionFactory
import com.dravivo.basis.actionmanagement.{ListenersRegistryImpl, ActionManager, IActionRegistry}
import com.dravivo.basis.component.{InternalCore, LocalComponent, MxRuntime}
import com.dravivo.basis.conf.{Configuration, MxRuntimeConfiguration}
import com.dravivo.basis.connectionbus.ConnectionBus
import com.dravivo.basis.objectmanagement.SchemeManager
import com.dravivo.basis.session.{Languages, SessionManager, SystemSession}
import com.dravivo.basis.systemmodule.UserManager
import com.dravivo.basis.util.license.LicenseUtil
import com.dravivo.core.actionmanagement.ListenersRegistry
import com.dravivo.core.objectmanagement.member.DravivoHashString
import com.dravivo.filedocumentprocessor.FileDocumentProcessor
import com.dravivo.filedocumentprocessor.internal.FileDocumentProcessorImpl
import com.dravivo.m2ee.api.AdminException
import com.dravivo.metrics.InternalMetrics
import com.dravivo.modelstorage.i18n.I18NProcessor
import com.dravivo.modelstorage.{ComponentModelStore, ProjectModelStore}
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionRegistry
import com.dravivo.modules.debugger.{Debugger, DebuggerImpl}
import com.dravivo.modules.microflowengine.debugger.MicroflowDebuggerImpl
import com.dravivo.modules.microflowengine.internal.MicroflowEngineModuleImpl
import com.dravivo.modules.microflowengine.MicroflowEngineModule
import com.dravivo.modules.queue.{DravivoTaskQueueMetrics, TaskQueueManager}
import com.dravivo.storage.StorageService
import org.json.JSONObject

class LocalComponentImpl(_runtime: MxRuntime,
                         private val _core: InternalCore,
                         private val _licenseUtil: LicenseUtil,
                         private val _actionManager: ActionManager,
                         private val _actionRegistry: IActionRegistry,
                         val _projectStore: ProjectModelStore,
                         _connectionBus: ConnectionBus,
                         _userManager: UserManager,
                         _languages: Languages,
                         microflowActionRegistry: MicroflowActionRegistry,
                         config: MxRuntimeConfiguration,
                         internalMetrics: InternalMetrics) extends LocalComponent with ConfigurationLogger {

  /**
   * This must stay before the session manager, because configuration reads this field and vals
   * initialise in declaration order; moved lower, SessionManager would receive null.
   */
  private val _configuration: Configuration = runtime.getConfiguration
  /**
   * The session manager receives this component while construction is still running, so fields
   * declared further down, such as logger, are still null at that moment.
   */
  private val _sessionManager: SessionManager = new SessionManager(this, configuration, new SystemSession(this), internalMetrics)

  /**
   * This stays null until setSchemeManager is called.
   */
  private var _schemeManager: SchemeManager = _

  /**
   * The engine is created before the custom action factory, which needs it.
   */
  private val _microflowEngine: MicroflowEngineModuleImpl = new MicroflowEngineModuleImpl(this, microflowActionRegistry)
  private val _customActionFactory: CustomActionFactory = new CustomActionFactory(_projectStore.getComponentStore, _microflowEngine, actionRegistry)
  private val _debugger: DebuggerImpl = new DebuggerImpl(this)
  // The debugger registers a microflow debugger bound to the same engine instance that the custom
  // action factory uses.
  _debugger.registerFlowDebugger(new MicroflowDebuggerImpl(this, _microflowEngine))
  private val _i18nModule: I18NProcessor = runtime.getI18NModule
  private val _listenersRegistry = new ListenersRegistryImpl(_actionManager)
  /**
   * When no balancing interval is configured, optimalBalancingIntervalFor derives one from the
   * cluster thread lease time.
   */
  private val _queueManager = new TaskQueueManager(_core, config.taskQueueShutdownGracePeriod, config.taskQueueClusterThreadLeaseTime,
    config.taskQueueClusterThreadBalancingInterval.getOrElse(TaskQueueManager.optimalBalancingIntervalFor(config.taskQueueClusterThreadLeaseTime)),
    DravivoTaskQueueMetrics(internalMetrics))
  private val logger = runtime.getLogger("Core")
  /**
   * This and _fileDocumentProcessor stay null until initialize runs.
   */
  private var _storageService: StorageService = _

  private var _fileDocumentProcessor: FileDocumentProcessor = _

  override def configuration: Configuration = _configuration
  override def actionRegistry: IActionRegistry = _actionRegistry
  override def core = _core

  override def licenseUtil: LicenseUtil = _licenseUtil
  override def customActionFactory: CustomActionFactory = _customActionFactory

  override def sessionManager: SessionManager = _sessionManager

  override def schemeManager = _schemeManager

  override def microflowEngine: MicroflowEngineModule = _microflowEngine

  override def debugger: Debugger = _debugger

  override def i18nModule: I18NProcessor = _i18nModule

  override def actionManager: ActionManager = _actionManager

  override def listenersRegistry: ListenersRegistry = _listenersRegistry

  override def connectionBus: ConnectionBus = _connectionBus

  override def projectStore: ProjectModelStore = _projectStore

  override def store: ComponentModelStore = projectStore.getComponentStore

  override def runtime: MxRuntime = _runtime

  override def fileDocumentProcessor: FileDocumentProcessor = _fileDocumentProcessor

  override def userManager: UserManager = _userManager

  override def languages: Languages = _languages

  override def storageService: StorageService = _storageService

  override def runtimeConfiguration: MxRuntimeConfiguration = config

  override def queueManager: TaskQueueManager = _queueManager

  /**
   * A second call replaces the earlier scheme manager without any check.
   */
  def setSchemeManager(schemeManager: SchemeManager) = _schemeManager = schemeManager

  /**
   * Keeps the storage service and builds the file document processor over it.
   */
  def initialize(storageService: StorageService): Unit = {
    // The service is logged before it is stored. If building the processor throws, the log line
    // and _storageService are already in place.
    logConfiguration(logger, storageService)
    _storageService = storageService
    _fileDocumentProcessor = new FileDocumentProcessorImpl(core, configuration, storageService, config)
  }

  /**
   * Passes the runtime version, the project's model version and the configured environment name to
   * the bus. Any Exception shuts the bus down and is rethrown as an AdminException.
   */
  def postInitializeConnectionBus(): Unit = {
    // This is read outside the try, so a failure here propagates unchanged and the bus is not shut
    // down.
    val project = projectStore.getProject
    try {
      connectionBus.postInitialize(com.dravivo.core.Core.getRuntimeVersion, project.modelVersion, config.environmentName)
    } catch {
      case e: Exception =>
        rollbackConnectionBusInitialization()
        throw new AdminException("Initializing the ConnectionBus failed.", e)
    }
  }

  private def rollbackConnectionBusInitialization() {
    connectionBus.shutdown()
  }

  /**
   * Any Exception from the bus is wrapped in an AdminException that carries the label "Execute DDL
   * commands" and the number 1.
   */
  def executeDDLCommands() {
    try {
      logger.debug("Executing DDL commands...")
      connectionBus.executeDDLCommands(core)
      logger.debug("Finished executing DDL commands")
    } catch {
      case e: Exception => throw new AdminException("Executing DDL commands failed.", "Execute DDL commands", 1, e)
    }
  }

  override def createSystemContext() = core.createSystemContext()

  /**
   * Throws when any user holding the configured admin role still has the password "1".
   */
  def checkAdmin1Password(): Unit = {
    // In development mode the check is skipped entirely.
    if (configuration.isInDevelopment) {
      return
    }
    import com.dravivo.core.CoreException

    import collection.JavaConverters._
    try {
      val adminRole = configuration.getAdminUserRoleName
      val context = sessionManager.createSystemContext
      // The string has no s prefix, so $adminRole stays literal and is bound by setVariable
      // instead of being spliced into the query text.
      val adminUsers = core
        .createXPathQuery("//System.User[System.UserRoles/System.UserRole/Name=$adminRole]")
        .setVariable("adminRole", adminRole)
        .execute(context)
        .asScala
      val admin1users = adminUsers.filter { adminUser =>
        val userPassword = adminUser.getMember(context, "Password").asInstanceOf[DravivoHashString]
        // The Password member is a DravivoHashString, so verifyValue tests the plain value "1"
        // against it instead of comparing strings.
        userPassword.verifyValue(context, "1")
      }.map { adminUser =>
        adminUser.getMember(context, "Name").parseValueToString(context)
      }
      // Example: admins a and b where only b has password "1" give a message ending [b], error
      // code 5 and feedback {"users":["b"]}.
      if (!admin1users.isEmpty) {
        val errortxt = s"Using password '1' for a user with administrator user roles is not allowed. " +
          s"The following admin users have password 1: [${admin1users.mkString(",")}]"
        logger.error(errortxt)
        val feedback = new JSONObject
        feedback.put("users", admin1users.asJava);
        throw new AdminException(errortxt.toString(), 5, feedback);
      }
    }
    catch {
      // Only CoreException is wrapped here; any other exception passes through unchanged.
      case e : CoreException =>
        throw new AdminException("An error occurred during administrator/1 password check", e);
    }
  }
}
