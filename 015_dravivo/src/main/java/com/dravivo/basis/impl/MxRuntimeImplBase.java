/*
 * Runs the runtime's staged startup. initialize registers the admin and monitoring actions and
 * sets the state to CREATED. start then moves the volatile state field through ordered stages:
 * model loaded, core initialized, connection bus initialized, connection bus running. It skips any
 * stage already reached, so a later start call resumes after a failure. Whether the schema must be
 * synchronized depends on whether the stored deployment id differs from the project's: the cluster
 * leader runs the DDL commands while other nodes poll until the id matches. fireZeMissiles then
 * sets up the license, migrations, modules, caches, the after-startup microflow, scheduled events
 * and the queue before setting RUNNING.
 */
package com.dravivo.basis.impl;

import com.google.common.collect.Maps;
import com.dravivo.basis.action.ActionListenerFactory;
import com.dravivo.basis.action.Context;
import com.dravivo.basis.action.admin.AboutAction;
import com.dravivo.basis.action.admin.CheckHealthAction;
import com.dravivo.basis.action.admin.CleanOrphanFilesAction;
import com.dravivo.basis.action.admin.ExecuteDDLCommandsAction;
import com.dravivo.basis.action.admin.GetCurrentDDLCommandAction;
import com.dravivo.basis.action.admin.GetDDLCommandsAction;
import com.dravivo.basis.action.admin.InterruptRequestAction;
import com.dravivo.basis.action.admin.MxAdminMigrator;
import com.dravivo.basis.action.admin.ReloadModelAction;
import com.dravivo.basis.action.admin.RuntimeStatusAction;
import com.dravivo.basis.action.admin.StartHsqldbGUIAction;
import com.dravivo.basis.action.admin.UpdateConfigurationAction;
import com.dravivo.basis.action.admin.UpdateStylingAction;
import com.dravivo.basis.action.admin.debugger.DisableDebuggerAction;
import com.dravivo.basis.action.admin.debugger.EnableDebuggerAction;
import com.dravivo.basis.action.admin.debugger.GetDebuggerStatusAction;
import com.dravivo.basis.action.admin.licensing.GetLicenseInfoAction;
import com.dravivo.basis.action.admin.licensing.SetLicenseKeyAction;
import com.dravivo.basis.actionmanagement.ActionManager;
import com.dravivo.basis.component.InternalCore;
import com.dravivo.basis.component.MxRuntime;
import com.dravivo.basis.component.internal.LocalComponentImpl;
import com.dravivo.basis.conf.CertificateProcessor;
import com.dravivo.basis.conf.MxRuntimeConfiguration;
import com.dravivo.basis.conf.Tokens;
import com.dravivo.basis.connectionbus.ConnectionBus;
import com.dravivo.basis.connectionbus.SystemPropertyManager;
import com.dravivo.basis.connectionbus.TokenResolverCreator;
import com.dravivo.basis.connectionbus.TokenTypeResolver;
import com.dravivo.basis.connectionbus.TokenValueResolver;
import com.dravivo.basis.connectionbus.modelsynchronization.DatabaseSynchronizationInformation;
import com.dravivo.basis.connectionbus.requests.ConnectionBusConfig;
import com.dravivo.basis.event.EventConstants;
import com.dravivo.basis.objectmanagement.DravivoObjectFactory;
import com.dravivo.basis.objectmanagement.SchemeFactory;
import com.dravivo.basis.objectmanagement.SchemeManager;
import com.dravivo.basis.session.Language;
import com.dravivo.basis.session.Languages;
import com.dravivo.basis.session.SessionManager;
import com.dravivo.basis.systemmodule.UserManager;
import com.dravivo.basis.util.DatabaseProfilerImpl;
import com.dravivo.basis.util.license.LicenseUtil;
import com.dravivo.configuration.ConfigurationRegistry;
import com.dravivo.core.Core;
import com.dravivo.filedocumentprocessor.OldFileMigration;
import com.dravivo.filedocumentprocessor.UnreferencedFileCleanup;
import com.dravivo.filedocumentprocessor.internal.ThumbnailMigrator;
import com.dravivo.logging.ILogNode;
import com.dravivo.logging.LogLevel;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.AdminHandlerErrorCode;
import com.dravivo.m2ee.api.AppContainer;
import com.dravivo.m2ee.api.IAppContainer;
import com.dravivo.m2ee.api.IMxRuntime;
import com.dravivo.m2ee.api.InfoAdminException;
import com.dravivo.model.projects.ModelProject;
import com.dravivo.model.settings.ModelRuntimeSettings;
import com.dravivo.modelstorage.ModelClassRegistry;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.modelstorage.synchronization.Synchronization;
import com.dravivo.modelstorage.time.TimeZoneSettings;
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionRegistry;
import com.dravivo.modules.queue.ScheduledEvents;
import com.dravivo.storage.StorageService;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import scala.Option;
import scala.Some;
import scala.concurrent.duration.Deadline;
import scala.jdk.javaapi.CollectionConverters;
import scala.jdk.javaapi.FunctionConverters;
import scala.runtime.AbstractFunction0;
import scala.runtime.BoxedUnit;

public abstract class MxRuntimeImplBase implements MxRuntime {
  protected AppContainer appContainer;
  protected LocalComponentImpl component;
  protected String runtimeVersion;
  protected ILogNode logger;
  /**
   * Every stage check compares ordinals, so the enum must declare the stages in startup order. A
   * state at or after BROKEN makes start refuse to run.
   */
  protected volatile IMxRuntime.RuntimeState mystate = IMxRuntime.RuntimeState.FEUT;
  /**
   * Holds the result of the first connection bus initialization only; later initializations leave
   * it in place, and its command list is cleared and refilled by collectDdlCommands and
   * executeDDLCommands.
   */
  protected DatabaseSynchronizationInformation initDbSyncInfo;
  /**
   * Extra synchronization information collected after the initial commands; it is empty until
   * collectDdlCommands runs and reset to empty once executeDDLCommands has applied it.
   */
  protected Option<DatabaseSynchronizationInformation> dbSyncInfo = Option.empty();
  /**
   * Only start synchronizes on this lock, so concurrent start calls run one after another and see
   * each other's stage progress.
   */
  private final Object startLock = new Object();
  protected NodeManagement nodeManagement;
  protected OldFileMigration oldFileMigration;
  protected UnreferencedFileCleanup unreferencedFileCleanup;
  protected InternalCore core;
  protected LicenseUtil licenseUtil;
  protected MxRuntimeConfiguration config;
  /**
   * selectStorageService searches this list in order and returns the first entry whose package
   * matches the configured name.
   */
  protected final List<StorageService> storageServices = new ArrayList<>();

  private final ActionManager actionManager;
  private final CertificateProcessor certificateProcessor;
  private final ConfigurationRegistry configRegistry;
  private final ConnectionBus connectionBus;
  private final JmxBeanRegistrar jmxBeanRegistrar;
  private final Languages languages;
  private final DravivoObjectFactory dravivoObjectFactory;
  private final MicroflowActionRegistry microflowActionRegistry;
  private final ModelClassRegistry modelClassRegistry;
  private final SchemeFactory schemeFactory;
  private final SchemeManager schemeManager;
  private final SystemPropertyManager systemPropertyManager;
  private final TimeZoneSettings timeZoneSettings;
  private final UserManager userManager;

  /**
   * System property key for the deployment id of the model whose schema and objects were last
   * synchronized; it is read to decide whether an upgrade is due and written once object
   * synchronization completes.
   */
  protected static final String RUNTIME_DEPLOYMENT_ID = "Dravivo.Runtime.DeploymentID";

  /**
   * Called from start only while the state is below STARTING_HAS_CORE, so a resumed start does not
   * repeat it.
   */
  protected abstract void initializeCore();
  public abstract ProjectModelStoreLoader projectModelStoreLoader();
  /**
   * Runs after the storage service is initialized and before the license and the rest of the
   * startup.
   */
  protected abstract void checkAdmin1Password();
  /**
   * Receives the config-initialized, before-startup-action and before-running topics, each with an
   * empty map.
   */
  protected abstract void sendEvent(String name, Map<String, Object> values);

  protected abstract ScheduledEvents scheduledEvents();

  /**
   * Only stores collaborators; the core, license utility, app container and logger are supplied
   * later through the setters and initialize.
   */
  public MxRuntimeImplBase(
      ConnectionBus connectionBus,
      SystemPropertyManager systemPropertyManager,
      ConfigurationRegistry configRegistry,
      MxRuntimeConfiguration config,
      UserManager userManager,
      Languages languages,
      SchemeFactory schemeFactory,
      JmxBeanRegistrar jmxBeanRegistrar,
      ActionManager actionManager,
      CertificateProcessor certificateProcessor,
      DravivoObjectFactory dravivoObjectFactory,
      SchemeManager schemeManager,
      MicroflowActionRegistry microflowActionRegistry,
      ModelClassRegistry modelClassRegistry,
      TimeZoneSettings timeZoneSettings) {
    this.actionManager = actionManager;
    this.certificateProcessor = certificateProcessor;
    this.config = config;
    this.configRegistry = configRegistry;
    this.connectionBus = connectionBus;
    this.jmxBeanRegistrar = jmxBeanRegistrar;
    this.languages = languages;
    this.dravivoObjectFactory = dravivoObjectFactory;
    this.microflowActionRegistry = microflowActionRegistry;
    this.modelClassRegistry = modelClassRegistry;
    this.schemeFactory = schemeFactory;
    this.schemeManager = schemeManager;
    this.systemPropertyManager = systemPropertyManager;
    this.timeZoneSettings = timeZoneSettings;
    this.userManager = userManager;
  }

  public void setCore(InternalCore core) {
    this.core = core;
  }

  public void setLicenseUtil(LicenseUtil licenseUtil) {
    this.licenseUtil = licenseUtil;
  }

  public void setLogger(ILogNode logger) {
    this.logger = logger;
  }

  /**
   * Must run before start, because registering the actions needs the app container and start logs
   * through the logger set here, which replaces any logger given through setLogger.
   */
  public void initialize(IAppContainer appContainer) {
    this.appContainer = (AppContainer)appContainer;
    this.runtimeVersion = Core.getRuntimeVersion();
    this.logger = getLogManager().getLogNode("Core");

    for (String s : getAboutText().split(System.lineSeparator())) {
      this.logger.info(s);
    }

    registerAdminActions();

    this.mystate = IMxRuntime.RuntimeState.CREATED;
  }

  /**
   * The debugger, license and core arguments are lambdas that read the fields when an action runs,
   * so actions registered here still reach values assigned after initialize.
   */
  private void registerAdminActions() {
    appContainer.registerAdminAction(
        new UpdateConfigurationAction(this, configRegistry));
    // The current DDL command is passed as a Scala function that asks the connection bus on each
    // call, not as a value captured now.
    appContainer.registerMonitoringAction(
        new GetCurrentDDLCommandAction(FunctionConverters.asScalaFromSupplier(connectionBus::getCurrentDDLCommand)));
    appContainer.registerAdminAction(new GetDDLCommandsAction(this));
    appContainer.registerAdminAction(new ExecuteDDLCommandsAction(this));
    appContainer.registerAdminAction(new StartHsqldbGUIAction(this));
    appContainer.registerAdminAction(new InterruptRequestAction(this));
    appContainer.registerMonitoringAction(new AboutAction(this));
    appContainer.registerMonitoringAction(new RuntimeStatusAction(this));

    appContainer.registerAdminAction(
        new DisableDebuggerAction(() -> component.debugger()));
    appContainer.registerAdminAction(
        new EnableDebuggerAction(() -> component.debugger()));
    appContainer.registerAdminAction(
        new GetDebuggerStatusAction(() -> component.debugger()));

    appContainer.registerAdminAction(
        new ReloadModelAction(this));

    appContainer.registerAdminAction(
        new SetLicenseKeyAction(this, () -> licenseUtil));
    appContainer.registerMonitoringAction(
        new GetLicenseInfoAction(() -> licenseUtil)
    );

    appContainer.registerAdminAction(
        new CleanOrphanFilesAction(this, () -> core));
    appContainer.registerAdminAction(
        new UpdateStylingAction(this));
  }

  @Override
  public void start() throws AdminException {
    try {
      synchronized (startLock) {
        // Only fireZeMissiles sets BROKEN, so a start that failed there can't be retried, while a
        // failure in an earlier stage leaves the last completed stage in place for the next
        // attempt.
        if (mystate.ordinal() >= IMxRuntime.RuntimeState.BROKEN.ordinal()) {
          throw new InfoAdminException(AdminHandlerErrorCode.start().InvalidState());
        }

        // First stage: load the model store, let the certificate processor react to the resulting
        // configuration, then announce that configuration is ready.
        if (mystate.ordinal() < IMxRuntime.RuntimeState.STARTING_HAS_MODELCONF.ordinal()) {
          ProjectModelStore store = getModelProjectStore();
          projectModelStoreLoader().load(store, modelClassRegistry, runtimeVersion);
          certificateProcessor.afterConfigurationUpdated(getConfiguration());
          sendEvent(EventConstants.ConfigInitializedTopic(), Maps.newHashMap());
          mystate = IMxRuntime.RuntimeState.STARTING_HAS_MODELCONF;
        }

        if (mystate.ordinal() < IMxRuntime.RuntimeState.STARTING_HAS_CORE.ordinal()) {
          initializeCore();
          mystate = IMxRuntime.RuntimeState.STARTING_HAS_CORE;
        }

        boolean isClusterLeader = this.config.isClusterLeader();

        if (mystate.ordinal() < IMxRuntime.RuntimeState.STARTING_HAS_CONNECTIONBUS.ordinal()) {
          initializeConnectionBus(isClusterLeader);
          mystate = IMxRuntime.RuntimeState.STARTING_HAS_CONNECTIONBUS;
        }

        // Computed on every call, even when the bus stages are done, because it reads the stored
        // deployment id.
        boolean isClusterLeaderAndDbUpgrade = getClusterLeaderAndDbUpgrade(getModelProjectStore().getProject());
        if (mystate.ordinal() < IMxRuntime.RuntimeState.STARTING_CONNECTIONBUS_RUNNING.ordinal()) {
          startConnectionBus(isClusterLeaderAndDbUpgrade, isClusterLeader);
          mystate = IMxRuntime.RuntimeState.STARTING_CONNECTIONBUS_RUNNING;
        }

        // Waits for the storage service with at most one retry; see findConfiguredStorageService.
        logger.info("Waiting for configured storage service: " + config.storageService());
        final StorageService storageService = findConfiguredStorageService(config.storageService());
        component.initialize(storageService);
        logger.info("Configured storage service started.");

        // Entity ids known to the connection bus are handed to the scheme so it can map
        // identifiers, passed through a raw Map cast.
        schemeFactory.scheme().registerEntityIdentifiers((Map) connectionBus.getEntityIdsByUUID());

        checkAdmin1Password();

        // The upgrade flag is true only on a cluster leader whose stored deployment id differs, so
        // other nodes never synchronize objects or write the deployment id.
        fireZeMissiles(isClusterLeader && isClusterLeaderAndDbUpgrade);

        logger.info("Dravivo Runtime successfully started, the application is now available.");
      }
    } catch (AdminException e) {
      throw e;
    } catch (Exception e) {
      throw new AdminException("An error occurred while initializing the Runtime: " + e.getMessage(), e);
    }
  }

  /**
   * Three cases: leader with pending upgrade collects and runs DDL; non-leader with pending
   * upgrade waits for the leader then skips; no upgrade skips. Every path ends with
   * postInitializeConnectionBus.
   */
  private void startConnectionBus(boolean isClusterLeaderAndDbUpgrade, boolean isClusterLeader) throws AdminException {
    if (isClusterLeaderAndDbUpgrade) {
      if (isClusterLeader) {
        doSynchronization();
      } else {
        waitAndSkipSynchronization();
      }
    } else {
      this.connectionBus.skipSynchronization();
    }

    component.postInitializeConnectionBus();
  }

  private void doSynchronization() throws AdminException {
    collectDdlCommands();
    upgradeDatabaseSchema();
  }

  private void waitAndSkipSynchronization() throws AdminException {
    waitTillDbIsUpgraded(getModelProjectStore().getProject());
    this.connectionBus.skipSynchronization();
  }

  /**
   * Sums initial commands and any extra collected ones; for example 3 initial commands and an
   * empty dbSyncInfo give 3, and 2 extra commands would make it 5.
   */
  private long getNumberOfDdlCommands() {
    return this.initDbSyncInfo.ddlCommands().size() + dbSyncInfo.map(information -> information.ddlCommands().size())
            .getOrElse(() -> 0);
  }

  /**
   * True when the deployment id property is absent or its stored value differs from the project's;
   * for example stored "A" and project "A" gives false, stored "B" gives true. An empty stored
   * value is compared as null, which gives true.
   */
  private boolean getClusterLeaderAndDbUpgrade(ModelProject project) {
    return systemPropertyManager.get(RUNTIME_DEPLOYMENT_ID)
            .map(deploymentId -> !(project.deploymentID().equals(deploymentId.getOrElse(() -> null))))
            .getOrElse(() -> true);
  }

  /**
   * Polls every 500 ms until the stored deployment id matches or the configured wait runs out; a
   * 60 s limit means about 120 checks before the timeout exception. Interruption restores the
   * thread's flag and aborts startup.
   */
  private void waitTillDbIsUpgraded(ModelProject project) throws AdminException {
    try {
      logger.info("Dravivo Database upgrade needed. Waiting for cluster leader to upgrade the database...");
      Deadline waitForClusterUpgrade = this.config.getMaxWaitTimeForClusterUpgrade().fromNow();
      while (waitForClusterUpgrade.hasTimeLeft()) {
        Thread.sleep(500);
        if (!getClusterLeaderAndDbUpgrade(project)) {
          logger.info("Cluster leader upgraded the database.");
          return;
        }
      }
      throw new AdminException("Timeout while waiting for the cluster leader to upgrade the database");
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new AdminException("Startup interrupted");
    }
  }

  /**
   * A null result from the bus counts as zero new commands, which ends the loop in
   * upgradeDatabaseSchema.
   */
  private int collectNewDdlCommandsAmount() {
    return Optional.ofNullable(connectionBus.collectDatabaseSynchronizationInformation())
        .map(info -> info.ddlCommands().size())
        .orElse(0);
  }

  /**
   * Does nothing when no commands are pending. If commands are pending and the database already
   * exists, startup stops with InvalidDbStructure carrying the database name, the reason (from the
   * extra information if present, otherwise the initial one) and the command count; commands run
   * here only for a database marked for creation.
   */
  private void upgradeDatabaseSchema() throws AdminException {
    long numberOfCommands = getNumberOfDdlCommands();
    if (numberOfCommands > 0) {
      if (!this.initDbSyncInfo.shouldCreateDatabase()) {
        JSONObject errorInfo = new JSONObject();
        errorInfo.put("dbname", (Object) this.initDbSyncInfo.databaseName().getOrElse(() -> null));
        errorInfo.put("synchronizationreason", dbSyncInfo.map(info -> info.reason()).getOrElse(() -> initDbSyncInfo.reason()).value());
        errorInfo.put("numberofcommands", numberOfCommands);
        String message = "The database has to be updated. (" + numberOfCommands + " database change queries needed)";
        throw new InfoAdminException(AdminHandlerErrorCode.start().InvalidDbStructure(), errorInfo);
      }
      logger.info("Upgrading database schema...");
      executeDDLCommands();
      // Keeps applying the component's DDL until a fresh collection reports no commands, since
      // applying one batch can make more necessary.
      while(collectNewDdlCommandsAmount() > 0) {
        component.executeDDLCommands();
      }
      logger.info("Upgraded database schema.");
    }
  }

  /**
   * Clearing first keeps repeated starts from adding the same initial commands twice; Option.apply
   * turns a null result into an empty option.
   */
  private void collectDdlCommands()  {
    this.initDbSyncInfo.clearDDLCommands();
    this.connectionBus.getInitialDatabaseCommands().forEach(this.initDbSyncInfo::addDDLCommand);
    this.dbSyncInfo = Option.apply(connectionBus.collectDatabaseSynchronizationInformation());
  }

  private void initializeConnectionBus(boolean isClusterIeader) throws AdminException {
    this.logger.info("Initializing ConnectionBus...");

    // Raises the state only, so a resumed start never moves it back.
    if (mystate.ordinal() < IMxRuntime.RuntimeState.STARTING_INITIALIZING_CONNECTIONBUS.ordinal()) {
      mystate = IMxRuntime.RuntimeState.STARTING_INITIALIZING_CONNECTIONBUS;
    }

    // Skipped while the state is STARTING_HAS_NO_DB; executeDDLCommands resets the state after
    // creating the database, so the next start runs this block again.
    if (mystate.ordinal() < IMxRuntime.RuntimeState.STARTING_HAS_NO_DB.ordinal()) {
      ProjectModelStore store = getModelProjectStore();
      ModelRuntimeSettings modelSettings = store.getProjectSettings().modelSettings();

      var decimalRoundingMode = modelSettings.decimalRoundingMode();
      var excludeCalculatedAttributeIsNull = modelSettings.enableDataStorageOptimisticLocking();

      // Handed to the bus as a Scala function; it reads licenseUtil when invoked, not when built.
      var licenseCheck = new AbstractFunction0<BoxedUnit>() {
        @Override
        public BoxedUnit apply() {
          licenseUtil.checkRuntimeDuration();
          return BoxedUnit.UNIT;
        }
      };
      var connectionBusConfig = new ConnectionBusConfig(
          decimalRoundingMode,
          config.databaseUniqueness(),
          excludeCalculatedAttributeIsNull,
          config.performDeleteFromStorage().deleteAllFiles());
      // Token resolvers resolve against the component, and each value resolver keeps the request
      // context, cast to Context, and the server time it was created with.
      var tokenResolverCreator = new TokenResolverCreator() {
        public TokenValueResolver createTokenValueResolver(IContext context, Date serverTime) {
          return value -> Tokens.resolveTokens(component, value, new Tokens.ResolutionContext((Context) context, serverTime));
        }
        public TokenTypeResolver createTokenTypeResolver() {
          return value -> Tokens.resolveTokensType(component, value);
        }
      };
      var databaseProfiler = new DatabaseProfilerImpl();

      DatabaseSynchronizationInformation createDb = this.connectionBus.initialize(
          this.core, connectionBusConfig, licenseCheck, tokenResolverCreator, databaseProfiler);

      // Keeps the first result, so the object collectDdlCommands and executeDDLCommands work on
      // stays the same across restarts.
      if (this.initDbSyncInfo == null) {
        this.initDbSyncInfo = createDb;
      }

      // Only the cluster leader stops on a missing database; it records STARTING_HAS_NO_DB so
      // executeDDLCommands will create it, and logs at DEBUG in development and ERROR otherwise.
      if (isClusterIeader && createDb.shouldCreateDatabase()) {
        JSONObject errorInfo = new JSONObject();
        errorInfo.put("dbname", (Object) createDb.databaseName().getOrElse(()-> null));
        logger.log(getConfiguration().isInDevelopment() ? LogLevel.DEBUG : LogLevel.ERROR,
              "The database to be used does not exist.");
        mystate = IMxRuntime.RuntimeState.STARTING_HAS_NO_DB;
        throw new InfoAdminException(AdminHandlerErrorCode.start().NoExistingDb(), errorInfo);
      }

      this.mystate = IMxRuntime.RuntimeState.STARTING_HAS_CONNECTIONBUS;
    }
    this.logger.info("Initialized ConnectionBus.");
  }

  /**
   * Tries once, waits five seconds if nothing matched, tries once more and then fails; an
   * interrupt during the wait ends startup with an AdminException.
   */
  private StorageService findConfiguredStorageService(String desiredStorageService) throws AdminException {
    StorageService configuredService = selectStorageService(desiredStorageService);
    if (configuredService == null) {
      try {
        Thread.sleep(5000);
      } catch (InterruptedException e) {
        throw new AdminException(
            "Exception occurred while waiting for storage service '" + desiredStorageService + "' to come online");
      }
      configuredService = selectStorageService(desiredStorageService);
    }
    if (configuredService == null) {
      throw new AdminException("Storage service '" + desiredStorageService + "' is not available.");
    }
    return configuredService;
  }

  /**
   * Matches by prefix of the implementation class's package name, so a setting of "storage.local"
   * matches a class in "storage.local.impl"; returns null when nothing matches.
   */
  private StorageService selectStorageService(String desiredStorageService) {
    for (StorageService candidate : storageServices) {
      if (candidate.getClass().getPackage().getName().startsWith(desiredStorageService)) {
        return candidate;
      }
    }
    return null;
  }

  /**
   * Any exception from the license setup or doFire, including a failed after-startup action, marks
   * the runtime BROKEN so later start calls are refused.
   */
  private void fireZeMissiles(boolean doDbUpgrade) throws AdminException {
    try {
      logger.info("Initializing license...");
      licenseUtil.initializeLicense();
      logger.info("Initialized license.");

      doFire(doDbUpgrade);
    } catch (Exception e) {
      mystate = IMxRuntime.RuntimeState.BROKEN;
      throw new AdminException("Starting Dravivo Runtime failed.", e);
    }
  }

  /**
   * Order matters: listeners, node management, file cleanup, migrations and modules come before
   * the system context, and the queue starts only after scheduled events, just before RUNNING.
   */
  private void doFire( boolean doDbUpgrade) throws Exception {
    ActionListenerFactory.apply(component);

    // setup NodeManagement
    nodeManagement = new NodeManagement(core);

    IContext systemContext;
    // The cleanup needs the node's instance id, so NodeManagement has to be created first;
    // transaction liveness is checked through the bus with the id cast to UUID.
    unreferencedFileCleanup = new UnreferencedFileCleanup(
        core,
        systemPropertyManager,
        connectionBus,
        component.storageService(),
        nodeManagement.instanceId(),
        component.runtimeConfiguration().performDeleteFromStorage(),
        transactionUUID -> connectionBus.isTransactionAlive((UUID) transactionUUID),
        logger);

    // Thumbnail and admin-module migrations run on every start, before the modules are
    // initialized.
    new ThumbnailMigrator(component).migrate();

    // do legacy AdminModule migration
    new MxAdminMigrator(core, systemPropertyManager).migrate();

    oldFileMigration = new OldFileMigration(
        core,
        this,
        systemPropertyManager,
        component.storageService(),
        logger,
        100);

    // initialize all other modules
    initializeModules();
    systemContext = component.createSystemContext();

    // Only on the leader during an upgrade: objects are synchronized before the deployment id is
    // written, so nodes waiting in waitTillDbIsUpgraded continue only after that synchronization,
    // then the session rows are removed.
    if (doDbUpgrade) {
      // Synchronize object instances
      new Synchronization(component, timeZoneSettings)
          .synchronizeObjectInstances();

      systemPropertyManager.set(RUNTIME_DEPLOYMENT_ID, Some.apply(getModelProjectStore().getProject().deploymentID()));

      // Empty sessions table
      deleteSessionRowsInDatabase(systemContext);
    }

    // Language and user role caches are reloaded from the database on every start with the system
    // context.
    initializeLanguages(systemContext);

    initializeSessionManagerCaches(component.sessionManager(), systemContext);

    component.sessionManager().setScheduledEventTimeZone(scheduledEvents().serverTimeZone().getID());

    initializeTaskQueue(doDbUpgrade);

    sendEvent(EventConstants.RuntimeBeforeStartupActionTopic(), Maps.newHashMap());

    // execute after-startup action if defined
    if (StringUtils.isNotEmpty(component.store().settings().modelSettings().afterStartupMicroflow().getOrElse(() -> null))) {
      try {
        logger.info("Running after-startup-action...");
        Boolean result = component.core()
            .microflowCall(component.store().settings().modelSettings().afterStartupMicroflow().get())
            .execute(systemContext);
        if (!result) {
          logger.error("After-startup action failed.");
          throw new InfoAdminException(AdminHandlerErrorCode.start().StartupActionFailed());
        }
        logger.info("Successfully ran after-startup-action.");
      } catch (AdminException e) {
        throw e;
      } catch (Exception e) {
        logger.error("An exception occurred while running the after-startup-action.", e);
        throw new InfoAdminException(AdminHandlerErrorCode.start().StartupActionFailed());
      }
    } else {
      logger.debug("No after-startup-action defined.");
    }

    // start periodic actions
    schedulePeriodicActions();

    // The leader synchronizes scheduled events and blocks on get() until that finishes; other
    // nodes only mark scheduled events as initialized.
    if (this.config.isClusterLeader())
    {
      IContext scheduledEventsContext = component.sessionManager().getScheduledEventSession().createContext();
      scheduledEvents().synchronize(getConfiguration(), component, scheduledEventsContext, core).get();
    }
    else {
      scheduledEvents().setInitialized();
    }

    sendEvent(EventConstants.RuntimeBeforeRunningTopic(), Maps.newHashMap());

    // run microflow queue
    component.queueManager().start();

    mystate = IMxRuntime.RuntimeState.RUNNING;
  }

  protected abstract void deleteSessionRowsInDatabase(IContext systemContext) throws AdminException;

  protected abstract void schedulePeriodicActions();

  /**
   * Loads every System.UserRole object into the session manager, converted to a Scala collection.
   */
  private void initializeSessionManagerCaches(SessionManager sessionManager, IContext systemContext) throws Exception {
    sessionManager.initializeUserRoles(CollectionConverters.<IDravivoObject>asScala(
        core.retrieveXPathQuery(systemContext, "//System.UserRole")));
  }

  /**
   * Wraps each System.Language object in a Language and hands them over as a Scala iterator
   * through a raw cast.
   */
  private void initializeLanguages(IContext systemContext) throws Exception {
    Stream<Language> languages = core.retrieveXPathQuery(systemContext, "//System.Language")
        .stream()
        .map(o -> new Language(component, o));
    this.languages.initialize((scala.collection.Iterator) CollectionConverters.<Language>asScala(languages.iterator()));
  }

  /**
   * Reloads the microflow engine with the action registry and registers the health check with the
   * model's optional health check microflow; any failure is logged and rethrown as an
   * AdminException.
   */
  private void initializeModules() throws AdminException {
    ILogNode logNode = core.getLogger("Module");
    logNode.debug("Initializing other modules....");

    try {
      component.microflowEngine().reload(getActionRegistry());
      appContainer.registerMonitoringAction(
          new CheckHealthAction(
              this,
              core,
              component.store().settings().modelSettings().healthCheckMicroflow().getOrElse(() -> null)
          )
      );
    } catch (Exception ex) {
      logNode.error("An error occurred while initializing modules", ex);
      throw new AdminException("An error occurred while initializing modules", ex);
    }

    logNode.debug("Initializing other modules done.");
  }

  protected abstract void initializeTaskQueue(boolean wasUpgraded) throws AdminException;

  /**
   * The GUI needs an initialized connection bus, so it is refused until start has reached that
   * stage; the state is read without the start lock.
   */
  @Override
  public void startHsqldbGUI() throws AdminException {
    if (mystate.ordinal() < IMxRuntime.RuntimeState.STARTING_HAS_CONNECTIONBUS.ordinal()) {
      throw new AdminException("The ConnectionBus is not fully initialized yet.");
    }

    connectionBus.startHsqldbGUI();
  }

  /**
   * In STARTING_HAS_NO_DB this only creates the database and moves the state back so the next
   * start reinitializes the bus. Otherwise it runs the initial commands (failures wrapped with
   * code 1), clears them, runs the component's commands and empties dbSyncInfo, so
   * getNumberOfDdlCommands counts zero afterwards.
   */
  @Override
  public void executeDDLCommands() throws AdminException {
    this.logger.info("Executing DDL commands...");

    if (this.mystate == IMxRuntime.RuntimeState.STARTING_HAS_NO_DB) {
      this.connectionBus.createDatabase();
      mystate = IMxRuntime.RuntimeState.STARTING_INITIALIZING_CONNECTIONBUS;
    } else {
      if (this.initDbSyncInfo.ddlCommands().size() > 0) {
        try {
          this.connectionBus.executeDDLCommands(this.core, this.initDbSyncInfo);
        } catch (Exception e) {
          throw new AdminException("Executing initialization DDL commands failed.", "Execute DDL commands", 1, e);
        }
      }
      this.initDbSyncInfo.clearDDLCommands();
      this.component.executeDDLCommands();
      this.dbSyncInfo = Option.empty();
    }

    this.logger.info("Executed DDL commands.");
  }

  /**
   * Frees resources only by disabling the debugger.
   */
  @Override
  public void notifyLowOnResources() {
    logger.critical("Got notified system is low on resources. Attempting to free up resources.");
    component.debugger().disable();
  }
}
