// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.core;

import java.util.Date;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public interface ISession {
  UUID getId();

  /**
   * Without an argument the implementation picks the IContext.ExecutionType; the overload below
   * lets the caller choose it.
   */
  IContext createContext();

  IContext createContext(IContext.ExecutionType executionType);

  void keepAlive();

  TimeZone getTimeZone();

  /**
   * There are two ways to set the time zone: from a boxed Integer offset or from a String zone id.
   */
  void setTimeZone(Integer timezoneOffset);

  void setTimeZone(String timezoneId);

  String getUserAgent();

  void setUserAgent(String agent);

  boolean isInteractive();

  IDravivoObject getDravivoObject();

  Date getLastActive();

  String getUserName();

  IDravivoIdentifier getUserId();

  Set<String> getUserRolesNames();

  Set<String> getGrantableRoleNames();

  String getCsrfToken();

  boolean isSystemSession();

  IUser getUser(IContext context);
}
