/*
 * Answers domain-model questions (meta objects, associations, primitives, subtypes and subclass
 * tests) by forwarding each one to cm.schemeManager, which the InternalCore self-type makes
 * reachable. The trait keeps no state of its own. Where a method checks its arguments, require
 * throws IllegalArgumentException before the scheme manager is reached. The list getters convert
 * Java collections into Scala Iterables and cast each element to its meta interface.
 */
package com.dravivo.basis.component

import com.dravivo.systemwideinterfaces.core.meta.{IMetaAssociation, IMetaObject, IMetaPrimitive}

import scala.jdk.CollectionConverters._

private[component] trait DomainModelCore {
  this: InternalCore =>

  override def getMetaAssociation(association: String): IMetaAssociation = cm.schemeManager.getMetaAssociation(association)

  /**
   * The cast throws ClassCastException during mapping if the scheme manager yields an element that
   * is not an IMetaAssociation.
   */
  override def getMetaAssociations: Iterable[IMetaAssociation] = cm.schemeManager.getMetaAssociations.asScala.map(_.asInstanceOf[IMetaAssociation])

  override def getMetaObject(metaObjectName: String): IMetaObject = {
    require(metaObjectName != null, "Meta object name should not be null")
    cm.schemeManager.getMetaObject(metaObjectName)
  }

  override def getMetaObjects: Iterable[IMetaObject] = cm.schemeManager.getMetaObjects.asScala.map(_.asInstanceOf[IMetaObject])

  override def getMetaPrimitive(qualifiedAttributeName: String): IMetaPrimitive = {
    require(qualifiedAttributeName != null, "Qualified attribute name should not be null");
    cm.schemeManager.getMetaPrimitive(qualifiedAttributeName)
  }

  override def getSubtypesOf(objectType: String): java.util.List[String] = {
    require(objectType != null, "Object type should should not be null")
    // Both null and the empty string are rejected here, whereas the other lookups check only for
    // null.
    require(objectType != "", "Object type should should not be empty")
    cm.schemeManager.getSubNames(objectType)
  }

  override def isSubClassOf(superObject: IMetaObject, objectType: IMetaObject): Boolean = cm.schemeManager.isSubClassOf(superObject.getName, objectType.getName)

  override def isSubClassOf(superClass: String, typeHash: Short): Boolean = {
    require(superClass != null, "Super class should not be null");
    cm.schemeManager.isSubClassOf(superClass, typeHash)
  }

  override def isSubClassOf(superClass: String, objectType: String): Boolean = {
    require(superClass != null, "Super class should not be null");
    require(objectType != null, "Object type should not be null");
    cm.schemeManager.isSubClassOf(superClass, objectType)
  }

}
