/*
 * Declares the runtime settings. Alongside the getters are two operations that change or verify
 * them, updateConfiguration and checkConfig. The getters cover file-system paths and URLs,
 * session, keep-alive and cluster-manager timing, the client query timeout, scheduled-event
 * selection, admin and guest accounts, constant values, and key-store and certificate material.
 */
package com.dravivo.core.conf;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The runtime configuration as the public API gives it.
 */
public interface Configuration {
  /**
   * The three values getScheduledEventExecution can return.
   */
  enum ScheduledEventExecution { ALL, NONE, SPECIFIED }

  /**
   * Takes the new settings as a String-to-Object map; overwrite is passed along with them.
   */
  void updateConfiguration(Map<String, Object> config, boolean overwrite);
  void checkConfig();
  String getXASId();
  File getBasePath();
  String getFileSeparator();
  String getNewLine();
  File getPublicWebrootPath();
  File getImagePath();
  File getResourcesPath();
  String getImageUrl();
  File getTempPath();
  long getSessionKeepAliveUpdatesInterval();
  long getClusterManagerActionInterval();
  int getSessionTimeout();
  int getSessionValidationTimeout();
  boolean isKeepAliveEnabled();
  boolean isFileDocumentCachingEnabled();
  boolean isStrictChangeHashVerificationEnabled();
  String getApplicationRootUrl();
  String getIFrameUploadDomain();
  File getModelerFile();
  boolean isInDevelopment();
  File getRuntimePath();
  /**
   * Returns a boxed Integer, unlike the int timeouts here, so callers must allow for null.
   */
  Integer getClientQueryTimeout();
  ScheduledEventExecution getScheduledEventExecution();
  Set<String> getMyScheduledEvents();
  boolean hasMicroflowConstantConfig(String key);
  String getAdminUserRoleName();
  String getAdminUserName();
  boolean getEnableGuestLogin();
  String getGuestUserRoleName();
  File getMxClientSystemPath();
  long getCSVExportBatchSize();
  boolean shouldTrackWebServiceUserLastLogin();
  int getClusterManagerQueryTimeout();
  String getSessionIdCookieName();
  boolean isLocalFileSystemCleaningEnabled();
  String getStorageService();
  Object getConstantValue(String key);
  Set<String> getPublicConstants();
  String getJavaKeyStorePassword();
  List<InputStream> getCACertificates();
  /**
   * Client certificates and their passwords come back as two separate lists, as InputStreams and
   * as Strings respectively.
   */
  List<InputStream> getClientCertificates();
  List<String> getClientCertificatePasswords();
}
