// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.core;

import org.json.JSONObject;

import java.util.Set;

public interface IProfiler {
  Object enterDatabase(String sessionId, String requestId, String query, long time);

  void finishDatabase(Object entered, long time);

  Object enterRuntime(String sessionId, String requestId, String userName, Set<String> userRoles, JSONObject request, long time);

  void finishRuntime(Object entered, long time);

  void logClientData(JSONObject profileData, String sessionId);
}
