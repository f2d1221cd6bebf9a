// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.core.meta;

import java.util.List;
import java.util.UUID;

public interface IMetaObjectIndex {
  List<IMetaPrimitive> getAttributes();

  boolean isAttributeAscending(IMetaPrimitive attribute);

  UUID getModelGUID();
}
