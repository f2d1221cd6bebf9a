// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.core;

import java.util.Map;
import java.util.Set;

public interface IFeedback {
  enum Type { NOT_SET, CLOSE, DOWNLOAD_FILE, LOGOUT, OPEN_FORM, PUSH_TO_CLIENT, REFRESH_CLASS, REFRESH_OBJECT, REFRESH_OBJECT_LIST, SHOW_LOGIN, TEXT_MESSAGE }

  enum TargetType { SYSTEM }

  enum MessageType { INFO, WARNING, ERROR }

  enum FormTarget { CONTENT, WINDOW, MODAL }

  Type getType();

  Map<String, Object> getParams();

  TargetType getTargetType();

  void registerObjectToSendBack(IDravivoIdentifier objectId);

  Set<IDravivoIdentifier> getObjectIdsToSendBack();
}
