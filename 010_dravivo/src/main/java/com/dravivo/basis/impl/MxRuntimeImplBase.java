/*
 * Drives the runtime's lifecycle. initialize wires the request connector and the admin actions,
 * then moves the state to CREATED. start walks through phases recorded in the volatile state
 * field: model load, core, connection bus, schema upgrade, storage, license, modules, scheduled
 * actions. shutdown tears down whatever was started. Each start phase is guarded by an ordinal
 * comparison on that state, so after a start fails with an AdminException (for example a missing
 * database), start can be called again after executeDDLCommands and continues where it stopped.
 * Running executions are tracked as weak references in a shared set that reloadModel waits on
 * until it drains.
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
import com.dravivo.basis.action.system.LastActionExecutionUpdateAction;
import com.dravivo.basis.action.system.NodeManagementAction;
import com.dravivo.basis.action.system.SessionKeepAliveUpdateAction;
import com.dravivo.basis.actionmanagement.IActionRegistry;
import com.dravivo.basis.actionmanagement.UserScheduledAction;
import com.dravivo.basis.component.InternalCore;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.component.MxRuntime;
import com.dravivo.basis.component.internal.LocalComponentImpl;
import com.dravivo.basis.conf.CertificateProcessor;
import com.dravivo.basis.conf.ConfigurationImpl;
import com.dravivo.basis.conf.MxRuntimeConfiguration;
import com.dravivo.basis.conf.Tokens;
import com.dravivo.basis.connectionbus.ConnectionBus;
import com.dravivo.basis.connectionbus.SystemPropertyManager;
import com.dravivo.basis.connectionbus.TokenResolverCreator;
import com.dravivo.basis.connectionbus.modelsynchronization.DatabaseSynchronizationInformation;
import com.dravivo.basis.connectionbus.requests.ConnectionBusConfig;
import com.dravivo.basis.event.EventConstants;
import com.dravivo.basis.objectmanagement.Scheme;
import com.dravivo.basis.objectmanagement.SchemeFactory;
import com.dravivo.basis.objectmanagement.SchemeManagerImpl;
import com.dravivo.basis.session.Language;
import com.dravivo.basis.session.Languages;
import com.dravivo.basis.session.SessionManager;
import com.dravivo.basis.systemmodule.UserManager;
import com.dravivo.basis.util.DatabaseProfilerImpl;
import com.dravivo.configuration.ConfigurationRegistry;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.conf.RuntimeVersion;
import com.dravivo.core.internal.ICore;
import com.dravivo.external.connector.MxRuntimeConnector;
import com.dravivo.externalinterface.connector.IRequestHandler;
import com.dravivo.filedocumentprocessor.OldFileMigration;
import com.dravivo.filedocumentprocessor.UnreferencedFileCleanup;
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
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import org.json.JSONObject;

import io.micrometer.core.instrument.MeterRegistry;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.osgi.service.event.EventAdmin;

import scala.Function0;
import scala.Some;
import scala.compat.java8.functionConverterImpls.FromJavaSupplier;
import scala.concurrent.duration.Deadline;
import scala.concurrent.duration.FiniteDuration;
import scala.jdk.javaapi.CollectionConverters;
import scala.runtime.AbstractFunction0;
import scala.runtime.BoxedUnit;

/**
 * Subclasses supply checkAdmin1Password, initializeTaskQueue and sendEvent, and the protected
 * collaborators must be set before initialize and start are called.
 */
public abstract class MxRuntimeImplBase implements MxRuntime {
	/**
	 * Key of the system property holding the deployment ID last synchronized to the database;
	 * isModelUpgraded compares against it and doFire writes it after synchronizing.
	 */
	protected static final String RUNTIME_DEPLOYMENT_ID = "Dravivo.Runtime.DeploymentID";

	/**
	 * Together these let reloadModel wait at most 30000 ms in 5000 ms slices, which is up to six
	 * waits, each of which may end early when the last execution is removed.
	 */
	private static final int RELOAD_WAIT_MAX_TIME = 30000;
	private static final int RELOAD_WAIT_INTERVAL_TIME = 5000;

	/**
	 * Captured when the instance is constructed, not when start runs.
	 */
	private final Date startupDateTime = new Date(System.currentTimeMillis());
	protected ILogNode logger;
	protected IAppContainer appContainer;
	protected ILogManager logManager;
	protected EventAdmin eventAdmin;
	protected ProjectModelStore modelProjectStore;
	protected I18NProcessor i18nProcessor;
	protected com.dravivo.basis.conf.Configuration configuration;
	protected MxRuntimeConfiguration config;
	protected UserManager userManager;
	protected MeterRegistry micrometerRegistry;

	private MxRuntimeConnector connector;

	/**
	 * Holds weak references registered by addExecutionContext. The set itself is the monitor for
	 * all access and for the wait/notify between reloadModel and removeExecutionContext.
	 * WeakReference does not override equals, so removal matches only the same reference object
	 * that was added.
	 */
	private final Set<WeakReference<IContext>> currentExecutions = new HashSet<>();
	/**
	 * Volatile so that getStatus and the checks in reloadModel, startHsqldbGUI and shutdown, which
	 * do not take startLock, see the latest phase. start compares ordinals, so the enum's
	 * declaration order is part of the rules.
	 */
	private volatile RuntimeState mystate = RuntimeState.FEUT;
	private String runtimeVersion;

	private final ModelClassRegistry modelClassRegistry = new ModelClassRegistry();
	private final MicroflowActionRegistry microflowActionRegistry = new MicroflowActionRegistry();

	protected LocalComponentImpl component;

	protected ConnectionBus connectionBus;
	protected SystemPropertyManager systemPropertyManager;

	/**
	 * Searched in list order by selectStorageService.
	 */
	protected final List<StorageService> storageServices = Lists.newArrayList();

	/**
	 * Set from the first connection bus initialization and kept across start retries; only its DDL
	 * commands are cleared and refilled. dbSyncInfo holds later collected synchronization
	 * information and is empty when the bus returned none or after executeDDLCommands.
	 */
	private DatabaseSynchronizationInformation initDbSyncInfo;
	private Optional<DatabaseSynchronizationInformation> dbSyncInfo = Optional.empty();
	/**
	 * Serializes start calls so two callers never run the phases at the same time.
	 */
	private final Object startLock = new Object();

	protected ConfigurationRegistry configRegistry;

	protected InternalCore core;
	protected IActionRegistry actionRegistry;

	protected Languages languages;

	protected SchemeFactory schemeFactory;

	private Scheme scheme;

	protected JmxBeanRegistrar jmxBeanRegistrar;
	protected ProjectModelStoreLoader projectModelStoreLoader;
	private NodeManagement nodeManagement;
	private UnreferencedFileCleanup unreferencedFileCleanup;
	private OldFileMigration oldFileMigration;
	protected CertificateProcessor certificateProcessor;

	public void setCore(InternalCore core) {
		this.core = core;
	}

	public void setConfig(MxRuntimeConfiguration config) {
		this.config = config;
	}

	public ConfigurationRegistry getConfigurationRegistry() {
		return this.configRegistry;
	}

	@Override
	public IActionRegistry getActionRegistry() {
		return this.actionRegistry;
	}

	public void setLogger(ILogNode l) {
		this.logger = l;
	}

	/**
	 * logManager must already be set because it is dereferenced here. connectionBus must already
	 * be set because registerAdminActions binds a method reference to it, and binding to null
	 * throws at once. Ends in CREATED.
	 */
	public void initialize(IAppContainer container) {
		this.appContainer = container;
		this.runtimeVersion = RuntimeVersion.getImplementationVersion();

		this.logger = this.logManager.getLogNode("Core");
		// The about text is split on the platform line separator so each line becomes its own log
		// entry.
		for (String s : getAboutText().split(System.lineSeparator())) {
			this.logger.info(s);
		}

		this.connector = new MxRuntimeConnector(this.logManager, jmxBeanRegistrar);

		registerAdminActions();

		this.mystate = RuntimeState.CREATED;
	}

	@Override
	public void registerModelClasses(
			scala.collection.immutable.Map<String, Class<? extends ModelElement>> modelClasses) {
		this.modelClassRegistry.registerClasses(modelClasses);
	}

	/**
	 * Registers actions that need only this runtime; actions that need the component are
	 * registered later in initializeCore and initializeModules, once the component exists.
	 */
	private void registerAdminActions() {
		this.appContainer
				.registerAdminAction(new UpdateConfigurationAction(this, this.configRegistry, this.eventAdmin));
		// The supplier is bound to the connectionBus instance present now, not to whatever the
		// field holds later.
		this.appContainer.registerMonitoringAction(
				new GetCurrentDDLCommandAction(this, new FromJavaSupplier<>(connectionBus::getCurrentDDLCommand)));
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
		this.appContainer.registerAdminAction(new SetLicenseKeyAction(this));
		this.appContainer.registerMonitoringAction(new GetLicenseInfoAction(this));
		this.appContainer.registerAdminAction(new CleanOrphanFilesAction(this));
	}

	@Override
	public void registerMicroflowActionFactory(MicroflowActionFactory actionFactory,
			Set<Class<? extends ModelMicroflowAction>> modelMicroflowActionClasses) {
		// Converts the Java set into an immutable Scala set for the registry.
		microflowActionRegistry.registerMicroflowActionFactory(actionFactory,
				CollectionConverters.asScala(modelMicroflowActionClasses).toSet());
	}

	/**
	 * Allowed only in RUNNING (code 6). Holds the currentExecutions monitor for the whole reload,
	 * so addExecutionContext and removeExecutionContext block while the model is reloaded. wait
	 * releases the monitor, so executions can still finish during the waiting phase.
	 */
	@Override
	public void reloadModel() throws AdminException {
		if (!this.mystate.equals(IMxRuntime.RuntimeState.RUNNING)) {
			throw new AdminException("Dravivo Runtime cannot be restarted when not running!", 6);
		}

		this.logger.info("Updating application model...");
		synchronized (this.currentExecutions) {
			int waitLeft = RELOAD_WAIT_MAX_TIME;
			try {
				// Trace with one execution still active: waitLeft goes 30000, 25000 and so on down
				// to 5000, logging 30 down to 5 seconds. After the sixth wait it is 0, the loop
				// ends, and the check below throws. If removeExecutionContext empties the set,
				// notifyAll wakes the wait and the loop ends early.
				while (waitLeft > 0 && !this.currentExecutions.isEmpty()) {
					this.logger.warn(String.format("Cannot update the application model, because some actions are still"
							+ " running. Waiting for them to finish (%d sec more)...", waitLeft / 1000));
					this.currentExecutions.wait(RELOAD_WAIT_INTERVAL_TIME);
					waitLeft -= RELOAD_WAIT_INTERVAL_TIME;
				}
				if (!this.currentExecutions.isEmpty()) {
					throw new AdminException("Cannot reload the model, because running actions did not stop in time.");
				}
			} catch (InterruptedException e) {
				throw new AdminException("Cannot reload the model", e);
			}

			// The model store is reloaded first, then the translations and the microflow engine
			// that read it, and last the ModelReloaded event carrying the store.
			this.projectModelStoreLoader.load(this.modelProjectStore, this.modelClassRegistry, this.runtimeVersion);
			this.i18nProcessor.reload();
			this.component.microflowEngine().reload();

			Map<String, Object> properties = Maps.newHashMap();
			properties.put(EventConstants.ModelStore(), this.modelProjectStore);
			this.sendEvent(EventConstants.ModelReloadedTopic(), properties);
		}
		this.logger.info("Application model has been updated, application is now available.");
	}

	/**
	 * Each phase runs only while the state ordinal is below its marker and then advances the
	 * state, so a retry skips phases that already finished. AdminException passes through
	 * unchanged; any other exception is wrapped with its message.
	 */
	@Override
	public void start() throws AdminException {
		try {
			synchronized (startLock) {
				// Refuses a second start once RUNNING or any later state is reached, and also
				// refuses BROKEN, which fireZeMissiles sets on failure; both use code 6.
				if (this.mystate.ordinal() >= RuntimeState.RUNNING.ordinal()) {
					throw new AdminException("Dravivo Runtime has already been started!", 6);
				}
				if (RuntimeState.BROKEN.equals(this.mystate)) {
					throw new AdminException("Dravivo Runtime is in a broken state right now, starting already failed!",
							6);
				}

				if (this.mystate.ordinal() < RuntimeState.STARTING_HAS_MODELCONF.ordinal()) {
					this.projectModelStoreLoader.load(this.modelProjectStore, this.modelClassRegistry,
							this.runtimeVersion);
					// Certificates are processed against the configuration in the same phase as
					// the model load, so a retry of this phase repeats both.
					certificateProcessor.afterConfigurationUpdated(this.configuration);
					this.mystate = RuntimeState.STARTING_HAS_MODELCONF;
				}

				if (this.mystate.ordinal() < RuntimeState.STARTING_HAS_CORE.ordinal()) {
					this.initializeCore();
					this.mystate = RuntimeState.STARTING_HAS_CORE;
				}

				// A follower never upgrades the schema; when the model changed, it waits for the
				// leader to store the new deployment ID. Only a non-slave node with a changed
				// model may upgrade.
				boolean isSlave = config.isClusterSlave();
				if (this.mystate.ordinal() < RuntimeState.STARTING_HAS_CONNECTIONBUS.ordinal()) {
					this.initializeConnectionBus(isSlave);
					this.mystate = RuntimeState.STARTING_HAS_CONNECTIONBUS;
				}
				// True when the loaded project's deployment ID differs from the stored one, and
				// also when none is stored yet.
				boolean upgradedModel = isModelUpgraded(this.modelProjectStore.getProject());

				boolean modelUpgradeEligible = !isSlave && upgradedModel;
				if (isSlave && upgradedModel) {
					waitTillDbIsUpgraded(this.modelProjectStore.getProject());
				}

				// Runs on every start attempt, unlike the guarded phases, to rebuild the pending
				// DDL command lists from the current database.
				initializeConnectionBusAnyway();
				if (modelUpgradeEligible) {
					upgradeDatabaseSchema();
				}

				// Storage comes after the schema work. The component is initialized with the
				// matching service, and only then can entity IDs stored by earlier runs be read
				// back.
				this.logger.info("Waiting for configured storage service: " + config.storageService());
				StorageService storageService = findConfiguredStorageService(config.storageService());
				this.component.initialize(storageService);

				this.logger.info("Configured storage service started.");

				// storage service started so we can access the previous entity IDs!
				this.scheme.registerEntityIdentifiers(connectionBus.getEntityIdsByUUID());

				checkAdmin1Password();

				// Passes whether this node upgraded the schema, which decides object
				// synchronization, the deployment ID write, session removal and task queue
				// regeneration in doFire.
				this.fireZeMissiles(modelUpgradeEligible);

				logger.info("Dravivo Runtime successfully started, the application is now available.");
			}
		} catch (AdminException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new AdminException("An error occurred while initializing the Runtime: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Sums the initial and the collected command counts: 3 initial and 2 collected give 5, and
	 * with nothing collected the result is just 3. Requires initDbSyncInfo to be set.
	 */
	private long getNumberOfDdlCommands() {
		return this.initDbSyncInfo.getDDLCommands().size()
				+ this.dbSyncInfo.map(c -> c.getDDLCommands().size()).orElse(0);
	}

	/**
	 * The stored value is itself an Option. A missing property yields true through getOrElse. A
	 * stored empty value becomes null, which never equals the project's ID, so it also yields
	 * true. Only an equal stored ID yields false.
	 */
	private boolean isModelUpgraded(ModelProject modelProject) {
		return this.systemPropertyManager.get(RUNTIME_DEPLOYMENT_ID)
				.map(ScalaInterop.asFunction1(s -> !modelProject.getDeploymentID().equals(s.getOrElse(null))))
				.getOrElse(ScalaInterop.asFunction0(() -> true));
	}

	/**
	 * Polls every 500 ms until the leader has stored the current deployment ID. The deadline is
	 * checked before each sleep, so with a maximum wait of 0 ms it throws on the first pass.
	 * Interruption restores the thread's interrupt flag before failing.
	 */
	private void waitTillDbIsUpgraded(ModelProject modelProject) throws AdminException {
		try {
			this.logger.info("Dravivo Database upgrade needed. Waiting for cluster leader to upgrade the database...");

			Deadline deadline = FiniteDuration.apply(config.getMaxWaitTimeForClusterUpgrade(), TimeUnit.MILLISECONDS)
					.fromNow();

			do {
				if (!deadline.hasTimeLeft()) {
					throw new AdminException("Timeout while waiting for the cluster leader to upgrade the database");
				}
				Thread.sleep(500);
			} while (this.isModelUpgraded(modelProject));

			this.logger.info("Cluster leader upgraded the database.");
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			throw new AdminException("Startup interrupted");
		}
	}

	/**
	 * A null result from the connection bus counts as zero commands.
	 */
	private int collectNewDdlCommandsAmount() {
		return Optional.ofNullable(this.connectionBus.collectDatabaseSynchronizationInformation())
				.map(DatabaseSynchronizationInformation::getDDLCommands).map(List::size).orElse(0);
	}

	/**
	 * Does nothing when no commands are pending. Otherwise it executes them only when the initial
	 * information reports shouldCreateDatabase. In any other case it fails with code 3 and JSON
	 * data (database name, reason, command count), so the caller can run executeDDLCommands and
	 * then start again.
	 */
	private void upgradeDatabaseSchema() throws AdminException {
		long ddlCount = getNumberOfDdlCommands();

		if (ddlCount > 0) {
			if (this.initDbSyncInfo.shouldCreateDatabase()) {
				this.logger.info("Upgrading database schema...");
				// More commands can appear after the first pass, so the loop below re-collects and
				// re-executes until the bus reports none; it ends only when the bus returns zero.
				this.executeDDLCommands();

				// Keep executing as long as new DDL commands are collected
				while (collectNewDdlCommandsAmount() > 0) {
					this.component.executeDDLCommands();
				}
				this.logger.info("Upgraded database schema.");
			} else {
				JSONObject data = new JSONObject();
				data.put("dbname", this.initDbSyncInfo.getDatabaseName());
				// The reason from the collected information takes precedence; the initial
				// information's reason is used only when nothing was collected.
				data.put("synchronizationreason",
						this.dbSyncInfo.map(DatabaseSynchronizationInformation::getReason).orElse(
								this.initDbSyncInfo.getReason()));
				data.put("numberofcommands", ddlCount);
				String msg = "The database has to be updated. (" + ddlCount + " database change queries needed)";

				throw new AdminException(msg, 3, data);
			}
		}
	}

	/**
	 * Depends on initDbSyncInfo having been set by initializeConnectionBus in this or an earlier
	 * attempt. Clearing before adding keeps commands from a failed attempt from being counted
	 * twice.
	 */
	private void initializeConnectionBusAnyway() {

		// clear all DB commands from connection bus in order to create brand new
		// synchronization information
		this.initDbSyncInfo.clearDDLCommands();
		List<String> commands = this.connectionBus.getInitialDatabaseCommands();
		this.initDbSyncInfo.addDDLCommands(commands);
		// A null result from the bus becomes an empty Optional.
		this.dbSyncInfo = Optional.ofNullable(this.connectionBus.collectDatabaseSynchronizationInformation());
	}

	/**
	 * Builds the component from the collaborators set so far. The cast requires configuration to
	 * be a ConfigurationImpl; otherwise a ClassCastException aborts this phase before start
	 * advances the state.
	 */
	private void initializeCore() {
		this.logger.info("Initializing InternalCore and Modules...");
		this.component = new LocalComponentImpl(this, this.core, this.actionRegistry, this.modelProjectStore,
				this.connectionBus, this.microflowActionRegistry, this.config, this.userManager, this.languages,
				this.micrometerRegistry);
		((ConfigurationImpl) this.configuration).setMxRuntimeConfiguration(this.config);

		// The scheme needs the component and the scheme manager needs the scheme, so these steps
		// must stay in this order.
		this.scheme = this.schemeFactory.create(this.component);

		this.component.setSchemeManager(
				new SchemeManagerImpl(this.scheme, this.modelProjectStore, this.connectionBus, this.logManager));

		this.jmxBeanRegistrar.registerMXBeans(this.core, this.modelProjectStore, this.connectionBus);
		this.appContainer.registerMonitoringAction(new RuntimeStatisticsAction(this, this.component));
		this.appContainer.registerMonitoringAction(new GetCurrentExecutions(this));
		this.appContainer.registerAdminAction(new CreateAdminUserAction(this.component, this));
		this.appContainer.registerAdminAction(new UpdateAdminUserAction(this.component, this));
		this.appContainer.registerMonitoringAction(new GetLoggedInUserNamesAction(this.component, this));
		this.appContainer.registerMonitoringAction(new CacheStatisticsAction(this.component, this));

		Map<String, Object> map = Maps.newHashMap();
		map.put(EventConstants.ModelStore(), this.modelProjectStore);
		map.put(EventConstants.ConfigurationRegistry(), this.configRegistry);
		// Listeners of ModelLoaded receive both the model store and the configuration registry.
		this.sendEvent(EventConstants.ModelLoadedTopic(), map);

		this.logger.info("Initialized InternalCore and Modules.");
	}

	/**
	 * Moves the state up to STARTING_INITIALIZING_CONNECTIONBUS if it is earlier, then initializes
	 * the bus only while the state is below STARTING_HAS_NO_DB. On success the state becomes
	 * STARTING_HAS_CONNECTIONBUS.
	 */
	private void initializeConnectionBus(boolean isSlave) throws AdminException {
		this.logger.info("Initializing ConnectionBus...");
		if (this.mystate.ordinal() < RuntimeState.STARTING_INITIALIZING_CONNECTIONBUS.ordinal()) {
			this.mystate = RuntimeState.STARTING_INITIALIZING_CONNECTIONBUS;
		}

		if (this.mystate.ordinal() < RuntimeState.STARTING_HAS_NO_DB.ordinal()) {
			ModelRuntimeSettings modelRuntimeSettings = this.modelProjectStore.getProjectSettings().getModelSettings();
			RoundingMode decimalRoundingMode = modelRuntimeSettings.getDecimalRoundingMode();
			boolean optLocking = modelRuntimeSettings.getEnableDataStorageOptimisticLocking();
			// Callback handed to the bus. It reads the component field when invoked, not now, and
			// asks the license utility to check the runtime duration.
			Function0<BoxedUnit> di = new AbstractFunction0<BoxedUnit>() {
				@Override
				public BoxedUnit apply() {
					component.licenseUtil().checkRuntimeDuration();
					return BoxedUnit.UNIT;
				}
			};
			ConnectionBusConfig connectionBusConfig = new ConnectionBusConfig(decimalRoundingMode,
					config.databaseUniqueness(), optLocking);
			// Each resolver the bus creates resolves tokens in text against the main component,
			// casting the given context to Context.
			TokenResolverCreator tokenResolverCreator = (context, connection) -> (text -> Tokens
					.resolveTokens(getMainComponent(), (Context) context, text, connection).value());
			DatabaseSynchronizationInformation initSyncResult = this.connectionBus.initialize(this.core,
					connectionBusConfig, di, tokenResolverCreator, new DatabaseProfilerImpl());

			// Only the first result is kept, so a later retry does not replace it.
			if (this.initDbSyncInfo == null) {
				this.initDbSyncInfo = initSyncResult;
			}

			// A missing database stops only the leader. It logs at DEBUG in development and ERROR
			// otherwise, sets STARTING_HAS_NO_DB and fails with code 2 and the database name;
			// executeDDLCommands then creates the database.
			if (!isSlave && initSyncResult.shouldCreateDatabase()) {
				JSONObject data = new JSONObject();
				data.put("dbname", initSyncResult.getDatabaseName());
				String msg = "The database to be used does not exist.";

				this.logger.log(this.configuration.isInDevelopment() ? LogLevel.DEBUG : LogLevel.ERROR, msg);

				this.mystate = RuntimeState.STARTING_HAS_NO_DB;

				throw new AdminException(msg, 2, data);
			}

			this.mystate = RuntimeState.STARTING_HAS_CONNECTIONBUS;
		}
		this.logger.info("Initialized ConnectionBus.");

	}

	/**
	 * Tries once, waits 5 seconds if nothing matched, tries again, and fails if there is still no
	 * match. Interruption during the wait is reported as an AdminException.
	 */
	private StorageService findConfiguredStorageService(String storageServiceName) throws AdminException {
		StorageService storageService = selectStorageService(storageServiceName);

		if (storageService == null) {
			// wait for additional 5 seconds for the storage service to become available
			try {
				Thread.sleep(5 * 1000);
			} catch (InterruptedException interruptedException) {
				throw new AdminException("Exception occurred while waiting for storage service '" + storageServiceName
						+ "' to come online");
			}
			storageService = selectStorageService(storageServiceName);
		}

		if (storageService == null) {
			throw new AdminException("Storage service '" + storageServiceName + "' is not available.");
		}

		return storageService;
	}

	/**
	 * Returns the first service in list order whose implementation class's package name starts
	 * with the given name, so a name like a.b matches a class in package a.b.c; returns null when
	 * none matches.
	 */
	private StorageService selectStorageService(String storageServiceName) {
		for (StorageService storageService : this.storageServices) {
			if (storageService.getClass().getPackage().getName().startsWith(storageServiceName)) {
				return storageService;
			}
		}

		return null;
	}

	/**
	 * Any failure here, including AdminExceptions from doFire, moves the state to BROKEN, after
	 * which start refuses to run again.
	 */
	private void fireZeMissiles(boolean synchronize) throws AdminException {
		try {
			this.logger.info("Initializing license...");
			this.component.licenseUtil().initializeLicense();
			this.logger.info("Initialized license.");

			this.doFire(synchronize);
		} catch (Exception ex) {
			this.mystate = RuntimeState.BROKEN;
			throw new AdminException("Starting Dravivo Runtime failed.", ex);
		}
	}

	/**
	 * Node management is created before the file cleanup because the cleanup takes its instance
	 * ID. RUNNING is set only at the very end, after the queue manager starts, so reloadModel and
	 * the RUNNING-only parts of shutdown apply only to a fully started runtime.
	 */
	private void doFire(boolean synchronize) throws Exception {
		new ActionListenerFactory(this.component);

		this.nodeManagement = new NodeManagement(this.core);

		unreferencedFileCleanup = new UnreferencedFileCleanup(this.core, this.connectionBus,
				this.component.storageService(), this.nodeManagement.instanceId(),
				this.component.runtimeConfiguration().performDeleteFromStorage(), connectionBus::isTransactionAlive,
				logger);

		new ThumbnailMigrator(this.component).migrate();

		this.oldFileMigration = new OldFileMigration(core, this, this.systemPropertyManager,
				this.component.storageService(), this.logger, 100, 0);

		this.initializeModules(this.component);

		// Only when this node upgraded the schema: object instances are synchronized first, then
		// the current deployment ID is stored, so that isModelUpgraded reports false for later
		// starts and for waiting followers.
		if (synchronize) {
			new Synchronization(this.component).synchronizeObjectInstances();

			this.systemPropertyManager.set(RUNTIME_DEPLOYMENT_ID,
					Some.apply(this.modelProjectStore.getProject().getDeploymentID()));

			// remove all existing sessions after deployment
			try {
				// Existing sessions are deleted. If that throws, the sessions are kept with their
				// SessionId and CSRFToken cleared instead, and startup fails only if that also
				// fails.
				deleteSessions();
			} catch (Exception ex) {
				this.logger.error("An exception occurred while deleting sessions after deployment.", ex);
				// fall back to invalidating the sessions
				try {
					invalidateSessions();
				} catch (Exception e) {
					this.logger.error("An exception occurred while invalidating sessions after deployment.", e);
					throw new AdminException("An exception occurred while invalidating sessions after deployment.");
				}

			}
		}

		// re-retrieve all languages and user roles
		IContext context = this.component.createSystemContext();
		// Languages and user roles are read from the database with a system context, after any
		// synchronization above.
		initializeLanguages(this.languages, this.core, context);
		initializeSessionManagerCaches(this.component.sessionManager(), this.core, context);

		this.initializeTaskQueue(this.component, synchronize);

		this.sendEvent(EventConstants.RuntimeBeforeStartupActionTopic(), Maps.newHashMap());

		// An empty or null microflow name means no after-startup action. The microflow's result is
		// cast to Boolean; false fails startup with code 12, and any other exception is wrapped
		// with code 12 too.
		if (StringUtils.isNotEmpty(this.component.store().getSettings().getModelSettings().getAfterStartupMicroflow())) {
			try {
				this.logger.info("Running after-startup-action...");
				boolean success = (Boolean) this.component.core()
						.microflowCall(
								this.component.store().getSettings().getModelSettings().getAfterStartupMicroflow())
						.execute(context);
				if (!success) {
					this.logger.error("After-startup action failed.");
					throw new AdminException("After-startup-action failed.", 12);
				}
				this.logger.info("Successfully ran after-startup-action.");
			} catch (AdminException ae) {
				throw ae;
			} catch (Exception ae) {
				this.logger.error("An exception occurred while running the after-startup-action.", ae);
				throw new AdminException("An exception occurred while running the after-startup-action.", 12);
			}
		} else {
			this.logger.debug("No after-startup-action defined.");
		}

		// Scheduling follows the after-startup microflow, so periodic and scheduled work begins
		// only after it succeeded.
		this.scheduleActions(this.component);

		this.sendEvent(EventConstants.RuntimeBeforeRunningTopic(), Maps.newHashMap());

		this.component.queueManager().start();
		this.mystate = RuntimeState.RUNNING;
	}

	/**
	 * The exception handler runs every 2 minutes after an initial 2 minutes. The keep-alive and
	 * last-execution updates start after 1000 ms and 2000 ms and repeat at the configured
	 * keep-alive interval. Node management runs on every node after 1000 ms at the cluster manager
	 * interval.
	 */
	private void scheduleActions(LocalComponent component) {
		this.logger.debug("Scheduling all periodic actions.");
		component.actionManager().scheduleWithFixedDelay(new ExceptionHandler(component.actionManager(), this.core), 2L,
				2L, TimeUnit.MINUTES);

		// Keep session alive updates
		component.actionManager().scheduleWithFixedDelay(new SessionKeepAliveUpdateAction(component), 1000,
				configuration.getSessionKeepAliveUpdatesInterval(), TimeUnit.MILLISECONDS);
		component.actionManager().scheduleWithFixedDelay(
				new LastActionExecutionUpdateAction(this.core, this), 2000,
				configuration.getSessionKeepAliveUpdatesInterval(), TimeUnit.MILLISECONDS);

		// Clustering actions
		component.actionManager()
				.scheduleWithFixedDelay(
						new NodeManagementAction(this.nodeManagement, this.unreferencedFileCleanup,
								component.sessionManager(), component.createSystemContext()),
						1000, configuration.getClusterManagerActionInterval(), TimeUnit.MILLISECONDS);

		// Leader-only work: cluster leader management and old file migration at the cluster
		// manager interval, a one-shot file document size population after 5 seconds, and the
		// model's scheduled events.
		if (!this.config.isClusterSlave()) {
			// only the cluster leader runs these actions
			component.actionManager()
					.scheduleWithFixedDelay(
							new ClusterLeaderManagementAction(component, this.unreferencedFileCleanup), 1000,
							configuration.getClusterManagerActionInterval(), TimeUnit.MILLISECONDS);

			component.actionManager().schedule(new FileDocumentSizesPopulateAction(component), 5, TimeUnit.SECONDS);

			// Runs the migration through the action manager under a system context from the core,
			// using the oldFileMigration created in doFire.
			component.actionManager().scheduleWithFixedDelay(new CoreAction<Object>(core.createSystemContext()) {
				@Override
				public Object execute() {
					MxRuntimeImplBase.this.oldFileMigration.migrateOldFiles();
					return null;
				}
			}, 1000, configuration.getClusterManagerActionInterval(), TimeUnit.MILLISECONDS);

			component.actionManager().startScheduledEvents(component);
			this.logger.debug("Initialized scheduled actions.");
		}
		this.logger.debug("Scheduled all periodic actions.");
	}

	/**
	 * Removes every System.Session object in one delete call.
	 */
	private void deleteSessions() {
		this.logger.debug("Deleting sessions after deployment...");
		Context context = component.sessionManager().createSystemContext();
		List<IDravivoObject> sessionIds = this.core.retrieveXPathQuery(context, "//System.Session");
		this.core.delete(context, sessionIds);
		this.logger.debug("Completed deleting sessions.");
	}

	/**
	 * Keeps the session objects but clears their identifiers and CSRF tokens, then commits all of
	 * them in one call.
	 */
	private void invalidateSessions() {
		this.logger.debug("Invalidating sessions by removing session ids and csrf tokens...");
		Context context = component.sessionManager().createSystemContext();

		List<IDravivoObject> sessionIds = this.core.retrieveXPathQuery(context, "//System.Session");

		sessionIds.forEach((IDravivoObject session) -> {
			session.setValue(context, "CSRFToken", null);
			session.setValue(context, "SessionId", null);
		});

		this.core.commit(context, sessionIds);

		this.logger.debug("Invalidated sessions by removing session ids and csrf tokens.");
	}

	private void initializeSessionManagerCaches(final SessionManager sessionManager, final ICore core,
			final IContext context) throws Exception {
		// Loads every System.UserRole object into the session manager's cache.
		List<IDravivoObject> userRoleObjects = core.retrieveXPathQuery(context, "//System.UserRole");
		sessionManager.initializeUserRoles(userRoleObjects);
	}

	private void initializeLanguages(final Languages languges, final ICore core, final IContext context)
			throws Exception {
		// Wraps each System.Language object in a Language bound to the component and passes them
		// on as a Scala iterator.
		List<IDravivoObject> languageObjects = core.retrieveXPathQuery(context, "//System.Language");
		languges.initialize(CollectionConverters.asScala(
				languageObjects.stream().map(langObject -> new Language(this.component, langObject)).iterator()));
	}

	/**
	 * The health-check action is registered only after the microflow engine reloaded without
	 * error. Any failure is logged and rethrown as AdminException, which fireZeMissiles turns into
	 * BROKEN.
	 */
	private void initializeModules(final LocalComponent component) throws AdminException {
		final ILogNode moduleLogger = this.core.getLogger("Module");
		moduleLogger.debug("Initializing other modules....");

		try {
			component.microflowEngine().reload();
			this.appContainer.registerMonitoringAction(new CheckHealthAction(component, this));
		} catch (Exception ex) {
			moduleLogger.error("An error occurred while initializing modules", ex);
			throw new AdminException("An error occurred while initializing modules", ex);
		}

		moduleLogger.debug("Initializing other modules done.");
	}

	/**
	 * Called by start once storage is ready and before the license is initialized.
	 */
	protected abstract void checkAdmin1Password();

	/**
	 * regenerate is true only when this start upgraded the schema.
	 */
	protected abstract void initializeTaskQueue(LocalComponent component, boolean regenerate) throws AdminException;

	@Override
	public void addRequestHandler(final String path, IRequestHandler handler) {
		this.connector.addRequestHandler(path, handler);
	}

	@Override
	public void startHsqldbGUI() throws AdminException {
		// Requires the connection bus phase to be complete, judged by the state ordinal.
		if (this.mystate.ordinal() < RuntimeState.STARTING_HAS_CONNECTIONBUS.ordinal()) {
			throw new AdminException("The ConnectionBus is not fully initialized yet.");
		}
		this.connectionBus.startHsqldbGUI();
	}

	/**
	 * Returns at once when the state is already STOPPING or later. The full teardown runs only
	 * when the former state was at or before RUNNING; otherwise only the connector is shut down.
	 * The state always ends as STOPPED.
	 */
	@Override
	public void shutdown() {
		if (this.mystate.ordinal() >= RuntimeState.STOPPING.ordinal()) {
			// already shut down or shutting down
			return;
		}
		RuntimeState formerState = this.mystate;
		this.mystate = RuntimeState.STOPPING;

		if (formerState.ordinal() <= RuntimeState.RUNNING.ordinal()) {
			this.logger.info("Dravivo Runtime is shutting down now...");

			// These steps need a fully started runtime: the before-shutdown microflow, whose
			// failure is only logged, then the queue manager and the debugger.
			if (formerState.equals(RuntimeState.RUNNING)) {
				if (StringUtils
						.isNotEmpty(this.component.store().getSettings().getModelSettings().getBeforeShutdownMicroflow())) {
					try {
						this.logger.info("Running before-shutdown-action...");
						this.core.microflowCall(
								this.component.store().getSettings().getModelSettings().getBeforeShutdownMicroflow())
								.execute(this.component.createSystemContext());
						this.logger.info("Successfully ran before-shutdown-action.");
					} catch (Exception ex) {
						this.logger.error("Running before-shutdown-action failed.", ex);
					}
				} else {
					this.logger.debug("No before-shutdown-action defined.");
				}

				this.component.queueManager().shutdown(this.core.getXASId());
				this.component.debugger().disable();
			}

			// before destroying the connectionbus
			this.sendEvent(EventConstants.DataBrokerStopTopic(), Maps.newHashMap());

			// The component is null when start never reached initializeCore, and these guards then
			// skip the action manager teardown. Developer edition stops actions immediately; other
			// editions use the orderly shutdown.
			if (this.component != null && this.component.actionManager() != null) {
				if (this.component.licenseUtil().isDeveloperEdition()) {
					this.component.actionManager().shutDownNow();
				} else {
					this.component.actionManager().shutDown();
				}

				IContext context = this.component.createSystemContext();
				// nodeManagement is set only in doFire, so a component created by a start that
				// failed earlier has no running actions to mark here.
				if (this.nodeManagement != null) {
					UserScheduledAction.markRunningActionsStopped(this.core, context, this.nodeManagement.instanceId());
				}
			}

			// The node's own instance record is removed only after a full start; a failure is
			// logged and shutdown continues.
			if (formerState.equals(RuntimeState.RUNNING)) {
				try {
					this.nodeManagement.deleteXasInstance();
				} catch (Exception ex) {
					this.logger.error("Removing myself failed.", ex);
				}
			}

			// Skipped when start never created the component, even if the bus itself was
			// initialized.
			if (this.component != null && this.component.connectionBus() != null) {
				this.logger.debug("Shutting down ConnectionBus...");
				this.component.connectionBus().shutdown();
				this.logger.debug("ConnectionBus shut down.");
			}
		}

		// The connector is created in initialize, so it is null only when initialize never ran.
		if (this.connector != null) {
			this.logger.debug("Shutting down MxRuntimeConnector...");
			this.connector.shutdown();
		}
		this.mystate = RuntimeState.STOPPED;
		this.logger.info("Dravivo Runtime is now shut down.");
	}

	@Override
	public ILogNode getLogger(String loggerName) {
		return this.logManager.getLogNode(loggerName);
	}

	@Override
	public Date getStartupDateTime() {
		return this.startupDateTime;
	}

	@Override
	public com.dravivo.core.conf.Configuration getConfiguration() {
		return this.configuration;
	}

	@Override
	public ProjectModelStore getModelProjectStore() {
		return this.modelProjectStore;
	}

	@Override
	public I18NProcessor getI18NModule() {
		return i18nProcessor;
	}

	public void processRequest(final IMxRuntimeRequest request, final IMxRuntimeResponse response) {
		this.connector.processRequest(request, response);
	}

	@Override
	public MxRuntimeConnector getConnector() {
		return this.connector;
	}

	@Override
	public void registerLogSubscriber(LogSubscriber logSubscriber) {
		this.logManager.registerLogSubscriber(logSubscriber);
	}

	@Override
	public RuntimeState getStatus() {
		return this.mystate;
	}

	/**
	 * Callers must keep the same WeakReference object for removeExecutionContext, because set
	 * membership uses reference identity.
	 */
	@Override
	public void addExecutionContext(WeakReference<IContext> context) {
		synchronized (this.currentExecutions) {
			this.currentExecutions.add(context);
		}
	}

	/**
	 * Notifies only when the set becomes empty, which is the condition reloadModel waits for.
	 */
	@Override
	public void removeExecutionContext(WeakReference<IContext> context) {
		synchronized (this.currentExecutions) {
			this.currentExecutions.remove(context);
			if (this.currentExecutions.isEmpty()) {
				this.currentExecutions.notifyAll();
			}
		}
	}

	/**
	 * Returns a copy made under the lock, so callers can iterate without holding it; the copy may
	 * include references whose context was already collected.
	 */
	@Override
	public Set<WeakReference<? extends IContext>> getCurrentExecutions() {
		synchronized (this.currentExecutions) {
			return new HashSet<>(this.currentExecutions);
		}
	}

	/**
	 * A null session ID fails with IllegalArgumentException. Collected references and contexts
	 * without a session are skipped.
	 */
	@Override
	public Set<WeakReference<? extends IContext>> getCurrentExecutions(UUID sessionId) {
		Preconditions.checkArgument(sessionId != null, "Session Id should not be null.");

		return getCurrentExecutions().stream().filter(x -> {
			IContext context = x.get();
			return context != null && context.getSession() != null && context.getSession().getId().equals(sessionId);
		}).collect(Collectors.toSet());
	}

	/**
	 * Returns the first live context with the given execution ID, or null; the set has no defined
	 * order.
	 */
	@Override
	public IContext getExecutionContext(String executionId) {
		return getCurrentExecutions().stream().map(Reference::get)
				.filter(context -> context != null && context.getExecutionId().equals(executionId)).findFirst()
				.orElse(null);
	}

	@Override
	public LocalComponent getMainComponent() {
		return this.component;
	}

	/**
	 * Initial queries come first, followed by the collected ones if any.
	 */
	@Override
	public List<String> getDDLCommandList() {
		List<String> deparameterizedQueries = Lists.newArrayList();
		deparameterizedQueries.addAll(this.initDbSyncInfo.getDeparameterizedQueries());
		dbSyncInfo.ifPresent(c -> deparameterizedQueries.addAll(c.getDeparameterizedQueries()));

		return deparameterizedQueries;
	}

	/**
	 * In STARTING_HAS_NO_DB it only creates the database and moves the state back to
	 * STARTING_INITIALIZING_CONNECTIONBUS, so the next start reruns the bus initialization.
	 * Otherwise it runs the initial commands (failure gives code 1), clears them, lets the
	 * component apply the rest and drops the collected information. getNumberOfDdlCommands then
	 * counts 0 until the lists are refilled.
	 */
	@Override
	public void executeDDLCommands() throws AdminException {
		this.logger.info("Executing DDL commands...");

		if (this.mystate == RuntimeState.STARTING_HAS_NO_DB) {
			this.connectionBus.createDatabase();
			this.mystate = RuntimeState.STARTING_INITIALIZING_CONNECTIONBUS;
		} else {
			// On initialization
			if (this.initDbSyncInfo.getDDLCommands().size() > 0) {
				try {
					this.connectionBus.executeDDLCommands(this.core, this.initDbSyncInfo);
				} catch (Exception ex) {
					throw new AdminException("Executing initialization DDL commands failed.", "Execute DDL commands",
							1, ex);
				}
			}
			this.initDbSyncInfo.clearDDLCommands();

			this.component.executeDDLCommands();
			this.dbSyncInfo = Optional.empty();
		}

		this.logger.info("Executed DDL commands.");
	}

	/**
	 * Frees resources only by turning off the debugger.
	 */
	@Override
	public void notifyLowOnResources() {
		this.logger.critical("Got notified system is low on resources. Attempting to free up resources.");
		this.component.debugger().disable();
	}

	/**
	 * Available once doFire has created node management.
	 */
	@Override
	public IDravivoIdentifier getInstanceId() {
		return nodeManagement.instanceId();
	}

	/**
	 * Delivers ModelLoaded, ModelReloaded and the startup and shutdown topics to listeners;
	 * subclasses choose the delivery.
	 */
	protected abstract void sendEvent(String topic, Map<String, Object> properties);
}
