/*
 * Builds and runs the application runtime as an OSGi component, and drives it through a lifecycle
 * kept in the volatile `mystate` field. The framework injects services through the `@Reference`
 * setters, and `initialize` then sets up logging, the request connector and the admin actions.
 * `start` moves through the enum stages in order: model loaded, core, connection bus, optional
 * schema upgrade, storage, then license, modules and scheduled tasks, ending in RUNNING. Each
 * stage is guarded by an ordinal comparison, so a retried `start` resumes after the last stage
 * that completed. `reloadModel` waits until the tracked execution contexts have drained, and
 * `shutdown` tears the stages down again. Pending database DDL is held in two synchronization-info
 * fields that `start`, `upgradeDatabaseSchema` and `executeDDLCommands` share.
 */
package com.dravivo.basis.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.basis.action.ActionListenerFactory;
import com.dravivo.basis.action.Context;
import com.dravivo.basis.action.admin.AboutAction;
import com.dravivo.basis.action.admin.CacheStatisticsAction;
import com.dravivo.basis.action.admin.CheckHealthAction;
import com.dravivo.basis.action.admin.CleanOrphanFilesAction;
import com.dravivo.basis.action.admin.CreateAdminUserAction;
import com.dravivo.basis.action.admin.ExecuteDDLCommandsAction;
import com.dravivo.basis.action.admin.GetCurrentDDLCommandAction;
import com.dravivo.basis.action.admin.GetCurrentExecutions;
import com.dravivo.basis.action.admin.GetDDLCommandsAction;
import com.dravivo.basis.action.admin.GetLoggedInUserNamesAction;
import com.dravivo.basis.action.admin.InterruptRequestAction;
import com.dravivo.basis.action.admin.ReloadModelAction;
import com.dravivo.basis.action.admin.RuntimeStatisticsAction;
import com.dravivo.basis.action.admin.RuntimeStatusAction;
import com.dravivo.basis.action.admin.StartHsqldbGUIAction;
import com.dravivo.basis.action.admin.UpdateAdminUserAction;
import com.dravivo.basis.action.admin.UpdateConfigurationAction;
import com.dravivo.basis.action.admin.debugger.DisableDebuggerAction;
import com.dravivo.basis.action.admin.debugger.EnableDebuggerAction;
import com.dravivo.basis.action.admin.debugger.GetDebuggerStatusAction;
import com.dravivo.basis.action.admin.licensing.GetLicenseInfoAction;
import com.dravivo.basis.action.admin.licensing.SetLicenseKeyAction;
import com.dravivo.basis.action.system.ClusterLeaderManagementAction;
import com.dravivo.basis.action.system.ExceptionHandler;
import com.dravivo.basis.action.system.FileDocumentSizesPopulateAction;
import com.dravivo.basis.action.system.NodeManagementAction;
import com.dravivo.basis.action.system.SessionKeepAliveUpdateAction;
import com.dravivo.basis.actionmanagement.IActionRegistry;
import com.dravivo.basis.component.InternalCore;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.component.MxRuntime;
import com.dravivo.basis.component.internal.LocalComponentImpl;
import com.dravivo.basis.conf.CertificateProcessor;
import com.dravivo.basis.conf.ConfigurationImpl;
import com.dravivo.basis.conf.MxRuntimeConfiguration;
import com.dravivo.basis.conf.Tokens;
import com.dravivo.basis.connectionbus.ConnectionBus;
import com.dravivo.basis.connectionbus.TokenResolverCreator;
import com.dravivo.basis.connectionbus.modelsynchronization.DatabaseSynchronizationInformation;
import com.dravivo.basis.connectionbus.requests.ConnectionBusConfig;
import com.dravivo.basis.event.EventConstants;
import com.dravivo.basis.objectmanagement.Scheme;
import com.dravivo.basis.objectmanagement.SchemeFactory;
import com.dravivo.basis.objectmanagement.SchemeManagerImpl;
import com.dravivo.basis.session.Language;
import com.dravivo.basis.session.Languages;
import com.dravivo.basis.session.SessionFactory;
import com.dravivo.basis.session.SessionManager;
import com.dravivo.basis.systemmodule.UserManager;
import com.dravivo.basis.util.DatabaseProfilerImpl;
import com.dravivo.configuration.ConfigurationRegistry;
import com.dravivo.core.CoreException;
import com.dravivo.core.conf.RuntimeVersion;
import com.dravivo.core.internal.ICore;
import com.dravivo.external.connector.MxRuntimeConnector;
import com.dravivo.external.connector.ResourceRequestHandler;
import com.dravivo.externalinterface.connector.RequestHandler;
import com.dravivo.filedocumentprocessor.internal.ThumbnailMigrator;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.logging.LogLevel;
import com.dravivo.logging.LogSubscriber;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IAppContainer;
import com.dravivo.m2ee.api.IMxRuntime;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;
import com.dravivo.model.microflows.ModelMicroflowAction;
import com.dravivo.model.projects.ModelProject;
import com.dravivo.model.settings.ModelRuntimeSettings;
import com.dravivo.modelstorage.ModelClassRegistry;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.modelstorage.i18n.I18NProcessor;
import com.dravivo.modelstorage.synchronization.Synchronization;
import com.dravivo.modules.microflowengine.actions.MicroflowActionFactory;
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionRegistry;
import com.dravivo.storage.StorageService;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.RoundingMode;
import java.security.CodeSource;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

import scala.Some;
import scala.collection.JavaConverters;
import scala.compat.java8.functionConverterImpls.FromJavaSupplier;
import scala.concurrent.duration.Deadline;
import scala.concurrent.duration.FiniteDuration;
import scala.runtime.AbstractFunction0;
import scala.runtime.BoxedUnit;

/**
 * Publishes one instance under both runtime interfaces, so callers of either interface reach this
 * same object.
 */
@Component(service = {MxRuntime.class, IMxRuntime.class})
public class MxRuntimeImpl implements MxRuntime {
    // System property key under which the deployment ID of the last synchronized model is stored.
    // `isModelUpgraded` reads it and `doFire` writes it after a first deployment.
    private static final String RUNTIME_DEPLOYMENT_ID = "Dravivo.Runtime.DeploymentID";

    // Both values are in milliseconds. 30000 / 5000 allows at most six waits in `reloadModel`.
    private static final int RELOAD_WAIT_MAX_TIME = 30000;
    // Also used as the single retry delay in `findConfiguredStorageService`.
    private static final int RELOAD_WAIT_INTERVAL_TIME = 5000;

    // Random per instance and shown in the about map as "xasid". This is separate from the static
    // `ID` returned by `id()`.
    private final UUID xasId = UUID.randomUUID();
    private final Date startupDateTime = new Date(System.currentTimeMillis());
    private ILogNode logger;
    // Insertion-ordered. `initialize` replaces it with a fresh map, and
    // `addModelVersionToAboutCache` later adds "model_version" to it.
    private Map<String, String> about = new LinkedHashMap<>();
    // Static, so every instance loaded by the same class loader returns the same value from
    // `id()`.
    private static final UUID ID = UUID.randomUUID();
    private IAppContainer appContainer;
    private ILogManager logManager;
    private EventAdmin eventAdmin;
    private ProjectModelStore modelProjectStore;
    private I18NProcessor i18nProcessor;
    private com.dravivo.core.conf.Configuration configuration;
    private MxRuntimeConfiguration config;
    private UserManager userManager;
    private MxRuntimeConnector connector;
    // Every access synchronizes on this set. It is also the monitor that `reloadModel` waits on
    // and that `removeExecutionContext` notifies.
    private final Set<WeakReference<IContext>> currentExecutions = new HashSet<>();
    // Volatile so that `getStatus` and the guards see the latest stage without taking a lock.
    // `start` writes it under `startLock`, while `shutdown` and `executeDDLCommands` write it
    // directly.
    private volatile IMxRuntime.RuntimeState mystate = RuntimeState.FEUT;
    private String runtimeVersion;
    private final ModelClassRegistry modelClassRegistry = new ModelClassRegistry();
    private final MicroflowActionRegistry microflowActionRegistry = new MicroflowActionRegistry();
    private LocalComponentImpl component;
    private ConnectionBus connectionBus;
    // Copy-on-write, so storage services bound or unbound on framework threads do not disturb the
    // iteration in `selectStorageService`.
    private List<StorageService> storageServices = Lists.newCopyOnWriteArrayList();
    // Holds the result of the first `connectionBus.initialize` only and is kept across retried
    // starts. Its DDL list is refilled in `initializeConnectionBusAnyway`.
    private DatabaseSynchronizationInformation initDbSyncInfo;
    // Holds synchronization info collected after initialization. It is set to empty once
    // `executeDDLCommands` has run.
    private Optional<DatabaseSynchronizationInformation> dbSyncInfo = Optional.empty();
    // Serializes concurrent `start` calls so that two threads cannot run the same stage twice.
    private final Object startLock = new Object();
    private ConfigurationRegistry configRegistry;
    private InternalCore core;
    private IActionRegistry actionRegistry;
    private Languages languages;
    private SchemeFactory schemeFactory;
    private Scheme scheme;
    private JmxBeanRegistrar jmxBeanRegistrar;
    private ProjectModelStoreLoader projectModelStoreLoader;


    // This setter is not an injected reference. It must be called before `start`, because
    // `initializeCore` and `doFire` use `core`.
    public void setCore(InternalCore core) {
        this.core = core;
    }

    @Reference
    public void setLogManager(ILogManager logManager) {
        this.logManager = logManager;
        // Session logging is set up as soon as the log manager is bound, before `initialize` runs.
        SessionFactory.initializeLog(logManager);
    }

    @Reference
    public void setEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    @Reference
    public void setConnectionBus(ConnectionBus connectionBus) {
        this.connectionBus = connectionBus;
    }

    // AT_LEAST_ONE with DYNAMIC policy means the component needs one storage service to activate,
    // and services may come and go while it runs. `removeStorageService` is the matching unbind
    // method.
    @Reference(cardinality = ReferenceCardinality.AT_LEAST_ONE, policy = ReferencePolicy.DYNAMIC)
    public void addStorageService(StorageService service) {
        this.storageServices.add(service);
    }

    public void removeStorageService(StorageService service) {
        this.storageServices.remove(service);
    }

    @Reference
    public void setConfigurationRegistry(ConfigurationRegistry configRegistry) {
        this.configRegistry = configRegistry;
    }

    @Reference
    public void setConfiguration(com.dravivo.basis.conf.Configuration configuration) {
        ((ConfigurationImpl) configuration).setRuntime(this);
        this.configuration = configuration;
    }

    @Reference
    public void setModelProjectStore(ProjectModelStore modelProjectStore) {
        this.modelProjectStore = modelProjectStore;
    }

    @Reference
    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    @Reference
    public void setLanguages(Languages languages) {
        this.languages = languages;
    }

    @Reference
    public void setI18NProcessor(I18NProcessor i18nProcessor) {
        this.i18nProcessor = i18nProcessor;
    }

    // This setter is not injected. It must be called before `initialize`, because
    // `registerAdminActions` passes `config` to the license actions and `start` reads
    // `isClusterSlave` from it.
    public void setConfig(MxRuntimeConfiguration config) {
        this.config = config;
    }

    @Reference
    public void setSchemeFactory(SchemeFactory schemeFactory) {
        this.schemeFactory = schemeFactory;
    }

    public void setAppContainer(IAppContainer appContainer) {
        this.appContainer = appContainer;
    }

    @Reference
    public void setJmxBeanRegistrar(JmxBeanRegistrar jmxBeanRegistrar) {
        this.jmxBeanRegistrar = jmxBeanRegistrar;
    }

    public ConfigurationRegistry getConfigurationRegistry() {
        return this.configRegistry;
    }

    @Reference
    public void setActionRegistry(IActionRegistry actionRegistry) {
        this.actionRegistry = actionRegistry;
    }

    @Reference
    public void setProjectModelStoreLoader(ProjectModelStoreLoader projectModelStoreLoader) {
        this.projectModelStoreLoader = projectModelStoreLoader;
    }

    @Override
    public IActionRegistry getActionRegistry() {
        return actionRegistry;
    }

    public void setLogger(ILogNode logger) {
        this.logger = logger;
    }

    // The order of steps matters. `runtimeVersion` is set before the about map is built because
    // the map stores it, and the map is built before `getAboutText` is logged. `connector` and the
    // admin actions come before the state is set to CREATED.
    public void initialize(IAppContainer appContainer) {
        this.appContainer = appContainer;

        runtimeVersion = RuntimeVersion.getImplementationVersion();

        about = initializeAboutCache();

        this.logger = logManager.getLogNode("Core");
        // `getAboutText` ends with a line separator, and `split` drops the trailing empty string,
        // so only the text lines are logged.
        for (String line : getAboutText().split(System.lineSeparator())) {
            logger.info(line);
        }
        this.connector = new MxRuntimeConnector(logManager, jmxBeanRegistrar);

        registerAdminActions();

        this.mystate = RuntimeState.CREATED;
    }

    @Override
    public void registerModelClasses(scala.collection.immutable.Map<String, Class<? extends ModelElement>> map) {
        this.modelClassRegistry.registerClasses(map);
    }

    // Splits actions into admin and monitoring groups on the container. The DDL supplier wraps a
    // method reference, so the current command is read from the bus each time the action asks for
    // it, not once at registration.
    private void registerAdminActions() {
        // admin functionality
        this.appContainer.registerAdminAction(new UpdateConfigurationAction(this, configRegistry, eventAdmin));
        // Monitoring
        this.appContainer.registerMonitoringAction(new GetCurrentDDLCommandAction(this,
                new FromJavaSupplier<>(connectionBus::getCurrentDDLCommand)));
        this.appContainer.registerAdminAction(new GetDDLCommandsAction(this));
        this.appContainer.registerAdminAction(new ExecuteDDLCommandsAction(this));
        this.appContainer.registerAdminAction(new StartHsqldbGUIAction(this));

        this.appContainer.registerAdminAction(new InterruptRequestAction(this));

        this.appContainer.registerMonitoringAction(new AboutAction(this));
        this.appContainer.registerMonitoringAction(new RuntimeStatusAction(this));
        this.appContainer.registerAdminAction(new DisableDebuggerAction(this));
        this.appContainer.registerAdminAction(new EnableDebuggerAction(this));
        this.appContainer.registerAdminAction(new GetDebuggerStatusAction(this));
        this.appContainer.registerAdminAction(new ReloadModelAction(this));

        this.appContainer.registerAdminAction(new SetLicenseKeyAction(this, this.config));
        this.appContainer.registerMonitoringAction(new GetLicenseInfoAction(this, this.config));
        this.appContainer.registerAdminAction(new CleanOrphanFilesAction(this));
    }

    @Override
    public void registerMicroflowActionFactory(MicroflowActionFactory factory,
            Set<Class<? extends ModelMicroflowAction>> set) {
        // Converts the Java set into an immutable Scala set, which is the form the Scala registry
        // takes.
        this.microflowActionRegistry.registerMicroflowActionFactory(factory, scala.collection.JavaConverters
                .asScalaSet(set).toSet());
    }

    @Override
    public void reloadModel() throws AdminException {

        // Code 6 is the same code `start` uses for a state conflict. A reload is only allowed from
        // RUNNING.
        if (!this.mystate.equals(RuntimeState.RUNNING)) {
            throw new AdminException("Dravivo Runtime cannot be restarted when not running!", 6);
        }

        logger.info("Updating application model...");

        // Synchronizing on currentExecutions and waiting for all requests to finish
        synchronized (currentExecutions) {
            // Worked example: if contexts stay open for 12 s, the loop warns with 30, then 25,
            // then 20 seconds remaining. It exits during the third wait, once
            // `removeExecutionContext` empties the set and calls `notifyAll`.
            int totalWait = RELOAD_WAIT_MAX_TIME;
            try {
                while (totalWait > 0 && !currentExecutions.isEmpty()) {
                    logger.warn(String.format(
                            "Cannot update the application model, because some actions are still running. Waiting for them to finish (%d sec more)...",
                            totalWait / 1000));
                    // `wait` releases the monitor, which lets `removeExecutionContext` enter and
                    // wake this thread early.
                    currentExecutions.wait(RELOAD_WAIT_INTERVAL_TIME);
                    totalWait -= RELOAD_WAIT_INTERVAL_TIME;
                }
                // A set that is still non-empty after the loop means the 30 s budget ran out.
                if (!currentExecutions.isEmpty()) {
                    throw new AdminException(
                            "Cannot reload the model, because running actions did not stop in time.");
                }
            } catch (InterruptedException e) {
                throw new AdminException("Cannot reload the model", e);
            }

            // There are no open requests at the moment, so the reload can safely be performed
            this.projectModelStoreLoader.load(this.modelProjectStore, this.modelClassRegistry, this.runtimeVersion);
            this.i18nProcessor.reload();
            this.component.microflowEngine().reload();

            // Notify subscribers about model reload
            Map<String, Object> props = Maps.newHashMap();
            props.put(EventConstants.ModelStore(), this.modelProjectStore);
            // EventAdmin `sendEvent` delivers synchronously, so subscribers have handled the new
            // model store before the success message is logged.
            this.eventAdmin.sendEvent(new Event(EventConstants.ModelReloadedTopic(), props));
        }
        logger.info("Application model has been updated, application is now available.");
    }

    @Override
    public void start() throws AdminException {
        try {
            synchronized (this.startLock) {
                // These guards depend on the declaration order of the `RuntimeState` enum. Any
                // state at or past RUNNING is rejected with code 6.
                if (this.mystate.ordinal() >= IMxRuntime.RuntimeState.RUNNING.ordinal()) {
                    throw new AdminException("Dravivo Runtime has already been started!", 6);
                } else if (IMxRuntime.RuntimeState.BROKEN.equals(this.mystate)) {
                    throw new AdminException(
                            "Dravivo Runtime is in a broken state right now, starting already failed!", 6);
                }
                // Each stage runs only if the state is still before it. Example: if a start throws
                // at STARTING_HAS_NO_DB and `executeDDLCommands` then creates the database and
                // sets STARTING_INITIALIZING_CONNECTIONBUS, the next `start` skips the model load
                // and core setup and reruns only the bus initialization.
                if (this.mystate.ordinal() < RuntimeState.STARTING_HAS_MODELCONF.ordinal()) {
                    this.projectModelStoreLoader.load(this.modelProjectStore, this.modelClassRegistry, this.runtimeVersion);
                    this.mystate = RuntimeState.STARTING_HAS_MODELCONF;
                }

                if (this.mystate.ordinal() < RuntimeState.STARTING_HAS_CORE.ordinal()) {
                    initializeCore();
                    this.mystate = RuntimeState.STARTING_HAS_CORE;
                }

                boolean isSlave = this.config.isClusterSlave();

                if (this.mystate.ordinal() < RuntimeState.STARTING_HAS_CONNECTIONBUS.ordinal()) {
                    initializeConnectionBus(isSlave);
                    this.mystate = RuntimeState.STARTING_HAS_CONNECTIONBUS;
                }

                // True when no deployment ID is stored yet or the stored ID differs from the
                // current project's ID.
                boolean isUpgraded = this.isModelUpgraded(this.modelProjectStore.getProject());
                boolean isMaster = !isSlave;
                boolean shouldUpgradeDbSchema = isMaster && isUpgraded;
                // A non-leader node never changes the schema itself. It polls until the leader has
                // written the new deployment ID.
                if (isSlave && isUpgraded) {
                    this.waitTillDbIsUpgraded(this.modelProjectStore.getProject());
                }

                // Runs on every start, whatever the stage, so the pending DDL lists always match
                // the current database.
                initializeConnectionBusAnyway();

                if (shouldUpgradeDbSchema) {
                    this.upgradeDatabaseSchema();
                }

                // The configured name is matched as a package-name prefix in
                // `selectStorageService`.
                StorageService storageService = this.findConfiguredStorageService(this.config.storageService());

                // The component must hold its storage service before the scheme registers the
                // entity IDs that the bus reports.
                this.component.initialize(storageService);
                this.scheme.registerEntityIdentifiers(this.connectionBus.getEntityIdsByUUID());
                this.component.checkAdmin1Password();

                // Initialize session table cleanup task
                SessionFactory.initializeCleanup();

                // `shouldUpgradeDbSchema` becomes the `firstDeployment` flag. It is true only on
                // the leader when the deployment ID has changed.
                this.fireZeMissiles(shouldUpgradeDbSchema);

                logger.info("Dravivo Runtime successfully started, the application is now available.");
            }
        } catch (AdminException e) {
            // Rethrown unchanged so that callers still see its code and extra data.
            throw e;
        } catch (Exception e) {
            // Any other failure is wrapped, and its message is copied into the admin message.
            throw new AdminException("An error occurred while initializing the Runtime: " + e.getMessage(), e);
        }
    }

    private long getNumberOfDdlCommands() {
        // Adds the initial and later command counts. Example: 3 initial plus 2 later gives 5, and
        // an empty `dbSyncInfo` adds 0.
        return this.initDbSyncInfo.getDDLCommands().size() + this.dbSyncInfo.map((item) -> item.getDDLCommands().size()).orElse(0);
    }

    private boolean isModelUpgraded(ModelProject project) {
        // The outer Scala Option is empty when the property is absent, which gives true. An empty
        // inner value becomes null, which never equals the project ID, so the result is also true.
        return this.connectionBus.getSystemProperty(RUNTIME_DEPLOYMENT_ID).map(ScalaInterop.asFunction1((property) -> !project.getDeploymentID().equals(property.getOrElse(null))))
                .getOrElse(ScalaInterop.asFunction0(() -> true));
    }

    private void waitTillDbIsUpgraded(ModelProject project) throws AdminException {
        try {
            logger.info("Dravivo Database upgrade needed. Waiting for cluster leader to upgrade the database...");
            // The wait limit comes from configuration, in milliseconds.
            FiniteDuration maxWaitDuration = FiniteDuration.apply(config.getMaxWaitTimeForClusterUpgrade(), TimeUnit.MILLISECONDS);
            Deadline deadline = maxWaitDuration.fromNow();
            while (true) {
                // The deadline is checked before each 500 ms sleep. Example: a 2000 ms limit
                // allows about four polls before the timeout is thrown.
                if (!deadline.hasTimeLeft()) {
                    throw new AdminException(
                            "Timeout while waiting for the cluster leader to upgrade the database");
                }
                Thread.sleep(500);
                if (!isModelUpgraded(project)) {
                    break;
                }
            }
        } catch (InterruptedException e) {
            // Restores the thread's interrupt flag before turning the interruption into an admin
            // error.
            Thread.currentThread().interrupt();
            throw new AdminException("Startup interrupted");
        }
    }

    private int collectNewDdlCommandsAmount() {
        // A null result from the bus counts as zero commands.
        return Optional.ofNullable(this.connectionBus.collectDatabaseSynchronizationInformation())
                .map(DatabaseSynchronizationInformation::getDDLCommands)
                .map(List::size).orElse(0);
    }

    private void upgradeDatabaseSchema() throws AdminException {
        long ddlCommandsNeeded = this.getNumberOfDdlCommands();
        // When the initial info says no database needs creating, pending commands are not run
        // here. They are reported as code 3, with the database name, the reason (taken from the
        // later info if present, otherwise the initial info) and the command count.
        if (ddlCommandsNeeded > 0L) {
            if (!this.initDbSyncInfo.shouldCreateDatabase()) {
                JSONObject extra = new JSONObject();
                extra.put("dbname", this.initDbSyncInfo.getDatabaseName());
                extra.put("synchronizationreason",
                        this.dbSyncInfo.map(DatabaseSynchronizationInformation::getReason)
                                .orElse(this.initDbSyncInfo.getReason()));
                extra.put("numberofcommands", ddlCommandsNeeded);
                StringBuilder sb = new StringBuilder();
                sb.append("The database has to be updated. (");
                sb.append(ddlCommandsNeeded);
                sb.append(" database change queries needed)");
                throw new AdminException(
                        sb.toString(),
                        3, extra);
            }
            // After the first pass, the loop asks the bus for new commands again and keeps
            // executing through the component until none remain.
            executeDDLCommands();
            while (this.collectNewDdlCommandsAmount() > 0) {
                this.component.executeDDLCommands();
            }
        }
    }

    private void initializeConnectionBusAnyway() {
        // Clears the initial commands and refills them from the bus. `initDbSyncInfo` must already
        // be set by the first `initializeConnectionBus`.
        this.initDbSyncInfo.clearDDLCommands();
        List<String> commands = this.connectionBus.getInitialDatabaseCommands();
        this.initDbSyncInfo.addDDLCommands(commands);
        this.dbSyncInfo = Optional.ofNullable(this.connectionBus.collectDatabaseSynchronizationInformation());
    }

    private void initializeCore() throws AdminException {
        logger.debug("Initializing InternalCore and Modules...");
        // The component is built first, because the scheme, the scheme manager and the actions
        // registered below all take it.
        this.component = new LocalComponentImpl(this, this.core, this.actionRegistry, this.modelProjectStore, this.connectionBus, this.microflowActionRegistry, config, userManager, languages);
        ((ConfigurationImpl) this.configuration).setMxRuntimeConfiguration(this.config);
        this.scheme = this.schemeFactory.create(this.component);
        SchemeManagerImpl schemeManager = new SchemeManagerImpl(this.scheme, this.modelProjectStore, this.connectionBus, this.core.logManager());
        this.component.setSchemeManager(schemeManager);
        jmxBeanRegistrar.registerMXBeans(this.core, this.modelProjectStore, this.connectionBus);
        // These actions need the component, which does not exist yet when `initialize` registers
        // the other admin actions.
        this.appContainer.registerMonitoringAction(new RuntimeStatisticsAction(this, this.component));
        this.appContainer.registerMonitoringAction(new GetCurrentExecutions(this));
        this.appContainer.registerAdminAction(new CreateAdminUserAction(this.component, this));
        this.appContainer.registerAdminAction(new UpdateAdminUserAction(this.component, this));
        this.appContainer.registerMonitoringAction(new GetLoggedInUserNamesAction(this.component, this));
        this.appContainer.registerMonitoringAction(new CacheStatisticsAction(this.component, this));
        Map<String, Object> props = Maps.newHashMap();
        props.put(EventConstants.ModelStore(), this.modelProjectStore);
        props.put(EventConstants.ConfigurationRegistry(), this.configRegistry);
        // Subscribers get the model store and the configuration registry once the core is built,
        // before the connection bus starts.
        this.eventAdmin.sendEvent(new Event(EventConstants.ModelLoadedTopic(), props));
    }

    private void initializeConnectionBus(boolean slaveInstance) throws AdminException {
        logger.debug("Initializing ConnectionBus...");

        // Moves the state forward only, never back.
        if (this.mystate.ordinal() < RuntimeState.STARTING_INITIALIZING_CONNECTIONBUS.ordinal()) {
            this.mystate = RuntimeState.STARTING_INITIALIZING_CONNECTIONBUS;
        }

        // Skipped when the state is already at or past STARTING_HAS_NO_DB. `executeDDLCommands`
        // sets the state back, which makes this block run again after the database is created.
        if (this.mystate.ordinal() < RuntimeState.STARTING_HAS_NO_DB.ordinal()) {
            InternalCore icore = this.component.core();
            ModelRuntimeSettings settings = this.modelProjectStore.getProjectSettings().getModelSettings();
            RoundingMode roundingMode = settings.getDecimalRoundingMode();
            boolean dataStorageUniqueness = settings.getEnforceDataStorageUniqueness();
            boolean optimisticLocking = settings.getEnableDataStorageOptimisticLocking();
            // A Scala `Function0` that lets the bus trigger the runtime-duration license check. It
            // reads the `component` field when it runs.
            AbstractFunction0<BoxedUnit> licenseCheck = new AbstractFunction0<BoxedUnit>() {
                @Override
                public BoxedUnit apply() {
                    component.licenseUtil().checkRuntimeDuration();
                    return BoxedUnit.UNIT;
                }
            };
            ConnectionBusConfig connectionBusConfig = new ConnectionBusConfig(roundingMode, dataStorageUniqueness,
                    optimisticLocking);
            // A curried factory: for a given context and date, it returns a function that resolves
            // tokens in a text against the main component, casting the context to `Context`.
            TokenResolverCreator tokenResolverCreator = (context, date) -> tokenText -> Tokens
                    .resolveTokens(getMainComponent(), (Context) context, tokenText, date);

            DatabaseSynchronizationInformation syncInfo = this.connectionBus.initialize(icore, connectionBusConfig,
                    licenseCheck, tokenResolverCreator, new DatabaseProfilerImpl());
            // Only the first initialization result is kept, so retries do not replace it.
            if (this.initDbSyncInfo == null) {
                this.initDbSyncInfo = syncInfo;
            }
            // Only the leader reports a missing database. The message is logged at DEBUG in
            // development and at ERROR otherwise, and code 2 tells the caller which database is
            // missing.
            if (!slaveInstance && syncInfo.shouldCreateDatabase()) {
                JSONObject json = new JSONObject();
                json.put("dbname", syncInfo.getDatabaseName());
                String msg = "The database to be used does not exist.";
                // The log level depends on `isInDevelopment`, so a missing database is not logged
                // as an error during development.
                logger.log(this.configuration.isInDevelopment() ? LogLevel.DEBUG : LogLevel.ERROR, msg);
                this.mystate = RuntimeState.STARTING_HAS_NO_DB;
                throw new AdminException(msg, 2, json);
            }
            this.mystate = RuntimeState.STARTING_HAS_CONNECTIONBUS;
        }
    }

    // Tries once, waits 5 s to give a dynamically bound service time to arrive, tries again, and
    // then fails.
    private StorageService findConfiguredStorageService(String storageServiceName) throws AdminException {
        StorageService service = this.selectStorageService(storageServiceName);
        if (service == null) {
            try {
                Thread.sleep(RELOAD_WAIT_INTERVAL_TIME);
            } catch (InterruptedException e) {
                throw new AdminException("Exception occurred while waiting for storage service '" + storageServiceName
                        + "' to come online");
            }
            service = this.selectStorageService(storageServiceName);
        }
        if (service == null) {
            throw new AdminException("Storage service '" + storageServiceName + "' is not available.");
        }
        return service;
    }

    private StorageService selectStorageService(String storageServiceName) {
        for (StorageService storageService : this.storageServices) {
            // The first service in list order whose implementation package starts with the name
            // wins.
            if (storageService.getClass().getPackage().getName().startsWith(storageServiceName)) {
                return storageService;
            }
        }
        return null;
    }

    // Any failure here, whether in certificates, license or `doFire`, sets BROKEN, and from then
    // on `start` refuses to run. An `AdminException` from `doFire` is wrapped as well.
    private void fireZeMissiles(boolean firstDeployment) throws AdminException {
        try {
            logger.debug("Reading certificates (if present)...");
            this.readConfiguredCertificates();
            this.component.licenseUtil().initializeLicense();
            this.doFire(firstDeployment);
        } catch (Exception e) {
            this.mystate = RuntimeState.BROKEN;
            throw new AdminException("Starting Dravivo Runtime failed.", e);
        }
    }

    private void doFire(boolean firstDeployment) throws Exception {
        boolean inDevelopment = this.configuration.isInDevelopment();
        new ActionListenerFactory(this.component);
        // Registers or updates this node's record through a system context, using the core's XAS
        // ID and a logger supplier.
        NodeManagement nodeManagement = new NodeManagement(this.core, this.core.getXASId(),
                this.core::getLogger);
        nodeManagement.registerOrUpdateXasInstance(this.component.createSystemContext());
        // migrate file document thumbnails
        new ThumbnailMigrator(component).migrate();
        // Ok, setup other modules
        initializeModules(this.component);
        // On the leader after a model change, this synchronizes object instances and stores the
        // new deployment ID, which ends `waitTillDbIsUpgraded` on the other nodes. It then deletes
        // all sessions.
        if (firstDeployment) {
            (new Synchronization(this.component)).synchronizeObjectInstances();
            this.connectionBus.setSystemProperty(RUNTIME_DEPLOYMENT_ID,
                    Some.apply(this.modelProjectStore.getProject().getDeploymentID()));
            try {
                deleteSessions();
            } catch (CoreException ex) {
                logger.error("An exception occurred while deleting sessions after deployment.", ex);
                // If deleting fails, this falls back to clearing session IDs and CSRF tokens. Only
                // when that also fails is startup aborted.
                try {
                    invalidateSessions();
                } catch (CoreException e) {
                    logger.error("An exception occurred while invalidating sessions after deployment.", e);
                    throw new AdminException(
                            "An exception occurred while invalidating sessions after deployment.");
                }
            }
        }
        // One fresh system context is shared by the language setup, the role cache and the
        // after-startup microflow.
        IContext icontext = this.component.createSystemContext();
        initializeLanguages(this.languages, this.component.core(), icontext);
        initializeSessionManagerCaches(this.component.sessionManager(), this.component.core(),
                icontext);
        // Run after-startup-action
        if (StringUtils.isNotEmpty(
                this.component.store().getSettings().getModelSettings().getAfterStartupMicroflow())) {
            try {
                logger.info("Running after-startup-action...");
                Object result = this.component.core().execute(icontext,
                        this.component.store().getSettings().getModelSettings().getAfterStartupMicroflow(),
                        new HashMap<>());

                // The microflow result must be a Boolean. False gives code 12. A null or
                // non-Boolean result throws, and the generic catch below also reports it as code
                // 12.
                if (!(Boolean) result) {
                    logger.error("After-startup action failed.");
                    throw new AdminException("After-startup-action failed.", 12);
                } else {
                    logger.info("Successfully ran after-startup-action.");
                }
            } catch (AdminException e) {
                // Rethrown so that the code 12 error from the false branch is not wrapped a second
                // time.
                throw e;
            } catch (Exception e) {
                logger.error("An exception occurred while running the after-startup-action.", e);
                throw new AdminException("An exception occurred while running the after-startup-action.", 12);
            }
        } else {
            logger.debug("No after-startup-action defined.");
        }
        // The state is set to RUNNING last, only after scheduling, the about entry, the request
        // handler and the before-running event, so `getStatus` never reports RUNNING too early.
        this.scheduleActions(this.component, nodeManagement);
        this.addModelVersionToAboutCache();
        this.updateConnector();
        this.eventAdmin.sendEvent(new Event(EventConstants.RuntimeBeforeRunningTopic(), Maps.newHashMap()));
        this.mystate = RuntimeState.RUNNING;
    }

    private void readConfiguredCertificates()
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException {
        // Reads the CA and client certificate locations, the client passwords and the keystore
        // password from configuration and passes them to `CertificateProcessor`.
        List<String> caCertificateLocations = Lists.newArrayList(this.configuration.getCACertificates());
        List<String> clientCertificateLocations = Lists.newArrayList(this.configuration.getClientCertificates());
        List<String> clientCertificatePasswords = Lists.newArrayList(this.configuration.getClientCertificatePasswords());
        CertificateProcessor certificateProcessor = new CertificateProcessor(this.logger);
        certificateProcessor.readCertificates(this.configuration, caCertificateLocations, clientCertificateLocations,
                clientCertificatePasswords, this.configuration.getJavaKeyStorePassword());
    }

    private void scheduleActions(LocalComponent component, NodeManagement nodeManager) {
        // The exception handler first runs after 2 minutes and then every 2 minutes. The
        // keep-alive and node-management tasks start after 1 s and repeat at their configured
        // intervals.
        component.actionManager()
                .scheduleWithFixedDelay(
                        new ExceptionHandler(component.actionManager(), component.core()),
                        2L, 2L, TimeUnit.MINUTES);
        component.actionManager()
                .scheduleWithFixedDelay(new SessionKeepAliveUpdateAction(component), 1000L,
                        this.configuration.getSessionKeepAliveUpdatesInterval(), TimeUnit.MILLISECONDS);
        component.actionManager()
                .scheduleWithFixedDelay(new NodeManagementAction(nodeManager, component.configuration(),
                        component.sessionManager(), component.createSystemContext()), 1000L,
                        this.configuration.getClusterManagerActionInterval(), TimeUnit.MILLISECONDS);
        // Leader duties, the one-off file-size fill after 5 s, and the model's scheduled events
        // run only on a non-slave node.
        if (!this.config.isClusterSlave()) {
            component.actionManager()
                    .scheduleWithFixedDelay(new ClusterLeaderManagementAction(component), 1000L,
                            this.configuration.getClusterManagerActionInterval(), TimeUnit.MILLISECONDS);
            component.actionManager().schedule(new FileDocumentSizesPopulateAction(component),
                    5L, TimeUnit.SECONDS);
            logger.debug("Initializing scheduled actions...");
            component.actionManager().startScheduledEvents(component);
        }
    }

    private void deleteSessions() throws CoreException {
        Context context = this.component.sessionManager().createSystemContext();
        // Uses a system context to fetch every `System.Session` object and delete all of them in
        // one call.
        List<IDravivoObject> sessions = this.component.core().retrieveXPathQuery(context, "//System.Session");
        logger.debug("Deleting sessions after deployment...");
        this.component.core().delete(context, sessions);
    }

    private void invalidateSessions() throws CoreException {
        Context context = this.component.sessionManager().createSystemContext();
        List<IDravivoObject> sessions = this.component.core().retrieveXPathQuery(context, "//System.Session");
        logger.debug("Invalidating sessions by removing session ids and csrf tokens...");
        // Keeps the session objects but nulls both values, then commits them all together.
        sessions.forEach(object -> {
            object.setValue(context, "CSRFToken", null);
            object.setValue(context, "SessionId", null);
        });
        this.component.core().commit(context, sessions);
    }

    private void initializeSessionManagerCaches(SessionManager manager, ICore core, IContext icontext)
            throws Exception {
        // Loads all `System.UserRole` objects so that the session manager can cache them.
        List<IDravivoObject> userRoles = core.retrieveXPathQuery(icontext, "//System.UserRole");
        manager.initializeUserRoles(userRoles);
    }

    private void initializeLanguages(Languages languageHandler, ICore core, IContext icontext)
            throws Exception {
        List<IDravivoObject> coreLangs = core.retrieveXPathQuery(icontext, "//System.Language");
        // Wraps each `System.Language` object in a `Language` and hands them over as a Scala
        // iterator.
        languageHandler.initialize(JavaConverters.asScalaIterator(coreLangs.stream().map(lang -> new Language(this.component, lang)).iterator()));
    }

    private void initializeModules(LocalComponent localComponent) throws AdminException {
        // Any failure while reloading microflows or registering the health check is logged and
        // wrapped as an admin error.
        ILogNode logNode = localComponent.core().getLogger("Module");
        logNode.debug("Initializing other modules....");

        try {
            localComponent.microflowEngine().reload();

            appContainer.registerMonitoringAction(new CheckHealthAction(localComponent, this));

        } catch (Exception e) {
            logNode.error("An error occurred while initializing modules", e);
            throw new AdminException("An error occurred while initializing modules", e);
        }

        logNode.debug("Initializing other modules done");
    }

    private void updateConnector() {
        // Registers the resource handler under the empty path. `doFire` calls this after modules
        // and scheduling are set up.
        this.addRequestHandler("", new ResourceRequestHandler(this.component, this.configuration));
    }

    @Override
    public void addRequestHandler(String path, RequestHandler requestHandler) {
        // Requires `initialize` to have run, because `connector` is created there.
        this.connector.addRequestHandler(path, requestHandler);
    }

    @Override
    public void startHsqldbGUI() throws AdminException {
        // The embedded database GUI needs the bus to have reached at least
        // STARTING_HAS_CONNECTIONBUS.
        if (this.mystate.ordinal() < RuntimeState.STARTING_HAS_CONNECTIONBUS.ordinal()) {
            throw new AdminException("The ConnectionBus is not fully initialized yet.");
        }
        this.connectionBus.startHsqldbGUI();
    }

    @Override
    public void shutdown() {
        // Returns at once if the state is already STOPPING or later, so repeated calls do nothing.
        if (this.mystate.ordinal() >= RuntimeState.STOPPING.ordinal()) {
            return;
        }
        // The previous state is kept because the teardown depends on how far startup got.
        IMxRuntime.RuntimeState state = this.mystate;
        this.mystate = RuntimeState.STOPPING;
        if (state.ordinal() <= RuntimeState.RUNNING.ordinal()) {
            logger.info("Dravivo Runtime is shutting down now...");
            // Only a RUNNING runtime runs the before-shutdown microflow, stops the debugger and
            // removes its own node record. A failed microflow is only logged.
            if (state.equals(RuntimeState.RUNNING)) {
                if (StringUtils.isNotEmpty(
                        component.store().getSettings().getModelSettings().getBeforeShutdownMicroflow())) {
                    try {
                        logger.info("Running before-shutdown-action...");
                        component.core().execute(component.createSystemContext(), component.store().getSettings()
                                .getModelSettings().getBeforeShutdownMicroflow(), Maps.newHashMap());
                        logger.info("Successfully ran before-shutdown-action.");
                    } catch (CoreException e) {
                        logger.error("Running before-shutdown-action failed.", e);
                    }
                } else {
                    logger.debug("No before-shutdown-action defined.");
                }
                this.component.debugger().shutdown();
                try {
                    // Sessions are shut down only when they are not persistent.
                    if (!this.configuration.enablePersistentSessions()) {
                        this.component.sessionManager().shutDown();
                    }
                    List<IDravivoObject> objs = this.component.core()
                            .retrieveXPathQuery(this.component.sessionManager().createSystemContext(),
                                    "//System.XASInstance[XASId ='" + this.component.core().getXASId() + "']");
                    // The node's `XASInstance` record is deleted only if exactly one record
                    // matches this XAS ID.
                    if (objs.size() == 1) {
                        this.component.core().delete(this.component.sessionManager().createSystemContext(),
                                new IDravivoObject[] { objs.get(0) });
                    }
                } catch (Exception e) {
                    logger.error("Removing myself failed.", e);
                }
            }
            // `component` is still null if `start` never reached `initializeCore`.
            if (component != null) {
                if (component.actionManager() != null) {
                    // Developer editions interrupt running tasks. Other editions shut the action
                    // manager down gracefully.
                    if (component.licenseUtil().isDeveloperEdition()) {
                        // Interrupt all running tasks instead of a graceful shutdown.
                        component.actionManager().shutDownNow();
                    } else {
                        component.actionManager().shutDown();
                    }
                }
                if (component.connectionBus() != null) {
                    logger.debug("Shutting down ConnectionBus...");
                    component.connectionBus().shutdown();
                }
            }
        }
        // The connector is created in `initialize`, so it is shut down whatever stage startup
        // reached.
        if (connector != null) {
            logger.debug("Shutting down MxRuntimeConnector...");
            connector.shutdown();
        }
        this.mystate = RuntimeState.STOPPED;
        logger.info("Dravivo Runtime is now shut down.");
    }

    @Override
    public ILogNode getLogger(String nodeName) {
        return logManager.getLogNode(nodeName);
    }

    @Override
    public Date getStartupDateTime() {
        return startupDateTime;
    }

    @Override
    public com.dravivo.core.conf.Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public UUID getXASId() {
        return xasId;
    }

    @Override
    public ProjectModelStore getModelProjectStore() {
        return modelProjectStore;
    }

    @Override
    public I18NProcessor getI18NModule() {
        return this.i18nProcessor;
    }

    @Override
    public Map<String, String> about() {
        return about;
    }

    // Builds a new ordered map each time it is called. The build entry falls back to the
    // code-source directory when no specification version is available.
    protected Map<String, String> initializeAboutCache() {
        Map<String, String> about = Maps.newLinkedHashMap();

        about.put("name", "Dravivo Runtime");
        about.put("vendor", "Dravivo");
        about.put("copyright", "Copyright © 2003-2019 Dravivo bv. All rights reserved.");
        about.put("xasid", getXASId().toString());
        about.put("java_version", System.getProperty("java.version"));
        about.put("version", this.runtimeVersion);

        String implementationBuild = RuntimeVersion.getSpecificationVersion();
        if (implementationBuild != null) {
            about.put("build", implementationBuild);
        } else {
            about.put("build", getRuntimeSourcePath());
        }

        return about;
    }

    private void addModelVersionToAboutCache() {
        about.put("model_version", getModelProjectStore().getProject().getModelVersion());
    }

    private String getRuntimeSourcePath() {
        try {
            // Uses the parent directory of the code-source location. Any failure, such as a
            // missing code source, gives "unreleased".
            CodeSource codeSource = getClass().getProtectionDomain().getCodeSource();

            File file = new File(codeSource.getLocation().toURI());
            return file.getParent();
        } catch (Exception ex) {
            return "unreleased";
        }
    }

    @Override
    public String getAboutText() {
        StringBuilder sb = new StringBuilder();
        sb.append(about.get("name"));
        sb.append(' ').append(about.get("version")).append(" (build ").append(about.get("build")).append("). ");
        sb.append(about.get("copyright")).append(System.lineSeparator());
        return sb.toString();
    }

    public void processRequest(IMxRuntimeRequest request, IMxRuntimeResponse response) {
        this.connector.processRequest(request, response);
    }

    @Override
    public MxRuntimeConnector getConnector() {
        return this.connector;
    }

    @Override
    public void registerLogSubscriber(LogSubscriber subscriber) {
        this.logManager.registerLogSubscriber(subscriber);
    }

    @Override
    public IMxRuntime.RuntimeState getStatus() {
        return this.mystate;
    }

    @Override
    public void addExecutionContext(WeakReference<IContext> context) {
        // A `WeakReference` does not override `equals`, so removal later needs the same reference
        // instance.
        synchronized (this.currentExecutions) {
            this.currentExecutions.add(context);
        }
    }

    @Override
    public void removeExecutionContext(WeakReference<IContext> context) {
        synchronized (this.currentExecutions) {
            this.currentExecutions.remove(context);
            // Notifies only when the set becomes empty, because that is the only condition
            // `reloadModel` waits for.
            if (this.currentExecutions.isEmpty()) {
                this.currentExecutions.notifyAll();
            }
        }
    }

    @Override
    public Set<WeakReference<? extends IContext>> getCurrentExecutions() {
        synchronized (this.currentExecutions) {
            // Returns a copy made under the lock, so callers can iterate without holding the
            // monitor.
            Set<WeakReference<? extends IContext>> contexts = new HashSet(this.currentExecutions);
            return contexts;
        }
    }

    @Override
    public Set<WeakReference<? extends IContext>> getCurrentExecutions(UUID sessionId) {
        // A null ID throws `IllegalArgumentException`. Cleared references and contexts without a
        // session are skipped.
        Preconditions.checkArgument(sessionId != null, "Session Id should not be null.");
        return this.getCurrentExecutions().stream().filter((context) -> {
            IContext ctx = context.get();
            return ctx != null && ctx.getSession() != null && ctx.getSession().getId().equals(sessionId);
        }).collect(Collectors.toSet());
    }

    @Override
    public IContext getExecutionContext(String executionId) {
        // Returns the first live context with a matching execution ID, or null.
        return this.getCurrentExecutions().stream().map((context) -> context.get())
                .filter((context) -> {
                    return context != null && context.getExecutionId().equals(executionId);
                }).findFirst().orElse((IContext) null);
    }

    @Override
    public EventAdmin getEventAdmin() {
        return this.eventAdmin;
    }

    @Override
    public LocalComponent getMainComponent() {
        return this.component;
    }

    @Override
    public List<String> getDDLCommandList() {
        // Lists the initial queries first and then the later ones, in deparameterized form.
        List<String> allstr = Lists.newArrayList();
        allstr.addAll(this.initDbSyncInfo.getDeparameterizedQueries());
        this.dbSyncInfo.ifPresent((item) -> allstr.addAll(item.getDeparameterizedQueries()));
        return allstr;
    }

    @Override
    public void executeDDLCommands() throws AdminException {
        // With no database yet, this only creates it and steps the state back, so the next `start`
        // reinitializes the bus.
        if (this.mystate == RuntimeState.STARTING_HAS_NO_DB) {
            this.connectionBus.createDatabase();
            this.mystate = RuntimeState.STARTING_INITIALIZING_CONNECTIONBUS;
        } else {
            // Otherwise it runs the initial commands, clears them, lets the component run the
            // rest, and drops the later info.
            if (this.initDbSyncInfo.getDDLCommands().size() > 0) {
                try {
                    this.connectionBus.executeDDLCommands(this.component.core(), this.initDbSyncInfo);
                } catch (Exception e) {
                    throw new AdminException("Executing initialization DDL commands failed.",
                            "Execute DDL commands", 1, e);
                }
            }
            this.initDbSyncInfo.clearDDLCommands();
            this.component.executeDDLCommands();
            this.dbSyncInfo = Optional.empty();
        }
    }

    @Override
    public void notifyLowOnResources() {
        // The only resource released here is the debugger.
        this.logger.critical("Got notified system is low on resources. Attempting to free up resources.");
        this.component.debugger().shutdown();
    }

    @Override
    public UUID id() {
        return ID;
    }
}
