/*
 * Classifies a named meta association on a meta object into a cardinality for the OData model. The
 * checks run in a fixed order: many-to-many for a reference-set association, then one-to-one for a
 * parent owned by both sides, then one-to-many for any parent or child match.
 */
package com.dravivo.integration.model.odata

import cats.implicits._
import com.dravivo.integration.model.webservices.ModelDataAssociation
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.{AssociationOwner, AssociationType}
import com.dravivo.systemwideinterfaces.core.meta.{IMetaAssociation, IMetaObject}

private[odata] trait Cardinality

case class ManyToManyReference(parentOrChildName: Either[String, String])
    extends Cardinality with WithParentOrChildName

case class OneToManyReference(parentOrChildName: Either[String, String])
    extends Cardinality with WithParentOrChildName

sealed trait WithParentOrChildName {
  def parentOrChildName: Either[String, String]

  /** The association has parent with a given name */
  def isParentWithName(name: String): Boolean =
    parentOrChildName == Left(name)

  /** The association has child with a given name */
  def isChildWithName(name: String): Boolean =
    // Either is right-biased, so contains only matches a Right holding the name.
    parentOrChildName.contains(name)
}

object Cardinality {

  def apply(metaObject: IMetaObject, metaAssociation: IMetaAssociation, model: ModelDataAssociation): Cardinality = {
    val internalName = metaAssociation.getName
    val exposedName = model.exposedName
    // Option turns a null lookup into None, and the child lookup is a def, so it runs only when
    // needed.
    val parentAssociation = Option(metaObject.getMetaAssociationParent(internalName))

    def childAssociation = Option(metaObject.getMetaAssociationChild(internalName))

    def cardinalityForManyToMany: Option[Cardinality] =
      parentAssociation
        .filter(_.getType == AssociationType.REFERENCESET).as(Right(exposedName))
        .orElse(childAssociation.filter(_.getType == AssociationType.REFERENCESET).as(Left(exposedName)))
        .map(ManyToManyReference)

    def cardinalityForOneToOne: Option[Cardinality] =
      parentAssociation.collect { case parent if parent.getOwner == AssociationOwner.BOTH => OneToOneReference }

    def cardinalityForOneToMany: Option[Cardinality] =
      parentAssociation
        .as(OneToManyReference(Right(exposedName)))
        .orElse(childAssociation.as(OneToManyReference(Left(exposedName))))

    cardinalityForManyToMany
      .orElse(cardinalityForOneToOne)
      .orElse(cardinalityForOneToMany)
      .get
  }
}
