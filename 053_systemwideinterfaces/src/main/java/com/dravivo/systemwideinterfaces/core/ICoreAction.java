// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.core;

import org.json.JSONObject;

import java.util.List;

public interface ICoreAction<R> {
  IContext getContext();

  String getActionName();

  JSONObject getMetaInfo();

  void setMetaInfo(JSONObject metaInfo);

  List<IDravivoObject> getEventObjects();

  R call();
}
