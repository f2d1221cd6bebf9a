/*
 * Holds the runtime's settings as typed fields, filled from a key/value map and read back through
 * getters. After setLogManager has built the logger and the value checker, updateConfiguration
 * feeds each known key through that checker. checkConfig then collects defaults for fields still
 * null and applies them through a second updateConfiguration call without checks. Certificate
 * files are kept as File lists and opened only on request. Microflow constants are stored raw and
 * parsed against the model's declared type when asked for. Several getters delegate to an
 * MxRuntimeConfiguration that must be set separately.
 */
package com.dravivo.basis.conf;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.impl.MxRuntimeImpl;
import com.dravivo.basis.util.DataType;
import com.dravivo.configuration.ConfigurationRegistry;
import com.dravivo.core.conf.Configuration.ScheduledEventExecution;
import com.dravivo.core.conf.WebServiceCertificateInfo;
import com.dravivo.http.HttpConfiguration;
import com.dravivo.http.ICertificateInfo;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.model.HashAlgorithmType;
import com.dravivo.model.constants.ModelConstant;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IDataType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.SystemUtils;
import org.osgi.service.component.annotations.Reference;

import scala.collection.JavaConverters;

abstract class ConfigurationBase implements Configuration {
    /**
     * Platform line separator from commons-lang, returned by getNewLine; getFileSeparator, by
     * contrast, always returns a fixed slash.
     */
    private static final String newLine = SystemUtils.LINE_SEPARATOR;
    /**
     * Same text that getImageUrl returns as a literal and that checkConfig uses for the default
     * image folder under the web root.
     */
    private static final String imageUrl = "img";
    /**
     * Names handed to the ConfigurationRegistry in setConfigRegistry.
     */
    private static final Set<String> CONFIGURATION_PARAMETERS = Sets.newHashSet("XASId", "DTAPMode", "RuntimePath", "MxClientSystemPath", "BasePath", "PublicWebrootPath", "ImagePath", "ResourcesPath", "TempPath", "ModelerFile", "UseLDAPAuthentication", "ApplicationRootUrl", "IFrameUploadDomain", "HashAlgorithm", "SessionKeepAliveUpdatesInterval", "ClusterManagerActionInterval", "ClusterManagerQueryTimeout", "SessionTimeout", "EnableKeepAlive", "ReturnOnlyNecessaryDDLCommands", "ReadCommittedSnapshot", "MaxThreadsPerDataStoreRequest", "ClientQueryTimeout", "LogMinDurationQuery", "AdminUserRoleName", "AdminUserName", "EnableGuestLogin", "GuestUserRoleName", "TrackWebServiceUserLastLogin", "PersistentSessions", "CSVExportBatchSize", "MicroflowConstants", "ScheduledEventExecution", "MyScheduledEvents", "JavaKeyStorePassword", "CACertificates", "ClientCertificates", "ClientCertificatePasswords", "SessionValidationTimeout");
    /**
     * Accumulates trimmed event names across updates; this class only adds to it, and
     * getMyScheduledEvents hands out this same set.
     */
    private final Set<String> myScheduledEvents = Sets.newHashSet();
    /**
     * Raw constant values by qualified name, merged with putAll on every update so later keys
     * overwrite earlier ones; getConstantValue parses them on demand.
     */
    private final Map<String, Object> microflowConstants;
    private ILogNode logger;
    /**
     * Certificate files in configured order; they are opened only when getCACertificates or
     * getClientCertificates is called.
     */
    private final List<File> caCertificateIns;
    private final List<File> clientCertificateIns;
    /**
     * Matched to clientCertificateIns by position; processCertificatesConfiguration requires both
     * lists to have the same length.
     */
    private final List<String> clientCertificatePasswords;
    /**
     * Created in setLogManager, so any update or check before that call meets a null checker.
     */
    private ConfigValueChecker cc;
    /**
     * Extra settings, each validated at the end of updateConfiguration.
     */
    private final Map<String, ConfigurationSetting> settings;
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
    /**
     * Boxed so that null means not yet configured; checkConfig tests these nulls to decide which
     * defaults to add.
     */
    private Boolean useLDAPAuthentication;
    private String applicationRootUrl;
    private String iFrameUploadDomain;
    private HashAlgorithmType defaultHashAlgorithm;
    private Integer sessionKeepAliveUpdatesInterval;
    private Integer clusterManagerActionInterval;
    private Integer sessionTimeout;
    private Integer sessionValidationTimeout;
    private Boolean enableKeepAlive;
    private Boolean returnOnlyNecessaryDDLCommands;
    private Boolean readCommittedSnapshot;
    private Integer maxThreadsPerDataStoreRequest;
    private Integer clientQueryTimeout;
    private Integer logMinDurationQuery;
    private ScheduledEventExecution scheduledEventExecution;
    private String adminUserRoleName;
    private String adminUserName;
    private Boolean enableGuestLogin;
    private String guestUserRoleName;
    private Boolean persistentSessions;
    private Boolean shouldTrackWebServiceUserLastLogin;
    private String javaKeyStorePassword;
    private Long csvExportBatchSize;
    private Integer clusterManagerQueryTimeout;
    /**
     * Source of the cookie name, file system cleaning flag, storage service and state cache size;
     * setMxRuntimeConfiguration must run before those getters.
     */
    private MxRuntimeConfiguration mxRuntimeConfiguration;

    /**
     * Starts with empty collections and scheduled events set to NONE; the other fields stay null
     * until a configuration map is applied.
     */
    ConfigurationBase() {
        this.microflowConstants = Maps.newHashMap();
        this.caCertificateIns = Lists.newArrayList();
        this.clientCertificateIns = Lists.newArrayList();
        this.clientCertificatePasswords = Lists.newArrayList();
        this.settings = Maps.newHashMap();
        this.scheduledEventExecution = ScheduledEventExecution.NONE;
    }

    /**
     * Injected by OSGi declarative services. Must run before updateConfiguration or checkConfig,
     * which both use the logger and the checker built here.
     */
    @Reference
    public void setLogManager(ILogManager manager) {
        this.logger = manager.getLogNode("Configuration");
        this.logger.debug("Configuration object created");
        this.cc = new ConfigValueChecker(this.logger);
    }

    @Reference
    public void setConfigRegistry(ConfigurationRegistry registry) {
        // Converts the Java set to an immutable Scala set because the registry takes a Scala
        // collection.
        registry.registerConfigurationParams(JavaConverters.asScalaSet(CONFIGURATION_PARAMETERS).toSet());
    }

    /**
     * For each key, the checker receives the map, the key, the field's current value and doChecks,
     * and its result replaces the field.
     */
    @Override
    public void updateConfiguration(Map<String, Object> config, boolean doChecks) {
        this.logger.debug("Running updateConfiguration (" + config.size() + " items to process)");
        this.xasId = this.cc.checkString(config, "XASId", this.xasId, doChecks);
        this.isInDevelopment = this.cc.checkDevelopmentMode(config, "DTAPMode", this.isInDevelopment, doChecks);
        this.runtimePath = this.cc.checkDirectory(config, "RuntimePath", this.runtimePath, false, doChecks);
        this.mxClientSystemPath = this.cc.checkDirectory(config, "MxClientSystemPath", this.mxClientSystemPath, false, doChecks);
        this.basePath = this.cc.checkDirectory(config, "BasePath", this.basePath, false, doChecks);
        // Stored as an absolute path, so the files checkConfig derives from it (web,
        // model/resources, data/tmp, data/files) are absolute too.
        if(this.basePath != null) {
            this.basePath = this.basePath.getAbsoluteFile();
        }

        this.publicWebrootPath = this.cc.checkDirectory(config, "PublicWebrootPath", this.publicWebrootPath, false, doChecks);
        this.imagePath = this.cc.checkDirectory(config, "ImagePath", this.imagePath, true, doChecks);
        this.resourcesPath = this.cc.checkDirectory(config, "ResourcesPath", this.resourcesPath, false, doChecks);
        this.tempPath = this.cc.checkDirectory(config, "TempPath", this.tempPath, true, doChecks);
        this.uploadedFilesPath = this.cc.checkDirectory(config, "UploadedFilesPath", this.uploadedFilesPath, true, doChecks);
        this.modelerFile = this.cc.checkFile(config, "ModelerFile", this.modelerFile, false, doChecks);
        this.useLDAPAuthentication = this.cc.checkBoolean(config, "UseLDAPAuthentication", this.useLDAPAuthentication, doChecks);
        this.applicationRootUrl = this.cc.checkString(config, "ApplicationRootUrl", this.applicationRootUrl, doChecks);
        this.iFrameUploadDomain = this.cc.checkString(config, "IFrameUploadDomain", this.iFrameUploadDomain, doChecks);
        this.defaultHashAlgorithm = this.cc.checkHashAlgorithm(config, "HashAlgorithm", this.defaultHashAlgorithm, doChecks);
        this.sessionKeepAliveUpdatesInterval = this.cc.checkInteger(config, "SessionKeepAliveUpdatesInterval", this.sessionKeepAliveUpdatesInterval, doChecks);
        this.clusterManagerActionInterval = this.cc.checkInteger(config, "ClusterManagerActionInterval", this.clusterManagerActionInterval, doChecks);
        this.clusterManagerQueryTimeout = this.cc.checkInteger(config, "ClusterManagerQueryTimeout", this.clusterManagerQueryTimeout, doChecks);
        this.sessionTimeout = this.cc.checkInteger(config, "SessionTimeout", this.sessionTimeout, doChecks);
        this.sessionValidationTimeout = this.cc.checkInteger(config, "SessionValidationTimeout", this.sessionValidationTimeout, doChecks);
        this.enableKeepAlive = this.cc.checkBoolean(config, "EnableKeepAlive", this.enableKeepAlive, doChecks);
        this.returnOnlyNecessaryDDLCommands = this.cc.checkBoolean(config, "ReturnOnlyNecessaryDDLCommands", this.returnOnlyNecessaryDDLCommands, doChecks);
        this.readCommittedSnapshot = this.cc.checkBoolean(config, "ReadCommittedSnapshot", this.readCommittedSnapshot, doChecks);
        this.maxThreadsPerDataStoreRequest = this.cc.checkInteger(config, "MaxThreadsPerDataStoreRequest", this.maxThreadsPerDataStoreRequest, doChecks);
        this.clientQueryTimeout = this.cc.checkInteger(config, "ClientQueryTimeout", this.clientQueryTimeout, doChecks);
        this.logMinDurationQuery = this.cc.checkInteger(config, "LogMinDurationQuery", this.logMinDurationQuery, doChecks);
        this.adminUserRoleName = this.cc.checkString(config, "AdminUserRoleName", this.adminUserRoleName, doChecks);
        this.adminUserName = this.cc.checkString(config, "AdminUserName", this.adminUserName, doChecks);
        this.enableGuestLogin = this.cc.checkBoolean(config, "EnableGuestLogin", this.enableGuestLogin, doChecks);
        this.guestUserRoleName = this.cc.checkString(config, "GuestUserRoleName", this.guestUserRoleName, doChecks);
        this.shouldTrackWebServiceUserLastLogin = this.cc.checkBoolean(config, "TrackWebServiceUserLastLogin", this.shouldTrackWebServiceUserLastLogin, doChecks);
        this.persistentSessions = this.cc.checkBoolean(config, "PersistentSessions", this.persistentSessions, doChecks);
        this.csvExportBatchSize = this.cc.checkLong(config, "CSVExportBatchSize", this.csvExportBatchSize, doChecks);
        // These helpers run after the scalar fields. A failure in processCertificatesConfiguration
        // throws out of this method before the extra settings below are checked.
        this.processMicroflowConstantsConfiguration(config, doChecks);
        this.processScheduledEventsConfiguration(config, doChecks);
        this.processCertificatesConfiguration(config, doChecks);
        Iterator iterator = this.settings.values().iterator();

        // Each registered setting reads its own key from the same map, using the same checker and
        // doChecks flag.
        while(iterator.hasNext()) {
            ConfigurationSetting setting = (ConfigurationSetting)iterator.next();
            setting.checkValue(config, this.cc, doChecks);
        }

    }

    private void processMicroflowConstantsConfiguration(Map<String, Object> config, boolean doChecks) {
        // The passed default is a new empty map; whatever map comes back is merged, so constants
        // already held are kept and matching keys are overwritten.
        Map constants = this.cc.checkMap(config, "MicroflowConstants", new HashMap(), doChecks);
        this.microflowConstants.putAll(constants);
    }

    private void processScheduledEventsConfiguration(Map<String, Object> config, boolean doChecks) {
        // Passes the current mode as text. The result is matched case-insensitively against the
        // three enum names, so 'specified' selects SPECIFIED; text matching none of them leaves
        // the previous mode in place.
        String s = this.cc.checkString(config, "ScheduledEventExecution", this.scheduledEventExecution.toString(), doChecks);
        if(String.valueOf(ScheduledEventExecution.ALL).equalsIgnoreCase(s)) {
            this.scheduledEventExecution = ScheduledEventExecution.ALL;
        } else if(String.valueOf(ScheduledEventExecution.NONE).equalsIgnoreCase(s)) {
            this.scheduledEventExecution = ScheduledEventExecution.NONE;
        } else if(String.valueOf(ScheduledEventExecution.SPECIFIED).equalsIgnoreCase(s)) {
            this.scheduledEventExecution = ScheduledEventExecution.SPECIFIED;
        }

        // Event names are read only in SPECIFIED mode; in ALL or NONE mode this key is not read
        // and the set keeps what it had.
        if(ScheduledEventExecution.SPECIFIED.equals(this.scheduledEventExecution)) {
            // Passes the current set joined with commas, e.g. {A, B} as 'A,B' in the set's
            // iteration order.
            String event = this.cc.checkString(config, "MyScheduledEvents", Joiner.on(",").join(this.myScheduledEvents), doChecks);
            if(event != null && !"".equals(event)) {
                // Split on commas and trimmed: 'A, B ,A' adds A and B once each, since the set
                // drops duplicates. An empty piece, as in 'A,,B', adds an empty name.
                String[] events = event.split(",");
                int count = events.length;

                for(int i = 0; i < count; ++i) {
                    String e = events[i];
                    this.myScheduledEvents.add(e.trim());
                }
            } else {
                // Logged rather than thrown, so the update continues in SPECIFIED mode with
                // whatever names the set already holds.
                this.logger.error("No scheduled events specified in configuration, although \'ScheduledEventExecution\' is set to SPECIFIED, no events are scheduled.");
            }
        }

    }

    private void processCertificatesConfiguration(Map<String, Object> config, boolean doChecks) {
        try {
            // Assigned before the list steps, so a later failure in this block still leaves the
            // new password in place.
            this.javaKeyStorePassword = this.cc.checkString(config, "JavaKeyStorePassword", this.javaKeyStorePassword, doChecks);
            // Lists are appended to and never cleared, so each update that yields these keys adds
            // more entries.
            this.getCertificateFiles(config, "CACertificates", doChecks, this.caCertificateIns);
            this.getCertificateFiles(config, "ClientCertificates", doChecks, this.clientCertificateIns);
            this.getClientCertPasswords(config, doChecks, this.clientCertificatePasswords);
            // Example: two certificate files with one password gives sizes 1 and 2 and raises the
            // error, but only after both lists have already been extended.
            if(this.clientCertificatePasswords.size() != this.clientCertificateIns.size()) {
                throw new DravivoRuntimeException("The amount of client certificate passwords does not match the amount of client certificates.");
            }
        } catch (Exception e) {
            // Any failure, including the count mismatch above, surfaces as a
            // DravivoRuntimeException wrapping the cause.
            throw new DravivoRuntimeException(e);
        }
    }

    private void getCertificateFiles(Map<String, Object> config, String parameterName, boolean doChecks, List<File> streams) {
        // Passes null as the current value; a null result leaves the list unchanged.
        String files = this.cc.checkString(config, parameterName, null, doChecks);
        if(files == null) {
            return;
        }

        // Pieces are used as written, without trimming; an empty string still yields one File with
        // an empty path, since splitting it returns a single empty piece.
        for(String file : files.split(",")) {
            streams.add(new File(file));
            this.logger.debug("Added certificate file: \'" + file + "\'");
        }

    }

    private void getClientCertPasswords(Map<String, Object> config, boolean doChecks, List<String> passwords) {
        String passwordsString = this.cc.checkString(config, "ClientCertificatePasswords", null, doChecks);
        if(passwordsString != null) {
            // Split the same way and not trimmed, so password i pairs with client certificate i. A
            // middle gap, as in 'p1,,p3', keeps its slot, while trailing empty pieces are dropped
            // by split, so 'p1,p2,' gives two.
            String[] spl = passwordsString.split(",");

            for(String s : spl) {
                passwords.add(s);
            }
        }

    }

    /**
     * Collects a default for each field still null into one map, then applies that map through
     * updateConfiguration with doChecks false. Some defaults depend on others: the image folder
     * uses the web root chosen here, and two intervals use the session timeout.
     */
    @Override
    public void checkConfig() throws AdminException {
        this.logger.debug("Running pre-flight configuration check...");
        HashMap newParameters = new HashMap();
        if(this.xasId == null) {
            // Produces a fresh random UUID each time this runs while the id is unset.
            newParameters.put("XASId", UUID.randomUUID().toString());
        }

        if(this.mxClientSystemPath == null) {
            // With runtimePath null, java.io.File treats the child alone as the path, giving the
            // relative 'mxclientsystem'.
            newParameters.put("MxClientSystemPath", new File(this.runtimePath, "mxclientsystem"));
        }

        // Holds either the configured folder or the derived one, so the ImagePath default lands
        // under the same web root.
        File webRoot = this.publicWebrootPath;
        if(this.publicWebrootPath == null) {
            webRoot = new File(this.basePath, "web");
            newParameters.put("PublicWebrootPath", webRoot);
        }

        if(this.imagePath == null) {
            newParameters.put("ImagePath", new File(webRoot, "img"));
        }

        if(this.resourcesPath == null) {
            File tmpDir = new File(this.basePath, "model/resources");
            // Added only when readable; otherwise ResourcesPath stays null after this check.
            if(tmpDir.canRead()) {
                newParameters.put("ResourcesPath", tmpDir);
            }
        }

        if(this.tempPath == null) {
            File tmpDir = new File(this.basePath, "data/tmp");
            // Requires an existing readable directory; a missing data/tmp leaves TempPath null.
            if(tmpDir.isDirectory() && tmpDir.canRead()) {
                newParameters.put("TempPath", tmpDir);
            }
        }

        if(this.uploadedFilesPath == null) {
            newParameters.put("UploadedFilesPath", new File(this.basePath, "data/files"));
        }

        if(this.useLDAPAuthentication == null) {
            newParameters.put("UseLDAPAuthentication", false);
        }

        // st is the configured timeout or the 600000 default, and both derived intervals below use
        // it.
        Integer st = this.sessionTimeout;
        if(this.sessionTimeout == null) {
            st = 600000;
            newParameters.put("SessionTimeout", st);
        }

        if(this.sessionValidationTimeout == null) {
            newParameters.put("SessionValidationTimeout", 30000);
        }
        if(this.clusterManagerActionInterval == null) {
            // Half the session timeout: the default 600000 gives 300000.
            newParameters.put("ClusterManagerActionInterval", st.intValue() / 2);
        }

        if(this.sessionKeepAliveUpdatesInterval == null) {
            // Also derived from half the session timeout, not from any configured
            // ClusterManagerActionInterval. With 600000 the helper receives 300000 and returns
            // 99666.
            newParameters.put("SessionKeepAliveUpdatesInterval", calculateSessionKeepAliveUpdatesInterval(st.intValue() / 2));
        }
        if(this.clusterManagerQueryTimeout == null) {
            newParameters.put("ClusterManagerQueryTimeout", 30);
        }

        if(this.enableKeepAlive == null) {
            newParameters.put("EnableKeepAlive", true);
        }

        if(this.persistentSessions == null) {
            newParameters.put("PersistentSessions", true);
        }

        if(this.shouldTrackWebServiceUserLastLogin == null) {
            newParameters.put("TrackWebServiceUserLastLogin", true);
        }

        if(this.javaKeyStorePassword == null) {
            newParameters.put("JavaKeyStorePassword", "changeit");
        }

        if(this.csvExportBatchSize == null) {
            // A Long, matching the checkLong call used for this key in updateConfiguration.
            newParameters.put("CSVExportBatchSize", new Long(5000L));
        }

        // Skipped when nothing was null, so a fully configured object is not run through a second
        // update.
        if(newParameters.size() > 0) {
            this.logger.debug("Calling updateConfiguration again to set defaults for uninitialized parameters...");
            // Repeats the whole update with only the defaults map and no checks, so every other
            // key also passes through the checker again.
            this.updateConfiguration(newParameters, false);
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

    public String getFileSeparator() {
        return "/";
    }

    public String getNewLine() {
        return newLine;
    }

    @Override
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
     * Unboxes the stored Integer and widens it to long; the field needs a configured value or the
     * checkConfig default, since a null field throws NullPointerException here.
     */
    @Override
    public long getSessionKeepAliveUpdatesInterval() {
        return this.sessionKeepAliveUpdatesInterval.intValue();
    }

    @Override
    public long getClusterManagerActionInterval() {
        return this.clusterManagerActionInterval.intValue();
    }

    /**
     * Auto-unboxing, so this needs a configured value or the 600000 default from checkConfig.
     */
    @Override
    public int getSessionTimeout() {
        return this.sessionTimeout;
    }

    @Override
    public int getSessionValidationTimeout() {
        return this.sessionValidationTimeout;
    }

    /**
     * Unboxes the Boolean; checkConfig's default of true covers the case where the key is missing.
     */
    public boolean isKeepAliveEnabled() {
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

    @Deprecated
    public Boolean getReadCommittedSnapshot() {
        return this.readCommittedSnapshot;
    }

    @Deprecated
    public Integer getMaxThreadsPerDataStoreRequest() {
        return this.maxThreadsPerDataStoreRequest;
    }

    public Integer getClientQueryTimeout() {
        return this.clientQueryTimeout;
    }

    @Deprecated
    public Integer getLogMinDurationQuery() {
        return this.logMinDurationQuery;
    }

    @Deprecated
    public Boolean mustReturnOnlyNecessaryDDLCommands() {
        return this.returnOnlyNecessaryDDLCommands;
    }

    @Deprecated
    public void setReturnOnlyNecessaryDDLCommands(boolean returnOnlyNecessary) {
        this.returnOnlyNecessaryDDLCommands = returnOnlyNecessary;
    }

    /**
     * Resolves a configured constant against the model: the raw value must exist, its type comes
     * from the component's model store, and the value's text is parsed by that type. For example,
     * an integer-typed constant stored as '42' goes through parseValueFromString("42").
     */
    public Object getConstantValue(Object mainComponent, String constantQualifiedName) {
        // The caller must pass a LocalComponent; any other object fails this cast.
        LocalComponent component = (LocalComponent)mainComponent;
        Object constantValue = this.microflowConstants.get(constantQualifiedName);
        if(constantValue == null) {
            throw new DravivoRuntimeException("Could not find value for constant \'" + constantQualifiedName);
        } else {
            ModelConstant constant = component.store().getConstant(constantQualifiedName);
            DataType dataType = new DataType(component, constant.getType());
            // Empty text is accepted only for String constants; for every other type it counts as
            // no value.
            if(dataType.getType() != IDataType.DataTypeEnum.String && constantValue.toString().isEmpty()) {
                throw new DravivoRuntimeException("Constant \'" + constantQualifiedName + "\' has no value.");
            } else {
                return dataType.parseValueFromString(constantValue.toString());
            }
        }
    }

    @Override
    public Object getConstantValue(String constantQualifiedName) {
        // Resolves against the main component of the runtime singleton.
        return this.getConstantValue(MxRuntimeImpl.getInstance().getMainComponent(), constantQualifiedName);
    }

    @Override
    public ScheduledEventExecution getScheduledEventExecution() {
        return this.scheduledEventExecution;
    }

    @Override
    public Set<String> getMyScheduledEvents() {
        // Returns the live set, so callers see later additions and can change its contents.
        return this.myScheduledEvents;
    }

    @Override
    public boolean hasMicroflowConstantConfig(String qualifiedName) {
        // True for any key seen, even one whose value getConstantValue would reject as empty.
        return this.microflowConstants.containsKey(qualifiedName);
    }

    @Override
    public String getAdminUserRoleName() {
        return this.adminUserRoleName;
    }

    @Override
    public String getAdminUserName() {
        return this.adminUserName;
    }

    /**
     * checkConfig adds no default for EnableGuestLogin, so the key must be configured before this
     * unboxes the field.
     */
    public boolean getEnableGuestLogin() {
        return this.enableGuestLogin;
    }

    @Override
    public String getGuestUserRoleName() {
        return this.guestUserRoleName;
    }

    @Override
    public boolean enablePersistentSessions() {
        return this.persistentSessions;
    }

    @Override
    public File getMxClientSystemPath() {
        return this.mxClientSystemPath;
    }

    @Override
    public String getJavaKeyStorePassword() {
        return this.javaKeyStorePassword;
    }

    @Override
    public List<InputStream> getCACertificates() throws FileNotFoundException {
        // Opens new streams on every call; the caller must close them.
        return this.openFiles(this.caCertificateIns);
    }

    @Override
    public List<InputStream> getClientCertificates() throws FileNotFoundException {
        return this.openFiles(this.clientCertificateIns);
    }

    private List<InputStream> openFiles(List<File> filePaths) throws FileNotFoundException {
        // Filled in the same order as the file list, one stream per file.
        List streams = Lists.newArrayListWithCapacity(filePaths.size());
        Iterator iterator = filePaths.iterator();

        while(iterator.hasNext()) {
            File filePath = (File)iterator.next();

            try {
                // Streams are opened eagerly and ownership passes to the caller. If a later file
                // fails, streams already opened are closed before the exception is thrown.
                streams.add(Files.newInputStream(filePath.toPath()));
            } catch (FileNotFoundException e) {
                closeAll(streams);
                throw e;
            } catch (IOException e) {
                // Other IOExceptions get the same cleanup and are rethrown as
                // FileNotFoundException carrying only the message, which fits the declared throws
                // clause.
                closeAll(streams);
                throw new FileNotFoundException(e.getMessage());
            }
        }

        return streams;
    }

    private static void closeAll(List<InputStream> streams) {
        // Close failures are ignored so that the exception raised in openFiles is the one that
        // reaches the caller.
        for (InputStream stream : streams) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public List<String> getClientCertificatePasswords() {
        // Returns the live list that updateConfiguration appends to.
        return this.clientCertificatePasswords;
    }

    @Deprecated
    public Map<String, WebServiceCertificateInfo> getWebServiceCertificates() {
        // Built from the HttpConfiguration singleton, not from this object's certificate fields.
        List certificateInfos = HttpConfiguration.getInstance().getServiceClientCertificates();
        HashMap result = Maps.newHashMapWithExpectedSize(certificateInfos.size());
        Iterator iterator = certificateInfos.iterator();

        while(iterator.hasNext()) {
            ICertificateInfo certificateInfo = (ICertificateInfo)iterator.next();
            String certificateId = certificateInfo.getIdentifier();
            // Keyed by identifier; when an identifier repeats, the last entry wins.
            result.put(certificateId, new WebServiceCertificateInfo(certificateId, certificateInfo.getCertificateFile(), certificateInfo.getPassword()));
        }

        // Read-only view of a map built fresh on each call.
        return Collections.unmodifiableMap(result);
    }

    public long getCSVExportBatchSize() {
        // Unboxes the Long; checkConfig's 5000 default covers a missing CSVExportBatchSize.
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
        // Delegates to mxRuntimeConfiguration, which stays null until setMxRuntimeConfiguration is
        // called.
        return this.mxRuntimeConfiguration.sessionIdCookieName();
    }

    @Override
    public boolean isLocalFileSystemCleaningEnabled() {
        return this.mxRuntimeConfiguration.isLocalFileSystemCleaningEnabled();
    }

    public String getStorageService() {
        return this.mxRuntimeConfiguration.storageService();
    }

    public void setMxRuntimeConfiguration(MxRuntimeConfiguration mxRuntimeConfiguration) {
        this.mxRuntimeConfiguration = mxRuntimeConfiguration;
    }

    public Long getStateCacheMaximumSize() {
        return this.mxRuntimeConfiguration.stateCacheMaximumSize();
    }
    
    /**
     * Spreads three keep-alives over the given interval. When the interval divides by 3 and
     * exceeds 1000 ms, one second is reserved first: 300000 gives (300000 - 1000) / 3 = 99666
     * after integer division. Otherwise it divides directly, so 100000 (not divisible) gives
     * 33333, and 900 (divisible but not above 1000) gives 300.
     */
    private int calculateSessionKeepAliveUpdatesInterval(int clusterManagerActionInterval) {
        final int KEEPALIVES_IN_INTERVAL = 3;
        final int ONE_SECOND_IN_MS = 1000;

        int value;

        // Check if the value is divisible by KEEPALIVES_IN_INTERVAL
        //   AND if it's a number above ONE_SECOND_IN_MS
        if (isDivisible(clusterManagerActionInterval, KEEPALIVES_IN_INTERVAL) && clusterManagerActionInterval > ONE_SECOND_IN_MS) {
            value = (clusterManagerActionInterval - ONE_SECOND_IN_MS) / KEEPALIVES_IN_INTERVAL;
        } else {
            value = clusterManagerActionInterval / KEEPALIVES_IN_INTERVAL;
        }

        return value;
    }

    private boolean isDivisible(int x, int y) {
        // Computed in double, which holds any int exactly, so the remainder is exact: 9 and 3 give
        // 0, while 10 and 3 give 1.
        double remainder = (double) x % (double) y;

        return remainder == 0;
    }
}
