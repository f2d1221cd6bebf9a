// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.core.meta;

import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

public interface IMetaObject {
  String getName();

  String getModuleName();

  String getSuperName();

  IMetaObject getSuperObject();

  List<? extends IMetaObject> getSuperObjects();

  List<? extends IMetaObject> getSubObjects();

  /**
   * Primitives come in all and Declared forms, each with a collection getter and a by-name getter;
   * only primitives also have a non-virtual Declared collection.
   */
  Collection<? extends IMetaPrimitive> getMetaPrimitives();

  IMetaPrimitive getMetaPrimitive(String name);

  Collection<? extends IMetaPrimitive> getDeclaredMetaPrimitives();

  IMetaPrimitive getDeclaredMetaPrimitive(String name);

  Collection<? extends IMetaPrimitive> getNonVirtualDeclaredMetaPrimitives();

  /**
   * Associations are split into Child and Parent sides, and each side has Declared and all forms
   * with collection and by-name getters.
   */
  Collection<? extends IMetaAssociation> getDeclaredMetaAssociationsChild();

  IMetaAssociation getDeclaredMetaAssociationChild(String name);

  Collection<? extends IMetaAssociation> getDeclaredMetaAssociationsParent();

  IMetaAssociation getDeclaredMetaAssociationParent(String name);

  Collection<? extends IMetaAssociation> getMetaAssociationsChild();

  IMetaAssociation getMetaAssociationChild(String name);

  Collection<? extends IMetaAssociation> getMetaAssociationsParent();

  IMetaAssociation getMetaAssociationParent(String name);

  /**
   * These audit flags take no IContext, so they describe the type alone.
   */
  boolean hasChangedByAttr();

  boolean hasChangedDateAttr();

  boolean hasCreatedDateAttr();

  boolean hasOwnerAttr();

  List<? extends IDataValidation> getDataValidations();

  List<? extends IDataValidation> getDataValidationsByMember(String memberName);

  List<? extends IMetaObjectAccess> getMetaObjectAccesses();

  /**
   * Access rules split by XPath; both split getters take an IContext, while getMetaObjectAccesses
   * does not.
   */
  List<? extends IMetaObjectAccess> getMetaObjectAccessesWithoutXPath(IContext context);

  List<? extends IMetaObjectAccess> getMetaObjectAccessesWithXPath(IContext context);

  List<? extends IMetaObjectIndex> getIndices();

  /**
   * The superclass can be given either as an IMetaObject or as a String.
   */
  boolean isSubClassOf(IMetaObject other);

  boolean isSubClassOf(String other);

  UUID getModelGUID();

  /**
   * The id is a short, the same width as IDravivoIdentifier.getEntityId.
   */
  short getId();

  boolean hasMetaDataAccess(IContext context);

  /**
   * This is the only flag here returned as a boxed Boolean, so callers must handle null before
   * unboxing it.
   */
  Boolean isPersistable();

  boolean isUser();

  boolean isFileDocument();

  boolean isRemote();

  boolean isRemoteFileEntity();
}
