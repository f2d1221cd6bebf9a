// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.core.meta;

import java.util.Map;

public interface IMetaEnumeration {
  String getName();

  Map<String, IMetaEnumValue> getEnumValues();
}
