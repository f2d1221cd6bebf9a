/*
 * Holds the runtime's settings as an OSGi component. Callers push key/value maps into
 * updateConfiguration, which hands each key to a ConfigValueChecker together with the field's
 * current value and the overwrite flag, then stores whatever the checker returns. checkConfig
 * collects a default for every setting that is still null and feeds those defaults back through
 * updateConfiguration without overwriting. It then checks how the session intervals relate to one
 * another, and only after that sets the initialized flag. Almost every getter goes through
 * ifInitialized and throws until that point. Microflow constants are kept as raw strings and
 * parsed on demand against the constant's type in the project model store.
 */
package com.dravivo.basis.conf

import java.io.{File, InputStream}
import java.nio.file.Files
import java.util.Locale
import java.{lang, util}

import com.dravivo.basis.conf.ConfigurationImpl.{ImageUrl, Parameters}
import com.dravivo.basis.objectmanagement.SchemeFactory
import com.dravivo.basis.util.DataType
import com.dravivo.configuration.Configuration.DurationType
import com.dravivo.configuration.ConfigurationRegistry
import com.dravivo.core.conf.Configuration.ScheduledEventExecution
import com.dravivo.logging.{ILogManager, ILogNode}
import com.dravivo.model._
import com.dravivo.modelstorage.ProjectModelStore
import com.dravivo.shared.util.uuid.RandomUuid
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum
import org.osgi.service.component.annotations.{Activate, Component, Reference, ReferenceCardinality}

import scala.collection.immutable
import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

/**
 * Published under both Configuration interfaces and created eagerly. The checker reference
 * requires at least one ConfigValueChecker to be available before activation.
 */
@Component(service = Array(classOf[Configuration], classOf[com.dravivo.core.conf.Configuration]), immediate = true)
class ConfigurationImpl @Activate()(
    @Reference logManager: ILogManager,
    @Reference configRegistry: ConfigurationRegistry,
    @Reference modelStore:     ProjectModelStore,
    @Reference schemeFactory:  SchemeFactory,
    @Reference(cardinality = ReferenceCardinality.AT_LEAST_ONE)
    checker: ConfigValueChecker
) extends Configuration {

  private val logger: ILogNode           = logManager.getLogNode("Configuration")
  /**
   * Names collected from MyScheduledEvents. Entries are only ever added, so repeated updates merge
   * into the set rather than replacing it.
   */
  private val myScheduledEvents          = new util.HashSet[String]()
  /**
   * Constant name to raw string value. Values are parsed only when getConstantValue is asked for
   * them.
   */
  private val microflowConstants         = new util.HashMap[String, String]()
  private var xasId: String              = _
  private var inDevelopment: Boolean     = false
  private var useLDAPAuthentication: lang.Boolean = _
  private var applicationRootUrl: String = _
  private var iFrameUploadDomain: String = _
  /**
   * Pairs the algorithm with its cost. None stands for an unset value, because the checker's null
   * result is wrapped with Option.
   */
  private var defaultHashAlgorithm: Option[(HashAlgorithmType, Integer)] =
    Option.empty
  private var clientQueryTimeout: Option[FiniteDuration] = None
  // the name of the administrative user role
  private var adminUserRoleName: String = _
  // the name of the administrative user
  private var adminUserName: String = _
  // whether or not to allow a guest user to login
  private var enableGuestLogin: lang.Boolean   = _
  private var guestUserRoleName: String   = _
  private var trackWebServiceUserLastLogin: lang.Boolean   = _
  private var csvExportBatchSize: lang.Long         = _

  /**
   * Durations stay null until the checker supplies them, which lets collectDefault detect them as
   * unset.
   */
  private var sessionKeepAliveUpdatesInterval: FiniteDuration = _
  private var clusterManagerActionInterval: FiniteDuration    = _
  private var clusterManagerQueryTimeout: FiniteDuration      = _
  private var sessionTimeout: FiniteDuration                  = _
  private var sessionValidationTimeout: FiniteDuration        = _
  private var enableKeepAlive: lang.Boolean                   = _
  private var enableFileDocumentCaching: lang.Boolean         = _
  private var strictChangeHashVerification: lang.Boolean      = _
  private var runtimePath: File                               = _
  private var mxClientSystemPath: File                        = _
  private var basePath: File                                  = _
  private var publicWebrootPath: File                         = _
  private var imagePath: File                                 = _
  private var resourcesPath: File                             = _
  private var tempPath: File                                  = _
  private var uploadedFilesPath: File                         = _
  private var modelerFile: File                               = _
  private var scheduledEventExecution: ScheduledEventExecution =
    ScheduledEventExecution.NONE
  private var javaKeyStorePassword: String = "changeit"
  private var caCertificates: Seq[File]    = Nil
  /**
   * Widened to package visibility. Together with clientPasswords, it must hold the same number of
   * entries once processCertificatesConfiguration returns.
   */
  private[conf] var clientCertificates: Seq[File] = Nil
  private var clientPasswords: Seq[String]  = Nil
  private var fipsMode: Boolean = false

  /**
   * Written by checkConfig and read by getters, possibly from other threads. Volatile makes the
   * true value visible to those threads.
   */
  @volatile
  private[conf] var initialized = false

  /**
   * Set from outside through setMxRuntimeConfiguration. It is not part of the map-driven update
   * path.
   */
  private var mxRuntimeConfiguration: MxRuntimeConfiguration = _

  // Registers the full key set while the component is being constructed, before any update can
  // run.
  configRegistry.registerConfigurationParams(Parameters)
  logger.debug("Configuration object created")

  override def updateConfiguration(
      config:    util.Map[String, AnyRef],
      overwrite: Boolean
  ): Unit = {
    logger.debug(
      s"Running updateConfiguration (${config.size()} items to process)"
    )

    // Each assignment replaces the field with the checker's result for that key, given the old
    // value and overwrite. A second call with overwrite false is how checkConfig fills in
    // defaults.
    xasId = checker.checkString(config, "XASId", xasId, overwrite)
    // Miscellaneous
    inDevelopment =
      checker.checkDevelopmentMode(config, "DTAPMode", inDevelopment, overwrite)
    useLDAPAuthentication = checker
      .checkBoolean(config, "UseLDAPAuthentication", useLDAPAuthentication, overwrite)
    applicationRootUrl =
      checker.checkString(config, "ApplicationRootUrl", applicationRootUrl, overwrite)
    iFrameUploadDomain = checker
      .checkString(config, "IFrameUploadDomain", iFrameUploadDomain, overwrite)
    // The Option is unwrapped with orNull for the checker, and its result is wrapped back again. A
    // null from the checker therefore becomes None rather than Some(null).
    defaultHashAlgorithm = Option(
      checker.checkHashAlgorithm(
        config,
        "HashAlgorithm",
        defaultHashAlgorithm.orNull,
        overwrite
      )
    )
    clientQueryTimeout = Option(
      checker.checkDuration(
        config,
        "ClientQueryTimeout",
        clientQueryTimeout.orNull,
        overwrite,
        DurationType.Seconds
      )
    )
    adminUserRoleName =
      checker.checkString(config, "AdminUserRoleName", adminUserRoleName, overwrite)
    adminUserName = checker.checkString(config, "AdminUserName", adminUserName, overwrite)
    enableGuestLogin =
      checker.checkBoolean(config, "EnableGuestLogin", enableGuestLogin, overwrite)
    guestUserRoleName =
      checker.checkString(config, "GuestUserRoleName", guestUserRoleName, overwrite)
    trackWebServiceUserLastLogin =
      checker.checkBoolean(config, "TrackWebServiceUserLastLogin", trackWebServiceUserLastLogin, overwrite)
    csvExportBatchSize =
      checker.checkLong(config, "CSVExportBatchSize", csvExportBatchSize, overwrite)
    fipsMode = checker.checkBoolean(config, "FipsMode", fipsMode, overwrite)
    // The grouped helpers run after the scalar settings. The certificate step can throw if the
    // counts of certificates and passwords do not match.
    processFileLocationConfiguration(config, overwrite)
    processXASInternalsConfiguration(config, overwrite)
    processMicroflowConstantsConfiguration(config, overwrite)
    processScheduledEventsConfiguration(config, overwrite)
    processCertificatesConfiguration(config, overwrite)

    // Passes true as the fallback, so a warning is only logged when the map explicitly resolves
    // PersistentSessions to false.
    if (!checker.checkBoolean(config, "PersistentSessions", true, overwrite)) {
      logger.warn(
        """PersistentSessions configuration settings is removed. Non-persistent sessions are not supported any more."""
      )
    }
  }

  override def isInitialized: Boolean = initialized

  /**
   * Must run after the real settings have been applied. Defaults only fill fields that are still
   * null, and initialized becomes true only if checkSessionConfig does not throw.
   */
  override def checkConfig(): Unit = {
    logger.debug("Running pre-flight configuration check...")
    // Set defaults for parameters that are not specified yet.
    // Note: Collecting in configWithDefaults and call
    // updateConfiguration again once is inefficient but more concise code.
    val configWithDefaults = new util.HashMap[String, AnyRef]()

    // Returns the current value when it is non-null. Otherwise it records the default under key
    // for the later update and returns the default, so the caller can derive further defaults from
    // it.
    def collectDefault[A](value: A, key: String, default: A): A =
      Option(value).getOrElse {
          configWithDefaults.put(key, default.asInstanceOf[AnyRef])
          default
      }

    collectDefault[String](xasId, "XASId", RandomUuid.weakUuid().toString)
    collectDefault[File](
      mxClientSystemPath,
      "MxClientSystemPath",
      new File(runtimePath, "mxclientsystem")
    )
    // Holds the configured webroot or basePath/web. The ImagePath default below is built from this
    // value, not from the raw field.
    val defaultPublicWebrootPath =
      collectDefault[File](publicWebrootPath, "PublicWebrootPath", new File(basePath, "web"))
    collectDefault[File](imagePath, "ImagePath", new File(defaultPublicWebrootPath, ImageUrl))
    // ResourcesPath and TempPath can be null
    if (resourcesPath == null) {
      val defaultResourcesPath = new File(basePath, "model/resources")
      if (defaultResourcesPath.canRead) {
        configWithDefaults.put("ResourcesPath", defaultResourcesPath)
      }
    }
    if (tempPath == null) {
      val defaultTempPath = new File(basePath, "data/tmp")
      if (defaultTempPath.isDirectory && defaultTempPath.canRead) {
        configWithDefaults.put("TempPath", defaultTempPath)
      }
    }
    collectDefault[File](uploadedFilesPath, "UploadedFilesPath", new File(basePath, "data/files"))
    collectDefault(useLDAPAuthentication, "UseLDAPAuthentication", false)
    // This is the configured timeout if one was set, otherwise 10 minutes. The action interval
    // default below is derived from it rather than from the fixed default.
    val defaultSessionTimeout = collectDefault(sessionTimeout, "SessionTimeout", 10.minutes)
    collectDefault(sessionValidationTimeout, "SessionValidationTimeout", 30.seconds)
    collectDefault(enableFileDocumentCaching, "EnableFileDocumentCaching", false)
    collectDefault(strictChangeHashVerification, "StrictChangeHashVerification", false)
    // Holds the configured value, or half the session timeout. With the 10-minute default this is
    // 5 minutes, which in turn feeds the keep-alive default below.
    val defaultClusterManagerActionInterval = collectDefault(
      clusterManagerActionInterval,
      "ClusterManagerActionInterval",
      defaultSessionTimeout / 2
    )
    // Example with the defaults above: 5 minutes is 300000 ms. That is divisible by three and
    // longer than a second, so the result is (300 s − 1 s) / 3, which is about 99.67 s.
    collectDefault(
      sessionKeepAliveUpdatesInterval,
      "SessionKeepAliveUpdatesInterval",
      calculateSessionKeepAliveUpdatesInterval(defaultClusterManagerActionInterval)
    )
    collectDefault(clusterManagerQueryTimeout, "ClusterManagerQueryTimeout", 30.seconds)
    collectDefault(enableKeepAlive, "EnableKeepAlive", true)
    collectDefault(trackWebServiceUserLastLogin, "TrackWebServiceUserLastLogin", true)
    collectDefault(csvExportBatchSize, "CSVExportBatchSize", 5000L)

    // The second pass runs only when at least one default was collected, and it uses overwrite
    // false.
    if (!configWithDefaults.isEmpty) {
      logger.debug(
        "Calling updateConfiguration again to set defaults for uninitialized parameters..."
      )
      updateConfiguration(configWithDefaults, overwrite = false)
    }
    checkSessionConfig()
    initialized = true
  }

  /**
   * Enforces three relations between the values already set, and throws on the first one that
   * fails. With the defaults (keep-alive about 99.67 s, action interval 300 s, session timeout 600
   * s), all three hold: 199.3 ≤ 300, 99.67 ≤ 600, and 300 ≤ 1200.
   */
  private def checkSessionConfig(): Unit = {
    // If the keep alive interval is less or equal than half the cluster manager
    // interval, users will be able to
    // switch servers at least once per cleanup interval
    if (sessionKeepAliveUpdatesInterval * 2 > clusterManagerActionInterval)
      throw new DravivoRuntimeException(
        "The SessionKeepAliveUpdatesInterval custom setting should not be greater than half the " +
        "ClusterManagerActionInterval or else active sessions may be cleaned up."
      )
    // If the keep alive interval is less or equal than the session timeout,
    // users won't spuriously time out
    // because of timing issues between the keep alive and cleanup jobs.
    if (sessionKeepAliveUpdatesInterval > sessionTimeout)
      throw new DravivoRuntimeException(
        "The SessionKeepAliveUpdatesInterval custom setting should not be greater than the " +
        "SessionTimeout or else active session may be cleaned up."
      )
    // If the cleanup interval is less or equal than two times the session
    // timeout, old sessions should be cleaned
    // up soon enough to not offer them to users anymore.
    if (clusterManagerActionInterval > sessionTimeout * 2)
      throw new DravivoRuntimeException(
        "The ClusterManagerActionInterval custom setting should not be greater than two times the " +
        "SessionTimeout or else expired sessions may remain in the database too long."
      )
  }

  override def getXASId(): String = ifInitialized {
    xasId
  }

  override def getBasePath(): File = ifInitialized {
    basePath
  }

  // always use / (forward slash) as file separator
  override def getFileSeparator(): String = "/"

  override def getNewLine(): String = System.lineSeparator

  override def getPublicWebrootPath(): File = ifInitialized {
    publicWebrootPath
  }

  override def getImagePath(): File = ifInitialized {
    imagePath
  }

  override def getResourcesPath(): File = ifInitialized {
    resourcesPath
  }

  override def getImageUrl(): String = ifInitialized {
    ImageUrl
  }

  override def getTempPath(): File = ifInitialized {
    tempPath
  }

  @deprecated def getUploadedFilesPath: File = ifInitialized {
    uploadedFilesPath
  }

  /**
   * Yields null when no algorithm was set.
   */
  override def getDefaultHashAlgorithm: HashAlgorithmType =
    ifInitialized(defaultHashAlgorithm).map(_._1).orNull

  /**
   * Yields 0 when no algorithm was set. Otherwise it returns the stored cost.
   */
  override def getBCryptCost: Int =
    ifInitialized(defaultHashAlgorithm).fold(0)(_._2)

  override def getSessionKeepAliveUpdatesInterval(): Long = ifInitialized {
    sessionKeepAliveUpdatesInterval.toMillis
  }

  override def getClusterManagerActionInterval(): Long = ifInitialized {
    clusterManagerActionInterval.toMillis
  }

  /**
   * Narrows the millisecond count to Int. Values beyond Int.MaxValue milliseconds do not fit.
   */
  override def getSessionTimeout(): Int = ifInitialized {
    sessionTimeout.toMillis.toInt
  }

  override def getSessionValidationTimeout(): Int = ifInitialized {
    sessionValidationTimeout.toMillis.toInt
  }

  override def isKeepAliveEnabled(): Boolean = ifInitialized {
    enableKeepAlive
  }

  override def isFileDocumentCachingEnabled(): Boolean = ifInitialized {
    enableFileDocumentCaching
  }

  override def isStrictChangeHashVerificationEnabled(): Boolean = ifInitialized {
    strictChangeHashVerification
  }

  override def getApplicationRootUrl(): String = ifInitialized {
    applicationRootUrl
  }

  override def getIFrameUploadDomain(): String = ifInitialized {
    iFrameUploadDomain
  }

  override def getModelerFile(): File = ifInitialized {
    modelerFile
  }

  override def isInDevelopment(): Boolean = ifInitialized {
    inDevelopment
  }

  override def getRuntimePath(): File = ifInitialized {
    runtimePath
  }

  /**
   * Returns whole seconds as a boxed Integer, or null when no timeout was configured.
   */
  override def getClientQueryTimeout(): Integer =
    ifInitialized(clientQueryTimeout).map(_.toSeconds.toInt.asInstanceOf[Integer]).orNull

  override def getScheduledEventExecution(): ScheduledEventExecution = ifInitialized {
    scheduledEventExecution
  }

  override def getMyScheduledEvents(): util.Set[String] = ifInitialized {
    myScheduledEvents
  }

  override def hasMicroflowConstantConfig(key: String): Boolean = ifInitialized {
    microflowConstants.containsKey(key)
  }

  override def getAdminUserRoleName(): String = ifInitialized {
    adminUserRoleName
  }

  override def getAdminUserName(): String = ifInitialized {
    adminUserName
  }

  override def getEnableGuestLogin(): Boolean = ifInitialized {
    // Comparing against TRUE makes an unset (null) value read as false.
    lang.Boolean.TRUE.equals(enableGuestLogin)
  }

  override def getGuestUserRoleName(): String = ifInitialized {
    guestUserRoleName
  }

  override def getMxClientSystemPath(): File = ifInitialized {
    mxClientSystemPath
  }

  override def getCSVExportBatchSize(): Long = ifInitialized {
    csvExportBatchSize
  }

  override def shouldTrackWebServiceUserLastLogin(): Boolean = ifInitialized {
    trackWebServiceUserLastLogin
  }

  override def getClusterManagerQueryTimeout(): Int = ifInitialized {
    clusterManagerQueryTimeout.toMillis.toInt
  }

  /**
   * These three delegates are not guarded by ifInitialized. They need setMxRuntimeConfiguration to
   * have been called first.
   */
  override def getSessionIdCookieName(): String = mxRuntimeConfiguration.sessionIdCookieName

  override def isLocalFileSystemCleaningEnabled(): Boolean = mxRuntimeConfiguration.isLocalFileSystemCleaningEnabled

  override def getStorageService(): String = mxRuntimeConfiguration.storageService

  /**
   * Returns None for unknown keys, so getConstantValue's exception is not reached from here. The
   * cast to T is unchecked.
   */
  override def getMicroflowConstant[T](key: String): Option[T] =
    Option.when(hasMicroflowConstantConfig(key)) {
      getConstantValue(key).asInstanceOf[T]
    }

  /**
   * Takes the raw string from the configuration and looks up the constant's declared type in the
   * component store. The string is parsed with that type. An empty string is accepted only for
   * String constants. For any other type, an empty string throws instead of being parsed.
   */
  override def getConstantValue(key: String): AnyRef = {
    val value = Option(microflowConstants.get(key)) match {
      case None        => throw new DravivoRuntimeException(s"Could not find value for constant '$key'")
      case Some(value) => value
    }
    val store        = modelStore.getComponentStore
    val constant     = store.constant(key)
    val dataType     = DataType(constant.`type`, schemeFactory.getEnumeration(_))
    val dataTypeEnum = dataType.getType
    if (dataTypeEnum != DataTypeEnum.String && value.isEmpty) {
      throw new DravivoRuntimeException(s"Constant '$key' has no value.")
    }
    dataType.parseValueFromString(value)
  }

  /**
   * Lists only the constants in the model store that are marked exposedToClient, whether or not a
   * value was configured for them.
   */
  override def getPublicConstants(): util.Set[String] = {
    val store = modelStore.getComponentStore
    store.constantKeys.filter(store.constant(_).exposedToClient).asJava
  }

  override def getJavaKeyStorePassword(): String = ifInitialized {
    javaKeyStorePassword
  }

  /**
   * Each call opens new streams from the stored file paths. The caller owns the streams and must
   * close them.
   */
  override def getCACertificates(): util.List[InputStream] = ifInitialized {
    openFiles(caCertificates)
  }

  override def getClientCertificates(): util.List[InputStream] = ifInitialized {
    openFiles(clientCertificates)
  }

  override def getClientCertificatePasswords(): util.List[String] = ifInitialized {
    clientPasswords.asJava
  }

  override def isFipsEnabled: Boolean = ifInitialized {
    fipsMode
  }

  /**
   * Replaces the delegate used by the cookie, storage and local file-cleaning getters.
   */
  def setMxRuntimeConfiguration(
      configuration: MxRuntimeConfiguration
  ): Unit =
    mxRuntimeConfiguration = configuration

  private def processXASInternalsConfiguration(
      config:    util.Map[String, AnyRef],
      overwrite: Boolean
  ): Unit = {
    // Every duration read here is later checked by checkSessionConfig. On its own, this step only
    // stores the values.
    sessionKeepAliveUpdatesInterval = checker.checkDuration(
      config,
      "SessionKeepAliveUpdatesInterval",
      sessionKeepAliveUpdatesInterval,
      overwrite
    )
    clusterManagerActionInterval = checker.checkDuration(
      config,
      "ClusterManagerActionInterval",
      clusterManagerActionInterval,
      overwrite
    )
    clusterManagerQueryTimeout = checker.checkDuration(
      config,
      "ClusterManagerQueryTimeout",
      clusterManagerQueryTimeout,
      overwrite
    )
    sessionTimeout =
      checker.checkDuration(config, "SessionTimeout", sessionTimeout, overwrite)
    sessionValidationTimeout =
      checker.checkDuration(config, "SessionValidationTimeout", sessionValidationTimeout, overwrite)
    enableKeepAlive =
      checker.checkBoolean(config, "EnableKeepAlive", enableKeepAlive, overwrite)
    enableFileDocumentCaching = checker
      .checkBoolean(config, "EnableFileDocumentCaching", enableFileDocumentCaching, overwrite)
    strictChangeHashVerification = checker
      .checkBoolean(config, "StrictChangeHashVerification", strictChangeHashVerification, overwrite)
  }

  private def processFileLocationConfiguration(
      config:    util.Map[String, AnyRef],
      overwrite: Boolean
  ): Unit = {
    runtimePath = checker.checkDirectory(config, "RuntimePath", runtimePath, mustCanWrite = false, overwrite)
    mxClientSystemPath =
      checker.checkDirectory(config, "MxClientSystemPath", mxClientSystemPath, mustCanWrite = false, overwrite)
    // Converted to an absolute path once it is known. Relative defaults built from basePath in
    // checkConfig therefore resolve against a fixed location.
    basePath = checker.checkDirectory(config, "BasePath", basePath, mustCanWrite = false, overwrite)
    if (basePath != null) {
      basePath = basePath.getAbsoluteFile
    }
    publicWebrootPath =
      checker.checkDirectory(config, "PublicWebrootPath", publicWebrootPath, mustCanWrite = false, overwrite)
    // Only ImagePath, TempPath and UploadedFilesPath must be writable.
    imagePath = checker.checkDirectory(config, "ImagePath", imagePath, mustCanWrite = true, overwrite)
    resourcesPath =
      checker.checkDirectory(config, "ResourcesPath", resourcesPath, mustCanWrite = false, overwrite)
    tempPath = checker.checkDirectory(config, "TempPath", tempPath, mustCanWrite = true, overwrite)
    uploadedFilesPath =
      checker.checkDirectory(config, "UploadedFilesPath", uploadedFilesPath, mustCanWrite = true, overwrite)
    modelerFile = checker.checkFile(config, "ModelerFile", modelerFile, mustCanWrite = false, overwrite)
  }

  private def processMicroflowConstantsConfiguration(
      config:    util.Map[String, AnyRef],
      overwrite: Boolean
  ): Unit =
    // Starts from an empty map as the fallback. Returned entries are stored via toString,
    // overwriting keys that already exist and leaving other keys in place.
    checker
      .checkMap(config, "MicroflowConstants", new util.HashMap[String, AnyRef](), overwrite)
      .forEach((key, value) => microflowConstants.put(key, value.toString))

  private def processScheduledEventsConfiguration(
      config:    util.Map[String, AnyRef],
      overwrite: Boolean
  ): Unit = {
    // The current enum name serves as the fallback string.
    val execution =
      checker.checkString(config, "ScheduledEventExecution", scheduledEventExecution.toString, overwrite)

    try {
      // Locale.ROOT keeps upper-casing independent of the default locale, so the enum lookup
      // behaves the same everywhere. Unknown names are rethrown as DravivoRuntimeException.
      scheduledEventExecution = ScheduledEventExecution.valueOf(execution.toUpperCase(Locale.ROOT))
    } catch {
      case _: IllegalArgumentException =>
        throw new DravivoRuntimeException(s"Invalid value for ScheduledEventExecution: '$execution'.")
    }

    // Events are read only in SPECIFIED mode. Entries are split on commas and trimmed. For
    // example, "a, b" adds "a" and "b". Null or empty input is logged as an error and leaves the
    // set unchanged.
    if (scheduledEventExecution == ScheduledEventExecution.SPECIFIED) {

      val eventsString =
        checker.checkString(config, "MyScheduledEvents", myScheduledEvents.asScala.mkString(","), overwrite)
      Option(eventsString).filter(_.nonEmpty) match {
        case Some(events) => events.split(",").foreach(event => myScheduledEvents.add(event.trim))
        case _ =>
          logger.error(
            "No scheduled events specified in configuration, although 'ScheduledEventExecution' is set to SPECIFIED, " +
            "no events are scheduled."
          )
      }
    }
  }

  /**
   * Certificate and password lists are appended to, not replaced, so entries from successive calls
   * add up. The count check below compares those running totals.
   */
  private[conf] def processCertificatesConfiguration(
      config:    util.Map[String, AnyRef],
      overwrite: Boolean
  ): Unit = {
    // Converts a null checker result to "", so parseList never receives null.
    def getString(key: String, default: String): String =
      Option(checker.checkString(config, key, default, overwrite)).getOrElse("")

    javaKeyStorePassword = getString("JavaKeyStorePassword", javaKeyStorePassword)

    caCertificates ++= parseList(getString("CACertificates", null)).map(new File(_))

    val _clientCerts =
      parseList(getString("ClientCertificates", null)).map(new File(_))
    clientCertificates ++= _clientCerts

    // Passwords keep empty entries, because a certificate may have an empty password. Example:
    // "a.pem,b.pem" with "x," gives two certificates and the passwords "x" and "". Both lists have
    // two entries, so the check passes. With just "x", the counts are 2 and 1, and the method
    // throws.
    val clientPasswordsValue = getString("ClientCertificatePasswords", null)
    // Passwords are added only when this call brought certificates or a non-empty password string.
    // An absent key therefore adds no spurious empty entry.
    if (_clientCerts.nonEmpty || clientPasswordsValue.nonEmpty) {
      clientPasswords ++= parseList(clientPasswordsValue, keepEmpty = true)
    }

    if (clientCertificates.size != clientPasswords.size) {
      throw new DravivoRuntimeException(
        "The amount of client certificate passwords does not match the amount of client certificates."
      )
    }
  }

  private def openFile(file: File): InputStream = {
    logger.debug(s"Added certificate file: '$file'")
    Files.newInputStream(file.toPath)
  }

  /**
   * If any file fails to open, the streams already opened are closed, with their close errors
   * ignored. The original failure is then rethrown, so no half-filled list escapes.
   */
  private def openFiles(files: Seq[File]): util.List[InputStream] = {
    val opened = new util.ArrayList[InputStream]()
    try {
      files.foreach(file => opened.add(openFile(file)))
      opened
    } catch {
      case e: Throwable =>
        opened.asScala.foreach(stream => try stream.close() catch { case _: Exception => })
        throw e
    }
  }

  /**
   * The limit −1 keeps trailing empty fields. For example, "a, ,b," yields "a", "", "b", "" when
   * keepEmpty is true, and only "a", "b" otherwise.
   */
  private def parseList(value: String, keepEmpty: Boolean = false): Array[String] = {
    val parts = value.split(",", -1).map(_.trim)
    if (keepEmpty) {
      parts
    } else {
      parts.filter(_.nonEmpty)
    }
  }

  /**
   * Either branch gives at most a third of the interval. A keep-alive default derived this way
   * therefore passes the half-interval check. For example, 3 s becomes (3 s − 1 s) / 3, about
   * 666.7 ms, while 2 s becomes 2 s / 3, also about 666.7 ms.
   */
  private def calculateSessionKeepAliveUpdatesInterval(
      clusterManagerActionInterval: FiniteDuration
  ) =
    // for intervals divisible by three and longer than a second, subtract 1 second before dividing
    if (clusterManagerActionInterval.toMillis % 3 == 0 && clusterManagerActionInterval > 1.second) {
      (clusterManagerActionInterval - 1.second) / 3
    } else {
      clusterManagerActionInterval / 3
    }

  /**
   * The value is passed by name, so it is evaluated only after the check passes. This means
   * getCACertificates opens no files before initialization.
   */
  private def ifInitialized[A](value: => A): A = {
    if (!initialized) {
      throw new IllegalStateException("Configuration is not initialized yet.")
    }
    value
  }

}

object ConfigurationImpl {
  /**
   * A relative directory name used in two places: as the default image folder under the webroot,
   * and as the value getImageUrl returns.
   */
  private val ImageUrl: String = "img"

  /**
   * The key set registered with the ConfigurationRegistry in the constructor.
   */
  private val Parameters: immutable.Set[String] = immutable.Set(
    // MxRuntimeConfiguration
    "XASId",
    "DTAPMode",
    "RuntimePath",
    "MxClientSystemPath",
    "BasePath",
    "PublicWebrootPath",
    "ImagePath",
    "ResourcesPath",
    "TempPath",
    "ModelerFile",
    "UseLDAPAuthentication",
    "ApplicationRootUrl",
    "IFrameUploadDomain",
    "HashAlgorithm",

    // XAS Internals
    "SessionKeepAliveUpdatesInterval",
    "ClusterManagerActionInterval",
    "ClusterManagerQueryTimeout",
    "SessionTimeout",
    "EnableKeepAlive",
    "ClientQueryTimeout",
    "AdminUserRoleName",
    "AdminUserName",
    "EnableGuestLogin",
    "GuestUserRoleName",
    "TrackWebServiceUserLastLogin",
    "CSVExportBatchSize",
    "MicroflowConstants",
    "ScheduledEventExecution",
    "MyScheduledEvents",
    // Certificates
    "JavaKeyStorePassword",
    "CACertificates",
    "ClientCertificates",
    "ClientCertificatePasswords",
    "SessionValidationTimeout",
    "EnableFileDocumentCaching",
    "StrictChangeHashVerification",
    // Others
    "FipsMode"
  )

}
