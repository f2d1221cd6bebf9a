/*
 * Declares how objects are created from an entity name or a data row, how access rights are
 * resolved for objects, and how the data model is queried by name or numeric entity id. Subclass
 * checks take either an entity name or a numeric id.
 */
package com.dravivo.basis.objectmanagement;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.connectionbus.data.DataRow;
import com.dravivo.core.CoreException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import scala.collection.immutable.List;

public interface SchemeManager {
	DravivoObject getInstance(IContext context, String entity) throws CoreException;
	DravivoObject getInstance(IContext context, DataRow row) throws CoreException;
	DravivoObject setAutoNumbersTokensAndTimeZone(DravivoObject object, Context context, LocalComponent component);
	/**
	 * Members call this on their first access check when the parent object has no access flags
	 * yet.
	 */
	void retrieveAndSetObjectAccess(IContext context, DravivoObject object);
	/**
	 * Takes a Scala immutable list of objects, not a java.util list.
	 */
	void refreshObjectAccessRulesWithXpathConstraints(IContext context, List<IDravivoObject> objectsToCheck);
	boolean isSubClassOf(String superclass, String className);
	boolean isSubClassOf(String superclass, Short short1);
	String getObjectType(Short entityId);
	java.util.List<String> getSuperNames(String name) throws CoreException;
	java.util.List<String> getSubNames(String entityName);
	IMetaObject getMetaObject(String name);
	IMetaObject getMetaObject(long entityId);
	IMetaPrimitive getMetaPrimitive(String name);
	Iterable<?> getMetaObjects();
	Iterable<?> getMetaAssociations();
	IMetaAssociation getMetaAssociation(String name);
	IMetaEnumeration getEnumeration(String name);
	Iterable<IDravivoObject> getAllDravivoObjects();
}
