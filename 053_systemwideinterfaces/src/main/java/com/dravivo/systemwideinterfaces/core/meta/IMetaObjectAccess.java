// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.core.meta;

import java.util.List;
import java.util.Set;
import java.util.UUID;

public interface IMetaObjectAccess {
  UUID getId();

  boolean isAllowCreate();

  boolean isAllowDelete();

  String getXpathConstraint();

  List<String> getAllowedUserRoles();

  Set<String> getReadAccessMembers();

  Set<String> getWriteAccessMembers();

  boolean providesReadAccess(String memberName);

  boolean providesWriteAccess(String memberName);

  Set<UUID> getIdsOfSameXPathConstraints();
}
