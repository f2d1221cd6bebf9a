// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.core;

import org.json.JSONObject;

public interface IProfiler {
  void logClientData(JSONObject profileData, String sessionId);
}
