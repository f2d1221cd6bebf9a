/*
 * Declares how objects are created and typed. Instances are built from a type name and identifier
 * or from a stored data row, and auto numbers, tokens and time zone are filled in. Access rights
 * are set per member. Meta objects, associations, enumerations and inheritance are looked up by
 * entity name or numeric entity id.
 */
package com.dravivo.basis.objectmanagement;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.connectionbus.data.DataRow;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaObject;
import com.dravivo.core.CoreException;
import com.dravivo.modelstorage.time.TimeZoneSettings;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import scala.collection.immutable.List;

public interface SchemeManager {

  DravivoObject getInstance(IContext context, String typeName, IDravivoIdentifier identifier) throws CoreException;

  DravivoObject getInstance(IContext context, DataRow row) throws CoreException;

  DravivoObject setAutoNumbersTokensAndTimeZone(DravivoObject mxObject, Context context, LocalComponent component, TimeZoneSettings timeZoneSettings);

  /**
   * Fills in the read and write access of every member of the object; DravivoObjectMemberImpl calls
   * this lazily on first access check.
   */
  void retrieveAndSetObjectAccess(IContext context, DravivoObject mxObject);

  /**
   * Works on a batch of already loaded objects, whereas retrieveAndSetObjectAccess handles a
   * single object.
   */
  void refreshObjectAccessRulesWithXpathConstraints(IContext context, List<IDravivoObject> loadedObjects);

  boolean isSubClassOf(String superClass, String objectType);

  /**
   * Takes the sub type as a numeric entity id, the Short form in which Scheme keys its meta
   * objects.
   */
  boolean isSubClassOf(String superClass, Short objectType);

  String getObjectType(Short objectType);

  java.util.List<String> getSuperNames(String objectName) throws CoreException;

  java.util.List<String> getSubNames(String objectType);

  MetaObject getMetaObject(String objectType);

  /**
   * Takes the id as a long, wider than the Short ids Scheme registers.
   */
  MetaObject getMetaObject(long objectType);

  IMetaPrimitive getMetaPrimitive(String objectType);

  Iterable<?> getMetaObjects();

  Iterable<?> getMetaAssociations();

  IMetaAssociation getMetaAssociation(String associationName);

  IMetaEnumeration getEnumeration(String enumName);

  scala.collection.Iterable<IDravivoObject> getAllDravivoObjects();


}
