// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.connectionbus.requests;

import java.util.Collection;

public interface IParameterMap {
  void put(String name, Object value);

  void putCollection(String name, Collection<?> values);
}
