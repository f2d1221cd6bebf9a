/*
 * Holds the application's runtime settings, read from a key/value map in which each known key is
 * parsed and validated by the subclass's ConfigValueChecker. The current field value is passed to
 * each check as the fallback. setLogManager must run before updateConfiguration or checkConfig,
 * because both write to the logger. The usual order is updateConfiguration with the loaded
 * settings, then checkConfig, which gathers defaults for fields still null and feeds them back
 * through updateConfiguration in non-strict mode. Getters for the session, cluster, keep-alive and
 * certificate-free settings read the fields those two calls fill, and the last three getters need
 * setMxRuntimeConfiguration first.
 */
package com.dravivo.basis.conf;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dravivo.configuration.ConfigurationRegistry;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.model.HashAlgorithmType;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import scala.jdk.javaapi.CollectionConverters;

abstract class ConfigurationBase implements Configuration {
  /**
   * These keys are passed to the registry by setConfigRegistry, as one Scala Set.
   */
  private static final Set<String> CONFIGURATION_PARAMETERS = Sets.newHashSet(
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
    "JavaKeyStorePassword",
    "CACertificates",
    "ClientCertificates",
    "ClientCertificatePasswords",
    "SessionValidationTimeout"
  );

  private static final String imageUrl = "img";
  /**
   * Names are only ever added here, never removed, so repeated updateConfiguration calls build up
   * the union of every list seen.
   */
  private final Set<String> myScheduledEvents = Sets.newHashSet();

  /**
   * Filled by putAll in processMicroflowConstantsConfiguration, so later maps overwrite equal keys
   * and earlier keys are kept.
   */
  protected final Map<String, Object> microflowConstants = Maps.newHashMap();
  protected ILogNode logger;
  private String xasId;
  private File modelerFile;
  private File runtimePath;
  private File mxClientSystemPath;
  private boolean isInDevelopment;
  private File basePath;
  private File publicWebrootPath;
  private File imagePath;
  private File resourcesPath;
  private File tempPath;
  private File uploadedFilesPath;
  private Boolean useLDAPAuthentication;
  private String applicationRootUrl;
  private String iFrameUploadDomain;
  private HashAlgorithmType defaultHashAlgorithm;
  private Integer sessionKeepAliveUpdatesInterval;
  private Integer clusterManagerActionInterval;
  private Integer sessionTimeout;
  private Integer sessionValidationTimeout;
  private Boolean enableKeepAlive;
  private Integer clientQueryTimeout;
  /**
   * Starts at NONE and keeps its value when the configured text matches none of the three enum
   * names.
   */
  private com.dravivo.core.conf.Configuration.ScheduledEventExecution scheduledEventExecution = com.dravivo.core.conf.Configuration.ScheduledEventExecution.NONE;
  private String adminUserRoleName;
  private String adminUserName;
  private Boolean enableGuestLogin;
  private String guestUserRoleName;
  private Boolean shouldTrackWebServiceUserLastLogin;
  private Long csvExportBatchSize;
  private Integer clusterManagerQueryTimeout;
  private MxRuntimeConfiguration mxRuntimeConfiguration;

  /**
   * The log node is stored in the protected logger field, which subclasses and every later update
   * and check dereference.
   */
  public void setLogManager(ILogManager manager) {
    this.logger = manager.getLogNode("Configuration");
    this.logger.debug("Configuration object created");
  }

  abstract ConfigValueChecker getConfigValueChecker();

  public void setConfigRegistry(ConfigurationRegistry registry) {
    // The Java key set is converted to a Scala Set, the type the registry's method takes.
    registry.registerConfigurationParams(CollectionConverters.asScala(CONFIGURATION_PARAMETERS).toSet());
  }

  @Override
  public void updateConfiguration(Map<String, Object> map, boolean strict) {
    // Needs logger to be set, so setLogManager must have run first.
    logger.debug("Running updateConfiguration (" + map.size() + " items to process)");
    xasId = getConfigValueChecker().checkString(map, "XASId", xasId, strict);

    isInDevelopment = getConfigValueChecker().checkDevelopmentMode(map, "DTAPMode", isInDevelopment, strict);

    runtimePath = getConfigValueChecker().checkDirectory(map, "RuntimePath", runtimePath, false, strict);
    mxClientSystemPath = getConfigValueChecker().checkDirectory(map, "MxClientSystemPath", mxClientSystemPath, false, strict);
    basePath = getConfigValueChecker().checkDirectory(map, "BasePath", basePath, false, strict);

    // Making BasePath absolute means the defaults that checkConfig derives from it (web,
    // model/resources, data/tmp, data/files) come out absolute too.
    if (basePath != null) {
      basePath = basePath.getAbsoluteFile();
    }

    publicWebrootPath = getConfigValueChecker().checkDirectory(map, "PublicWebrootPath", publicWebrootPath, false, strict);
    imagePath = getConfigValueChecker().checkDirectory(map, "ImagePath", imagePath, true, strict);
    resourcesPath = getConfigValueChecker().checkDirectory(map, "ResourcesPath", resourcesPath, false, strict);
    tempPath = getConfigValueChecker().checkDirectory(map, "TempPath", tempPath, true, strict);
    uploadedFilesPath = getConfigValueChecker().checkDirectory(map, "UploadedFilesPath", uploadedFilesPath, true, strict);

    modelerFile = getConfigValueChecker().checkFile(map, "ModelerFile", modelerFile, false, strict);
    useLDAPAuthentication = getConfigValueChecker().checkBoolean(map, "UseLDAPAuthentication", useLDAPAuthentication, strict);
    applicationRootUrl = getConfigValueChecker().checkString(map, "ApplicationRootUrl", applicationRootUrl, strict);
    iFrameUploadDomain = getConfigValueChecker().checkString(map, "IFrameUploadDomain", iFrameUploadDomain, strict);
    // The checker works on a Scala pair of algorithm and Integer: the current algorithm is wrapped
    // with a null second part, only the first part of the result is kept, and a null result leaves
    // the field null.
    defaultHashAlgorithm = java.util.Optional.ofNullable(getConfigValueChecker().checkHashAlgorithm(map, "HashAlgorithm", defaultHashAlgorithm == null ? null : new scala.Tuple2<>(defaultHashAlgorithm, (Integer) null), strict)).map(scala.Tuple2::_1).orElse(null);
    sessionKeepAliveUpdatesInterval = getConfigValueChecker().checkInteger(map, "SessionKeepAliveUpdatesInterval", sessionKeepAliveUpdatesInterval, strict);
    clusterManagerActionInterval = getConfigValueChecker().checkInteger(map, "ClusterManagerActionInterval", clusterManagerActionInterval, strict);
    clusterManagerQueryTimeout = getConfigValueChecker().checkInteger(map, "ClusterManagerQueryTimeout", clusterManagerQueryTimeout, strict);
    sessionTimeout = getConfigValueChecker().checkInteger(map, "SessionTimeout", sessionTimeout, strict);
    sessionValidationTimeout = getConfigValueChecker().checkInteger(map, "SessionValidationTimeout", sessionValidationTimeout, strict);
    enableKeepAlive =getConfigValueChecker().checkBoolean(map, "EnableKeepAlive", enableKeepAlive, strict);
    clientQueryTimeout = getConfigValueChecker().checkInteger(map, "ClientQueryTimeout", clientQueryTimeout, strict);
    adminUserRoleName = getConfigValueChecker().checkString(map, "AdminUserRoleName", adminUserRoleName, strict);
    adminUserName = getConfigValueChecker().checkString(map, "AdminUserName", adminUserName, strict);
    enableGuestLogin = getConfigValueChecker().checkBoolean(map, "EnableGuestLogin", enableGuestLogin, strict);
    guestUserRoleName = getConfigValueChecker().checkString(map, "GuestUserRoleName", guestUserRoleName, strict);
    shouldTrackWebServiceUserLastLogin = getConfigValueChecker().checkBoolean(map, "TrackWebServiceUserLastLogin", shouldTrackWebServiceUserLastLogin, strict);
    // The fallback is true, so only an explicit false logs the warning, and the value is never
    // stored.
    if (!getConfigValueChecker().checkBoolean(map, "PersistentSessions", true, strict)) {
      logger.warn("PersistentSessions configuration settings is removed. Non-persistent sessions are not supported any more.");
    }
    csvExportBatchSize = getConfigValueChecker().checkLong(map, "CSVExportBatchSize", csvExportBatchSize, strict);

    // These three run after the scalar fields, and each merges into existing state rather than
    // replacing it.
    processMicroflowConstantsConfiguration(map, strict);
    processScheduledEventsConfiguration(map, strict);
    processCertificatesConfiguration(map, strict);
  }
  /**
   * Deserialize Certificate related information from configuration file/map
   */
  protected abstract void processCertificatesConfiguration(Map<String, Object> map, boolean strict);

  private void processMicroflowConstantsConfiguration(Map<String, Object> map, boolean strict) {
    // An empty map is the fallback, so a missing key adds nothing and leaves earlier constants in
    // place.
    Map constants = getConfigValueChecker().checkMap(map, "MicroflowConstants", new HashMap<>(), strict);
    microflowConstants.putAll(constants);
  }

  private void processScheduledEventsConfiguration(Map<String, Object> map, boolean strict) {
    // The current mode's name is the fallback, so a missing key keeps the mode. Matching ignores
    // case, so "specified" selects SPECIFIED.
    String executionSetting = getConfigValueChecker().checkString(map, "ScheduledEventExecution", scheduledEventExecution.toString(), strict);
    if (String.valueOf(com.dravivo.core.conf.Configuration.ScheduledEventExecution.ALL).equalsIgnoreCase(executionSetting)) {
      scheduledEventExecution = com.dravivo.core.conf.Configuration.ScheduledEventExecution.ALL;
    } else if (String.valueOf(com.dravivo.core.conf.Configuration.ScheduledEventExecution.NONE).equalsIgnoreCase(executionSetting)) {
      scheduledEventExecution = com.dravivo.core.conf.Configuration.ScheduledEventExecution.NONE;
    } else if (String.valueOf(com.dravivo.core.conf.Configuration.ScheduledEventExecution.SPECIFIED).equalsIgnoreCase(executionSetting)) {
      scheduledEventExecution = com.dravivo.core.conf.Configuration.ScheduledEventExecution.SPECIFIED;
    }

    // The event list is read only in SPECIFIED mode and ignored in the other two modes.
    if (com.dravivo.core.conf.Configuration.ScheduledEventExecution.SPECIFIED.equals(scheduledEventExecution)) {
      // The fallback joins the names already held, such as {"A","B"} to "A,B" in set order, and
      // re-adding them to the set changes nothing.
      String scheduledEvents = getConfigValueChecker().checkString(map, "MyScheduledEvents", Joiner.on(",").join(myScheduledEvents), strict);
      if (scheduledEvents == null || ("").equals(scheduledEvents)) {
        logger.error("No scheduled events specified in configuration, although 'ScheduledEventExecution' is set to SPECIFIED, no events are scheduled.");
      } else {
        // Each comma-separated name is trimmed, so "A, B" adds "A" and "B".
        for (String eventName : scheduledEvents.split(",")) {
          myScheduledEvents.add(eventName.trim());
        }
      }
    }
  }

  @Override
  public void checkConfig() {
    // Each default below is added only when its field is still null, so values set by an earlier
    // updateConfiguration are left as they are.
    logger.debug("Running pre-flight configuration check...");

    Map map = new HashMap();
    if (this.xasId == null) {
      // A fresh random UUID is made on each call that finds XASId unset.
      map.put("XASId", UUID.randomUUID().toString());
    }

    if (this.mxClientSystemPath == null) {
      // If runtimePath is also null, java.io.File treats the null parent as absent and the result
      // is the relative path "mxclientsystem".
      map.put("MxClientSystemPath", new File(this.runtimePath, "mxclientsystem"));
    }

    // webrootDir holds the web root that will be in effect, configured or defaulted, because the
    // ImagePath default below needs it before the map is applied.
    File webrootDir = this.publicWebrootPath;
    if (this.publicWebrootPath == null) {
      webrootDir = new File(this.basePath, "web");
      map.put("PublicWebrootPath", webrootDir);
    }

    if (this.imagePath == null) {
      map.put("ImagePath", new File(webrootDir, "img"));
    }

    if (this.resourcesPath == null) {
      File resourcesDir = new File(this.basePath, "model/resources");
      // ResourcesPath is defaulted only when the directory can be read, and otherwise stays null.
      if (resourcesDir.canRead()) {
        map.put("ResourcesPath", resourcesDir);
      }
    }

    if (this.tempPath == null) {
      File tempDir = new File(this.basePath, "data/tmp");
      // TempPath is defaulted only when the path exists as a readable directory, and otherwise
      // stays null.
      if (tempDir.isDirectory() && tempDir.canRead()) {
        map.put("TempPath", tempDir);
      }
    }

    if (this.uploadedFilesPath == null) {
      map.put("UploadedFilesPath", new File(this.basePath, "data/files"));
    }

    if (this.useLDAPAuthentication == null) {
      map.put("UseLDAPAuthentication", false);
    }

    if (this.enableGuestLogin == null) {
      map.put("EnableGuestLogin", false);
    }

    // timeout is the effective session timeout in use: the default 600000 or the configured value.
    // The two derived intervals below take half of it.
    int timeout;
    if (this.sessionTimeout == null) {
      timeout = 600000;
      map.put("SessionTimeout", timeout);
    } else {
      timeout = this.sessionTimeout;
    }
    if (this.sessionValidationTimeout == null) {
      map.put("SessionValidationTimeout", 30000);
    }

    if (this.clusterManagerActionInterval == null) {
      // With the default 600000 this gives 300000, and a configured 90000 gives 45000.
      map.put("ClusterManagerActionInterval", timeout / 2);
    }

    if (this.sessionKeepAliveUpdatesInterval == null) {
      // For the default timeout the half is 300000, which calculateSessionKeepAliveUpdatesInterval
      // turns into 99666.
      map.put("SessionKeepAliveUpdatesInterval", this.calculateSessionKeepAliveUpdatesInterval(timeout / 2));
    }

    if (this.clusterManagerQueryTimeout == null) {
      map.put("ClusterManagerQueryTimeout", 30);
    }

    if (this.enableKeepAlive == null) {
      map.put("EnableKeepAlive", true);
    }

    if (this.shouldTrackWebServiceUserLastLogin == null) {
      map.put("TrackWebServiceUserLastLogin", true);
    }

    if (this.csvExportBatchSize == null) {
      map.put("CSVExportBatchSize", 5000L);
    }

    // updateConfiguration reruns only when something was missing, and it runs non-strict.
    if (map.size() > 0) {
      this.logger.debug("Calling updateConfiguration again to set defaults for uninitialized parameters...");
      this.updateConfiguration(map, false);
    }
  }

  @Override
  public String getXASId() {
    return this.xasId;
  }

  @Override
  public File getBasePath() {
    return this.basePath;
  }

  /**
   * Always "/", whatever the platform, unlike getNewLine, which uses the system separator.
   */
  public String getFileSeparator() {
    return "/";
  }

  public String getNewLine() {
    return System.lineSeparator();
  }

  public File getPublicWebrootPath() {
    return this.publicWebrootPath;
  }

  public File getImagePath() {
    return this.imagePath;
  }

  @Override
  public File getResourcesPath() {
    return this.resourcesPath;
  }

  public final String getImageUrl() {
    // The literal is returned directly, and the method is final, so subclasses can't change it.
    return "img";
  }

  @Override
  public File getTempPath() {
    return this.tempPath;
  }

  @Deprecated
  public File getUploadedFilesPath() {
    return this.uploadedFilesPath;
  }

  public HashAlgorithmType getDefaultHashAlgorithm() {
    return this.defaultHashAlgorithm;
  }

  /**
   * This and the other primitive getters unbox wrapper fields, so they throw NullPointerException
   * if read before the field is set. checkConfig sets it unless the checker rejects the value.
   */
  @Override
  public long getSessionKeepAliveUpdatesInterval() {
    return (long) this.sessionKeepAliveUpdatesInterval;
  }

  @Override
  public long getClusterManagerActionInterval() {
    return (long) this.clusterManagerActionInterval;
  }

  @Override
  public int getSessionTimeout() {
    return this.sessionTimeout;
  }

  @Override
  public int getSessionValidationTimeout() {
    return this.sessionValidationTimeout;
  }

  public boolean isKeepAliveEnabled() {
    // Unboxes enableKeepAlive, which checkConfig defaults to true.
    return this.enableKeepAlive;
  }

  public String getApplicationRootUrl() {
    return this.applicationRootUrl;
  }

  public String getIFrameUploadDomain() {
    return this.iFrameUploadDomain;
  }

  @Override
  public File getModelerFile() {
    return this.modelerFile;
  }

  @Override
  public boolean isInDevelopment() {
    return this.isInDevelopment;
  }

  @Override
  public File getRuntimePath() {
    return this.runtimePath;
  }

  public Integer getClientQueryTimeout() {
    // Returned boxed and never defaulted by checkConfig, so it can be null.
    return this.clientQueryTimeout;
  }

  @Override
  public com.dravivo.core.conf.Configuration.ScheduledEventExecution getScheduledEventExecution() {
    return this.scheduledEventExecution;
  }

  @Override
  public Set<String> getMyScheduledEvents() {
    // Returns the field itself, so callers see later additions and any change they make affects
    // this configuration.
    return myScheduledEvents;
  }

  @Override
  public boolean hasMicroflowConstantConfig(String name) {
    // Uses containsKey, so a constant merged with a null value still counts as configured.
    return microflowConstants.containsKey(name);
  }

  @Override
  public String getAdminUserRoleName() {
    return this.adminUserRoleName;
  }

  @Override
  public String getAdminUserName() {
    return this.adminUserName;
  }

  public boolean getEnableGuestLogin() {
    // Unboxes enableGuestLogin, which checkConfig defaults to false.
    return this.enableGuestLogin;
  }

  @Override
  public String getGuestUserRoleName() {
    return this.guestUserRoleName;
  }

  public File getMxClientSystemPath() {
    return this.mxClientSystemPath;
  }

  public long getCSVExportBatchSize() {
    // Unboxes the Long that checkConfig defaults to 5000.
    return this.csvExportBatchSize;
  }

  public boolean shouldTrackWebServiceUserLastLogin() {
    return this.shouldTrackWebServiceUserLastLogin;
  }

  @Override
  public int getClusterManagerQueryTimeout() {
    return this.clusterManagerQueryTimeout;
  }

  @Override
  public String getSessionIdCookieName() {
    // Delegates to the object given to setMxRuntimeConfiguration, which must be set before this is
    // called.
    return mxRuntimeConfiguration.sessionIdCookieName();
  }

  @Override
  public boolean isLocalFileSystemCleaningEnabled() {
    return mxRuntimeConfiguration.isLocalFileSystemCleaningEnabled();
  }

  public String getStorageService() {
    return mxRuntimeConfiguration.storageService();
  }

  public void setMxRuntimeConfiguration(MxRuntimeConfiguration mxRuntimeConfiguration) {
    this.mxRuntimeConfiguration = mxRuntimeConfiguration;
  }

  /**
   * When timeout is divisible by 3 and above 1000, 1000 is taken off before dividing by 3. So
   * 300000 gives 299000/3 = 99666 and 45000 gives 14666, while 1000 (not divisible) gives 333 by
   * plain integer division.
   */
  private int calculateSessionKeepAliveUpdatesInterval(int timeout) {
    int interval;
    if (this.isDivisible(timeout, 3) && timeout > 1000) {
      interval = (timeout - 1000) / 3;
    } else {
      interval = timeout / 3;
    }
    return interval;
  }

  private boolean isDivisible(int value, int divisor) {
    // Uses the remainder, so any value with no remainder, including 0, counts as divisible.
    return value % divisor == 0;
  }
}
