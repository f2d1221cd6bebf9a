// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.core;

import java.util.Set;

public interface IUser {
  Set<String> getUserRoleNames();

  String getName();

  Boolean isActive();

  Boolean isBlocked();

  Boolean isWebserviceUser();

  Boolean isAnonymous();

  IDravivoObject getDravivoObject();

  ILanguage getLanguage();
}
