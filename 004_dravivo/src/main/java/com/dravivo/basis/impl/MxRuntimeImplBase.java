/*
 * Brings a runtime up through an ordered, resumable startup and exposes admin operations over the
 * shared startup state. initialize() logs the about text, registers admin and monitoring actions
 * on the container and sets the state to CREATED. start() then moves the volatile state through
 * stages: model loaded, core, connection bus initialized, connection bus running. Each stage is
 * guarded by an ordinal comparison, so a start() retried after a recoverable failure skips stages
 * that already finished. Only the cluster leader changes the database schema; other nodes poll a
 * stored deployment id until the leader writes it. After that come license checks, modules,
 * languages, caches, scheduled events and the queue manager, and then the state becomes RUNNING.
 */
package com.dravivo.basis.impl;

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
import com.dravivo.basis.objectmanagement.SchemeFactory;
import com.dravivo.basis.session.Language;
import com.dravivo.basis.session.Languages;
import com.dravivo.basis.session.SessionManager;
import com.dravivo.basis.util.DatabaseProfilerImpl;
import com.dravivo.basis.util.license.LicenseExpiredException;
import com.dravivo.basis.util.license.LicenseExpiry;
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
import com.dravivo.m2ee.api.IMxRuntime.RuntimeState;
import com.dravivo.m2ee.api.InfoAdminException;
import com.dravivo.model.projects.ModelProject;
import com.dravivo.model.settings.ModelRuntimeSettings;
import com.dravivo.modelstorage.ModelClassRegistry;
import com.dravivo.modelstorage.synchronization.Synchronization;
import com.dravivo.modelstorage.time.TimeZoneSettings;
import com.dravivo.modules.queue.ScheduledEvents;
import com.dravivo.storage.StorageService;
import com.dravivo.systemwideinterfaces.core.IContext;
import org.json.JSONObject;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import scala.Option;
import scala.concurrent.duration.Deadline;
import scala.jdk.javaapi.CollectionConverters;
import scala.jdk.javaapi.FunctionConverters;
import scala.runtime.AbstractFunction0;
import scala.runtime.BoxedUnit;

/**
 * Base class for Dravivo runtime implementations. Performs common initialization and startup logic.
 */
public abstract class MxRuntimeImplBase implements MxRuntime {

	/**
	 * Logged as a warning just before the app container is shut down, when the license check
	 * reports a definite expiry.
	 */
	public static final String LICENSE_EXPIRY_SHUTDOWN_MESSAGE = "Dravivo Runtime is being shutdown because the license is expired!";

	/**
	 * System property key holding the deployment id of the model last synchronized with the
	 * database; isModelUpgraded compares against it and doFire writes it after synchronizing.
	 */
	protected static final String RUNTIME_DEPLOYMENT_ID = "Dravivo.Runtime.DeploymentID";

	private final CertificateProcessor certificateProcessor;
	private final ConfigurationRegistry configRegistry;
	private final ConnectionBus connectionBus;
	private final Languages languages;
	private final ModelClassRegistry modelClassRegistry;
	private final SchemeFactory schemeFactory;
	private final SystemPropertyManager systemPropertyManager;
	private final TimeZoneSettings timeZoneSettings;

	protected AppContainer appContainer;
	protected LocalComponentImpl component;
	protected String runtimeVersion;
	protected ILogNode logger;

	/**
	 * Startup progress; every guard compares ordinals, so the enum's declaration order defines the
	 * stage order. It is volatile because startHsqldbGUI and executeDDLCommands read it without
	 * holding startLock.
	 */
	protected volatile RuntimeState mystate = RuntimeState.FEUT;

	/**
	 * Sync information from the first connection bus initialization; later initializations never
	 * replace it, so its shouldCreateDatabase flag still reflects the first run after the database
	 * is created.
	 */
	protected DatabaseSynchronizationInformation initDbSyncInfo;

	/**
	 * Extra sync information gathered by collectDdlCommands; executeDDLCommands resets it to empty
	 * once the commands have run.
	 */
	protected Option<DatabaseSynchronizationInformation> dbSyncInfo = Option.empty();
	/**
	 * Serializes start() so two concurrent calls cannot run the same stage twice.
	 */
	private final Object startLock = new Object();
	protected NodeManagement nodeManagement;

	protected OldFileMigration oldFileMigration;
	protected UnreferencedFileCleanup unreferencedFileCleanup;
	protected InternalCore core;
	protected LicenseUtil licenseUtil;
	protected MxRuntimeConfiguration config;
	/**
	 * Candidates for findConfiguredStorageService, matched by package name prefix; start() fails
	 * if none matches.
	 */
	protected final List<StorageService> storageServices = new ArrayList<StorageService>();

	public MxRuntimeImplBase(
		final ConnectionBus connectionBus,
		final SystemPropertyManager systemPropertyManager,
		final ConfigurationRegistry configRegistry,
		final MxRuntimeConfiguration config,
		final Languages languages,
		final SchemeFactory schemeFactory,
		final CertificateProcessor certificateProcessor,
		final ModelClassRegistry modelClassRegistry,
		final TimeZoneSettings timeZoneSettings) {
		this.certificateProcessor = certificateProcessor;
		this.config = config;
		this.configRegistry = configRegistry;
		this.connectionBus = connectionBus;
		this.languages = languages;
		this.modelClassRegistry = modelClassRegistry;
		this.schemeFactory = schemeFactory;
		this.systemPropertyManager = systemPropertyManager;
		this.timeZoneSettings = timeZoneSettings;
	}

	/**
	 * Called at most once per successful pass through the STARTING_HAS_CORE stage of start().
	 */
	protected abstract void initializeCore();

	public abstract ProjectModelStoreLoader projectModelStoreLoader();

	/**
	 * Called in start() after the storage service is initialized and before the license is
	 * checked.
	 */
	protected abstract void checkAdmin1Password();

	protected abstract void sendEvent(String eventTopic, Map<String, Object> data);

	protected abstract ScheduledEvents scheduledEvents();

	public void setCore(final InternalCore core) {
		this.core = core;
	}

	public void setLicenseUtil(final LicenseUtil licenseUtil) {
		this.licenseUtil = licenseUtil;
	}

	/**
	 * initialize() replaces whatever logger is set here with the "Core" log node.
	 */
	public void setLogger(final ILogNode logger) {
		this.logger = logger;
	}

	/**
	 * The cast means any other IAppContainer implementation fails with a ClassCastException.
	 * Actions are registered before the state becomes CREATED, so they exist before start() can
	 * run.
	 */
	public void initialize(final IAppContainer appContainer) {
		this.appContainer = (AppContainer) appContainer;
		this.runtimeVersion = Core.getRuntimeVersion();
		this.logger = this.getLogManager().getLogNode("Core");

		String aboutText = getAboutText();
		for (final String line : aboutText.split(System.lineSeparator())) {
			this.logger.info(line);
		}
		registerAdminActions();
		this.mystate = RuntimeState.CREATED;
	}

	/**
	 * Several actions receive suppliers instead of values because component, licenseUtil and core
	 * may be assigned after registration; each lambda reads the field when the action runs. The
	 * DDL command getter is wrapped as a Scala function for the monitoring action.
	 */
	private void registerAdminActions() {
		this.appContainer.registerAdminAction(
			new UpdateConfigurationAction(this, this.configRegistry)
		);
		this.appContainer.registerMonitoringAction(new GetCurrentDDLCommandAction(FunctionConverters.asScalaFromSupplier(connectionBus::getCurrentDDLCommand)));
		this.appContainer.registerAdminAction(new GetDDLCommandsAction(this));
		this.appContainer.registerAdminAction(new ExecuteDDLCommandsAction(this));
		this.appContainer.registerAdminAction(new StartHsqldbGUIAction(this));

		this.appContainer.registerAdminAction(new InterruptRequestAction(this));

		this.appContainer.registerMonitoringAction(new AboutAction(this));
		this.appContainer.registerMonitoringAction(new RuntimeStatusAction(this));

		this.appContainer.registerAdminAction(new DisableDebuggerAction(() -> this.component.debugger()));
		this.appContainer.registerAdminAction(new EnableDebuggerAction(() -> this.component.debugger()));
		this.appContainer.registerAdminAction(new GetDebuggerStatusAction(() -> this.component.debugger()));

		this.appContainer.registerAdminAction(new ReloadModelAction(this));

		this.appContainer.registerAdminAction(new SetLicenseKeyAction(this, () -> this.licenseUtil));
		this.appContainer.registerMonitoringAction(new GetLicenseInfoAction(() -> this.licenseUtil));
		this.appContainer.registerAdminAction(new CleanOrphanFilesAction(this, () -> this.core));
		this.appContainer.registerAdminAction(new UpdateStylingAction(this));
	}

	@Override
	public void start() throws AdminException {
		try {

			synchronized (startLock) {

				// BROKEN and every later state refuse a new start; fireZeMissiles sets BROKEN on
				// failure, so only failures before that phase can be retried.
				if (this.mystate.ordinal() >= RuntimeState.BROKEN.ordinal()) {
					throw new InfoAdminException(AdminHandlerErrorCode.start().InvalidState());
				}

				// Example of resuming: if initializeConnectionBus threw NoExistingDb and
				// executeDDLCommands then created the database, the next start() skips model
				// loading and core initialization and repeats only the connection bus work.
				if (this.mystate.ordinal() < RuntimeState.STARTING_HAS_MODELCONF.ordinal()) {
					// Load settings, runtime and model
					ProjectModelStoreLoader modelStoreLoader = projectModelStoreLoader();
					modelStoreLoader.load(getModelProjectStore(), modelClassRegistry, runtimeVersion);

					certificateProcessor.afterConfigurationUpdated(getConfiguration());

					this.mystate = RuntimeState.STARTING_HAS_MODELCONF;
				}

				if (this.mystate.ordinal() < RuntimeState.STARTING_HAS_CORE.ordinal()) {
					initializeCore();
					this.mystate = RuntimeState.STARTING_HAS_CORE;
				}

				// Read once and used for the missing-database check, the choice between upgrading
				// and waiting, and the synchronize flag below.
				final boolean clusterLeader = this.config.isClusterLeader();

				if (this.mystate.ordinal() < RuntimeState.STARTING_HAS_CONNECTIONBUS.ordinal()) {
					initializeConnectionBus(clusterLeader);
					this.mystate = RuntimeState.STARTING_HAS_CONNECTIONBUS;
				}

				// Computed on every start, even when later stages are skipped, because it also
				// decides the synchronize flag passed to fireZeMissiles.
				final boolean upgradeModel = isModelUpgraded(getModelProjectStore().getProject());

				if (this.mystate.ordinal() < RuntimeState.STARTING_CONNECTIONBUS_RUNNING.ordinal()) {
					startConnectionBus(upgradeModel, clusterLeader);
					this.mystate = RuntimeState.STARTING_CONNECTIONBUS_RUNNING;
				}

				this.logger.info("Waiting for configured storage service: " + this.config.storageService());
				// May block for one five-second retry if no matching service has been added yet.
				final StorageService configuredStorageService = findConfiguredStorageService(this.config.storageService());
				component.initialize(configuredStorageService);
				this.logger.info("Configured storage service started.");

				// Runs only after the bus is running, since the entity ids come from the
				// synchronized database.
				this.schemeFactory.scheme().registerEntityIdentifiers(this.connectionBus.getEntityIdsByUUID());

				checkAdmin1Password();
				// Object synchronization and deployment id storage happen only on the leader and
				// only when the model changed.
				this.fireZeMissiles(clusterLeader && upgradeModel);
				this.logger.info("Dravivo Runtime successfully started, the application is now available.");
			}

		} catch (final AdminException e) {
			// AdminExceptions, including InfoAdminException with its error code and JSON data,
			// pass through unchanged; any other failure is wrapped with its message.
			throw e;
		}
		catch (final Exception e) {
			throw new AdminException(
				"An error occurred while initializing the Runtime: " + e.getMessage(),
				e
			);
		}
	}

	/**
	 * Three cases: model unchanged skips synchronization; changed on the leader collects and runs
	 * DDL; changed on another node waits for the leader, then skips, because the leader owns the
	 * schema. Post-initialization runs in every case.
	 */
	private void startConnectionBus(final boolean upgradeModel, final boolean clusterLeader) throws AdminException {
		if (upgradeModel) {
			if (clusterLeader) {
				doSynchronization();
			} else {
				waitAndSkipSynchronization();
			}
		} else {
			this.connectionBus.skipSynchronization();
		}
		component.postInitializeConnectionBus();
	}

	/**
	 * Collecting must come first because upgradeDatabaseSchema counts the commands in
	 * initDbSyncInfo and dbSyncInfo.
	 */
	private void doSynchronization() throws AdminException {
		collectDdlCommands();
		upgradeDatabaseSchema();
	}

	private void waitAndSkipSynchronization() throws AdminException {
		waitTillDbIsUpgraded(getModelProjectStore().getProject());
		this.connectionBus.skipSynchronization();
	}

	/**
	 * Example: three initial commands plus a dbSyncInfo holding two gives 5; with dbSyncInfo empty
	 * it gives 3. Requires initDbSyncInfo to be set by initializeConnectionBus.
	 */
	private long getNumberOfDdlCommands() {
		return this.initDbSyncInfo.ddlCommands().size() + this.dbSyncInfo.map(syncInfo ->
			syncInfo.ddlCommands().size()
		).getOrElse(() -> 0);
	}

	/**
	 * Returns true when no deployment id is stored, or when one is stored but differs from the
	 * project's. An inner empty value becomes null, which never equals the project id. Example:
	 * stored "a", project "b" gives true.
	 */
	private boolean isModelUpgraded(final ModelProject project) {
		return this.systemPropertyManager.get(RUNTIME_DEPLOYMENT_ID).map(deploymentId ->
			!project.deploymentID().equals(deploymentId.getOrElse(() -> null))
		).getOrElse(() -> true);
	}

	/**
	 * Polls every 500 ms until the stored deployment id matches the project. The deadline is
	 * checked before each sleep, so the wait can overrun the configured maximum by at most one
	 * interval plus one check.
	 */
	private void waitTillDbIsUpgraded(final ModelProject project) throws AdminException {
		try {
			this.logger.info("Dravivo Database upgrade needed. Waiting for cluster leader to upgrade the database...");
			Deadline deadline = this.config.getMaxWaitTimeForClusterUpgrade().fromNow();
			do {
				if (!deadline.hasTimeLeft()) {
					throw new AdminException("Timeout while waiting for the cluster leader to upgrade the database");
				}
				Thread.sleep(500); //ms
			} while(this.isModelUpgraded(project));
			this.logger.info("Cluster leader upgraded the database.");
		} catch (final InterruptedException e) {
			// Restores the interrupt flag before converting the interruption into an
			// AdminException.
			Thread.currentThread().interrupt();
			throw new AdminException("Startup interrupted");
		}
	}

	/**
	 * A null result from the bus counts as zero new commands, which ends the loop in
	 * upgradeDatabaseSchema.
	 */
	private int collectNewDdlCommandsAmount() {
		return Optional.ofNullable(
			this.connectionBus.collectDatabaseSynchronizationInformation()
		).map(
			information -> information.ddlCommands().size()
		).orElse(0);
	}

	/**
	 * Pending commands against a database that already existed stop startup with
	 * InvalidDbStructure. The error carries the database name, the reason (taken from dbSyncInfo
	 * when present, else from the initial information) and the command count. Only a database that
	 * had to be created is upgraded automatically here.
	 */
	private void upgradeDatabaseSchema() throws AdminException {
		final long numberOfDdlCommands = this.getNumberOfDdlCommands();
		if(numberOfDdlCommands > 0) {
			if (!this.initDbSyncInfo.shouldCreateDatabase()) {
				final JSONObject object = new JSONObject();
				object.put("dbname", (Object) this.initDbSyncInfo.databaseName().getOrElse(() -> null));
				object.put("synchronizationreason", dbSyncInfo.map(
					v -> v.reason()
				).getOrElse(() ->
					this.initDbSyncInfo.reason()
				).value());
				object.put("numberofcommands", numberOfDdlCommands);

				throw new InfoAdminException(AdminHandlerErrorCode.start().InvalidDbStructure(), object);
			}

			this.logger.info("Upgrading database schema...");
			// Execute the first pass
			executeDDLCommands();

			// Execute subsequent passes until no new DDL commands are collected
			while (this.collectNewDdlCommandsAmount() > 0) {
				// Each pass can reveal further commands, so passes repeat until a fresh collection
				// returns none. Later passes call the component directly because the initial
				// commands were already cleared by the first pass.
				this.component.executeDDLCommands();
			}
			this.logger.info("Upgraded database schema.");
		}
	}

	private void collectDdlCommands() {
		// Cleared first so a repeated start does not add the initial commands twice.
		this.initDbSyncInfo.clearDDLCommands();
		this.connectionBus.getInitialDatabaseCommands().forEach(this.initDbSyncInfo::addDDLCommand);
		this.dbSyncInfo = Option.apply(this.connectionBus.collectDatabaseSynchronizationInformation());
	}

	/**
	 * Can stop startup in STARTING_HAS_NO_DB; executeDDLCommands then creates the database and
	 * resets the state so that the next start() repeats this method.
	 */
	private void initializeConnectionBus(final boolean clusterLeader) throws AdminException  {
		this.logger.info("Initializing ConnectionBus...");
		if (this.mystate.ordinal() < RuntimeState.STARTING_INITIALIZING_CONNECTIONBUS.ordinal()) {
			this.mystate = RuntimeState.STARTING_INITIALIZING_CONNECTIONBUS;
		}
		if (this.mystate.ordinal() < RuntimeState.STARTING_HAS_NO_DB.ordinal()) {
			//Initialize the connection bus
			final ModelRuntimeSettings settings = this.getModelProjectStore().getProjectSettings().modelSettings();
			final RoundingMode mode = settings.decimalRoundingMode();
			final boolean enableDataStorageOptimisticLocking = settings.enableDataStorageOptimisticLocking();
			// The bus calls this check later; it reads licenseUtil at call time, so the license
			// utility only needs to be set before the check runs.
			final AbstractFunction0<BoxedUnit> licenseCheck = new AbstractFunction0<BoxedUnit>() {
				@Override
				public BoxedUnit apply() {
					MxRuntimeImplBase.this.licenseUtil.checkRuntimeDuration();
					return BoxedUnit.UNIT;
				}
			};
			final ConnectionBusConfig config = new ConnectionBusConfig(
				mode,
				enableDataStorageOptimisticLocking,
				this.config.performDeleteFromStorage().deleteAllFiles()
			);
			final DatabaseSynchronizationInformation information = connectionBus.initialize(this.core, config, licenseCheck,
				new TokenResolverCreator() {
					public TokenValueResolver createTokenValueResolver(IContext ctx, Date dt) {
						return (token) -> Tokens.resolveTokens(component, token, new Tokens.ResolutionContext((Context) ctx, dt));
					}
					public TokenTypeResolver createTokenTypeResolver() {
						return (token) -> Tokens.resolveTokensType(component, token);
					}
				}, new DatabaseProfilerImpl());

			// Kept from the first successful call only, so a repeated initialization does not
			// overwrite the original create-database flag.
			if (this.initDbSyncInfo == null) {
				this.initDbSyncInfo = information;
			}

			// Only the leader stops for a missing database; any other node continues to
			// STARTING_HAS_CONNECTIONBUS.
			if (clusterLeader && information.shouldCreateDatabase()) {
				final JSONObject object = new JSONObject();
				object.put("dbname", (Object) information.databaseName().getOrElse(() -> null));

				// Logged at debug in development and at error otherwise, because the thrown
				// InfoAdminException already reports the condition.
				this.logger.log(this.getConfiguration().isInDevelopment() ? LogLevel.DEBUG : LogLevel.ERROR,
						"The database to be used does not exist.");

				// Set before throwing so that executeDDLCommands sees STARTING_HAS_NO_DB and
				// creates the database.
				this.mystate = RuntimeState.STARTING_HAS_NO_DB;
				throw new InfoAdminException(AdminHandlerErrorCode.start().NoExistingDb(), object);
			}

			this.mystate = RuntimeState.STARTING_HAS_CONNECTIONBUS;
		}
		this.logger.info("Initialized ConnectionBus.");
	}

	/**
	 * Tries once, waits five seconds, then tries once more before failing with "not available".
	 */
	private StorageService findConfiguredStorageService(final String configuredStorageService) throws AdminException {
		StorageService storageService = selectStorageService(configuredStorageService);
		if (storageService == null) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				throw new AdminException("Exception occurred while waiting for storage service '"
						+ configuredStorageService + "' to come online");
			}
			storageService = selectStorageService(configuredStorageService);
		}
		if (storageService == null) {
			throw new AdminException("Storage service '" + configuredStorageService + "' is not available.");
		}
		return storageService;
	}

	private StorageService selectStorageService(final String configuredStorageService) {
		for (StorageService storageService : this.storageServices) {
			// Prefix match on the package name, and the first match in list order wins. Example: a
			// configured value "a.b" matches packages "a.b.c" and also "a.bc".
			if (storageService.getClass().getPackage().getName().startsWith(configuredStorageService)) {
				return storageService;
			}
		}
		return null;
	}

	/**
	 * @see MxRuntimeImplBase#start()
	 * @throws AdminException
	 */
	private void fireZeMissiles(final boolean synchronize) throws AdminException {
		// Any exception here, including license expiry and every failure in doFire, sets BROKEN,
		// so start() cannot be retried afterwards.
		try {
			// Initialize license
			this.logger.info("Initializing license...");
			this.licenseUtil.initializeLicense();

			// Check expiry date
			final LicenseExpiry licenseExpiry = this.licenseUtil.checkLicenseExpiry();
			if (licenseExpiry.isDefinitelyExpired()) {
				this.logger.warn(LICENSE_EXPIRY_SHUTDOWN_MESSAGE);
				// The container is shut down before the exception is thrown, so the runtime does
				// not keep serving with an expired license.
				this.shutDownAppContainer();
				throw new LicenseExpiredException(licenseExpiry);
			}
			this.logger.info("Initialized license.");

			this.doFire(synchronize);
		}
		catch (final Exception e) {
			this.mystate = RuntimeState.BROKEN;
			throw new AdminException(
				"Starting Dravivo Runtime failed.",
				e
			);
		}
	}

	/**
	 * @param synchronize
	 * @throws Exception
	 * @see MxRuntimeImplBase#fireZeMissiles(boolean)
	 */
	private void doFire(final boolean synchronize) throws Exception {

		// The order below matters: nodeManagement must exist before the cleanup task reads its
		// instance id, and migrations and module initialization must finish before any system
		// context queries run.
		ActionListenerFactory.apply(this.component);

		this.nodeManagement = new NodeManagement(this.core);
		this.unreferencedFileCleanup = new UnreferencedFileCleanup(this.core, this.systemPropertyManager, this.connectionBus, component.storageService(), nodeManagement.instanceId(),
			this.component.runtimeConfiguration().performDeleteFromStorage(), this.connectionBus::isTransactionAlive, logger);
		new ThumbnailMigrator(this.component).migrate();
		new MxAdminMigrator(this.core, this.systemPropertyManager).migrate();
		// Keeps a reference to this runtime along with core and storage service for later file
		// migration.
		this.oldFileMigration = new OldFileMigration(this.core, this, this.systemPropertyManager, component.storageService(), logger, 100);

		// Initialize modules
		initializeModules();

		// Context without user or session
		final IContext context = this.component.createSystemContext();

		// Followers in waitTillDbIsUpgraded keep polling until this block writes the deployment
		// id, which happens only after object synchronization succeeds.
		if (synchronize) {
			// Synchronize the volatile model parts with the data storage at startup
			(new Synchronization(this.component, this.timeZoneSettings)).synchronizeObjectInstances();

			// Store the deployment id
			this.systemPropertyManager.set(
				RUNTIME_DEPLOYMENT_ID,
				scala.Some.apply(this.getModelProjectStore().getProject().deploymentID())
			);

			// Session rows are removed only when the model was synchronized on this node.
			deleteSessionRowsInDatabase(context);
		}

		// Initialize languages
		initializeLanguages(context);

		// Cache the user roles in the session manager
		initializeSessionManagerCaches(this.component.sessionManager(), context);

		// Initialize scheduled task queue
		this.component.sessionManager().setScheduledEventTimeZone(this.scheduledEvents().serverTimeZone().getID());

		initializeTaskQueue(synchronize);

		sendEvent(EventConstants.RuntimeBeforeStartupActionTopic(), com.google.common.collect.Maps.newHashMap());

		// The after-startup microflow must return true. False, or any non-admin exception, becomes
		// StartupActionFailed, and fireZeMissiles then marks the runtime BROKEN.
		if (this.component.store().settings().modelSettings().afterStartupMicroflow().isDefined()) {
			try {
				this.logger.info("Running after-startup-action...");
				final boolean success = (boolean) this.component.core().microflowCall(
						this.component.store().settings().modelSettings().afterStartupMicroflow().get()).execute(context);
				if (!success) {
					this.logger.error("After-startup action failed.");
					throw new InfoAdminException(AdminHandlerErrorCode.start().StartupActionFailed());
				}
				this.logger.info("Successfully ran after-startup-action.");
			} catch (AdminException e) {
				throw e;
			} catch (Exception e) {
				this.logger.error("An exception occurred while running the after-startup-action.", e);
				throw new InfoAdminException(AdminHandlerErrorCode.start().StartupActionFailed());
			}
		} else {
			this.logger.debug("No after-startup-action defined.");
		}

		// Schedule periodic actions
		this.schedulePeriodicActions();

		// Start the persistent scheduled events
		if (this.config.isClusterLeader()) {
			// The leader synchronizes persistent scheduled events and blocks on get() until that
			// finishes; other nodes only mark them initialized.
			IContext scheduledEventContext = component.sessionManager().getScheduledEventSession().createContext();

			scheduledEvents().synchronize(this.getConfiguration(), scheduledEventContext, this.core).get();
		} else {
			scheduledEvents().setInitialized();
		}

		// Notify listeners
		this.sendEvent(EventConstants.RuntimeBeforeRunningTopic(), com.google.common.collect.Maps.newHashMap());

		// Start the queue manager
		this.component.queueManager().start();

		// Start serving requests
		this.mystate = RuntimeState.RUNNING;

	}

	protected abstract void deleteSessionRowsInDatabase(IContext context) throws AdminException;

	protected abstract void schedulePeriodicActions();

	private void initializeSessionManagerCaches(SessionManager sessionManager, IContext context) {
		// Caches every System.UserRole object found by the system context query.
		sessionManager.initializeUserRoles(CollectionConverters.asScala(this.core.retrieveXPathQuery(context, "//System.UserRole")));
	}

	/**
	 * Wraps each System.Language object in a Language bound to the component.
	 */
	private void initializeLanguages(final IContext context) {
		this.languages.initialize(
			CollectionConverters.asScala(this.core.retrieveXPathQuery(context, "//System.Language").stream().map(dravivoObject ->
				new Language(this.component, dravivoObject)
			).iterator())
		);
	}


	/**
	 * Initializes other modules: reloads the microflow engine and registers the health check action.
	 *
	 * @throws AdminException
	 */
	private void initializeModules() throws AdminException {
		// Reloads the microflow engine with the action registry, then registers a health check
		// that uses the configured health check microflow; any failure is logged and wrapped.
		final ILogNode modulesLogger = this.core.getLogger("Module");
		modulesLogger.debug("Initializing other modules....");
		try {
			this.component.microflowEngine().reload(this.getActionRegistry());
			appContainer.registerMonitoringAction(new CheckHealthAction(this, core, this.component.store().settings().modelSettings().healthCheckMicroflow()));
		} catch (Exception e) {
			modulesLogger.error("An error occurred while initializing modules", e);
			throw new AdminException("An error occurred while initializing modules", e);
		}
		modulesLogger.debug("Initializing other modules done.");
	}

	protected abstract void initializeTaskQueue(boolean synchronize) throws AdminException;

	@Override
	public void startHsqldbGUI() throws AdminException {
		// Reads the volatile state without startLock; refused until the connection bus has been
		// initialized.
		if (this.mystate.ordinal() < RuntimeState.STARTING_HAS_CONNECTIONBUS.ordinal()) {
			throw new AdminException("The ConnectionBus is not fully initialized yet.");
		}
		this.connectionBus.startHsqldbGUI();
	}

	@Override
	public void executeDDLCommands() throws AdminException {
		this.logger.info("Executing DDL commands...");
		if (this.mystate == RuntimeState.STARTING_HAS_NO_DB) {
			//Create the database
			this.connectionBus.createDatabase();
			this.mystate = RuntimeState.STARTING_INITIALIZING_CONNECTIONBUS;
		}
		else {
			//Execute the initial DDL commands
			if (this.initDbSyncInfo.ddlCommands().size() > 0) {
				try {
					this.connectionBus.executeDDLCommands(this.core, this.initDbSyncInfo);
				} catch (final Exception e) {
					throw new AdminException(
							"Executing initialization DDL commands failed.", "Execute DDL commands", 1, e);
				}
			}
			// Cleared even when it held nothing, so getNumberOfDdlCommands afterwards counts only
			// commands collected later.
			this.initDbSyncInfo.clearDDLCommands();

			//Execute the component's DDL commands
			this.component.executeDDLCommands();
			this.dbSyncInfo = Option.empty();
		}
		this.logger.info("Executed DDL commands.");
	}

	@Override
	public void notifyLowOnResources() {
		// Disabling the debugger is the only step taken to free resources.
		this.logger.critical("Got notified system is low on resources. Attempting to free up resources.");
		// Disable the debugger to free up resources
		this.component.debugger().disable();
	}
}
