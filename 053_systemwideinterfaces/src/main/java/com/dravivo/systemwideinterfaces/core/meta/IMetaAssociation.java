// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.core.meta;

import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.UUID;

public interface IMetaAssociation {
  enum AssociationType { REFERENCE, REFERENCESET }

  enum AssociationOwner { DEFAULT, BOTH }

  /**
   * The parent and child sides each have their own three-constant delete-behaviour enum, read
   * through getDeleteBehaviourParent and getDeleteBehaviourChild, and each side has its own
   * message-key getter.
   */
  enum DeleteBehaviourParent { DELETEPARENTANDCHILDSASWELL, DELETEPARENTBUTKEEPCHILDS, DELETEPARENTONLYIFITHASNOCHILDS }

  enum DeleteBehaviourChild { DELETECHILDANDPARENTSASWELL, DELETECHILDBUTKEEPPARENTS, DELETECHILDONLYIFITHASNOPARENTS }

  String getName();

  IMetaObject getParent();

  IMetaObject getChild();

  AssociationOwner getOwner();

  AssociationType getType();

  DeleteBehaviourParent getDeleteBehaviourParent();

  DeleteBehaviourChild getDeleteBehaviourChild();

  String getDeleteBehaviourParentMessageKey();

  String getDeleteBehaviourChildMessageKey();

  /**
   * Takes an IContext, so the answer may differ from one context to another.
   */
  boolean hasMetaDataAccess(IContext context);

  UUID getModelGUID();
}
