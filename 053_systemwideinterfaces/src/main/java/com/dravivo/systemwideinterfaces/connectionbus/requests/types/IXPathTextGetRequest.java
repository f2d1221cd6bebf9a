// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.connectionbus.requests.types;

public interface IXPathTextGetRequest extends IGetRequest {
  String getQuery();

  void setQuery(String query);
}
