// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.core;

import com.dravivo.core.CoreException;
import com.dravivo.core.objectmanagement.member.DravivoObjectReference;
import com.dravivo.core.objectmanagement.member.DravivoObjectReferenceSet;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * An object's member values are read and written by member name, and every such call takes an
 * IContext; its metadata comes from getMetaObject.
 */
public interface IDravivoObject {
  enum ObjectState { INSTANTIATED, NORMAL, AUTOCOMMITTED }

  IDravivoIdentifier getId();

  String getType();

  IMetaObject getMetaObject();

  ObjectState getState();

  boolean isNew();

  boolean isChanged();

  <T> T getValue(IContext context, String memberName);

  <T> void setValue(IContext context, String memberName, T value);

  /**
   * The map is keyed by String and holds wildcard-typed members, so callers get values as Object
   * unless they know the member's type.
   */
  Map<String, ? extends IDravivoObjectMember<?>> getMembers(IContext context);

  List<? extends IDravivoObjectMember<?>> getChangedMembers(IContext context);

  List<? extends IDravivoObjectMember<?>> getPrimitives(IContext context);

  IDravivoObjectMember<?> getMember(IContext context, String memberName);

  List<? extends DravivoObjectReference> getReferences(IContext context);

  List<? extends DravivoObjectReferenceSet> getReferenceSets(IContext context);

  boolean hasMember(String memberName);

  boolean hasNullValues(IContext context);

  /**
   * These four audit getters declare CoreException, unlike the plain member accessors, so callers
   * must catch or rethrow it.
   */
  IDravivoIdentifier getOwner(IContext context) throws CoreException;

  IDravivoIdentifier getChangedBy(IContext context) throws CoreException;

  Date getChangedDate(IContext context) throws CoreException;

  Date getCreatedDate(IContext context) throws CoreException;

  /**
   * These presence checks take no IContext, unlike the getters above, so they can be asked before
   * any context exists.
   */
  boolean hasChangedByAttribute();

  boolean hasChangedDateAttribute();

  boolean hasOwnerAttribute();

  boolean hasCreatedDateAttribute();

  boolean hasDeleteRights(IContext context);

  /**
   * Unlike the member accessors, cloning takes no IContext.
   */
  IDravivoObject createClone();
}
