// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.core;

import org.json.JSONObject;

public interface ICoreAction<R> {
  IContext getContext();

  String getActionName();

  JSONObject getMetaInfo();

  R call();
}
