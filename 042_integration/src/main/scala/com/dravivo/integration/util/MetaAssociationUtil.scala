/*
 * Decides whether an entity lies on the many side of an association, from the association's type
 * and owner and from whether the entity has a parent entry for it.
 */
package com.dravivo.integration.util

import com.dravivo.systemwideinterfaces.core.meta.{IMetaAssociation, IMetaObject}

object MetaAssociationUtil {
    final implicit class RichMetaAssociation(val metaAssociation: IMetaAssociation) extends AnyVal {
      def isManySide(entity: IMetaObject): Boolean = {
        def isEntityParentOfAssociation: Boolean = {
          Option(entity.getMetaAssociationParent(metaAssociation.getName)).isDefined
        }

        (metaAssociation.getType, metaAssociation.getOwner) match {
          case (IMetaAssociation.AssociationType.REFERENCE, IMetaAssociation.AssociationOwner.BOTH) => false
          // A default-owned reference is single-sided only when the entity has no association
          // parent of that name; if it has one, the case falls through to true.
          case (IMetaAssociation.AssociationType.REFERENCE, IMetaAssociation.AssociationOwner.DEFAULT) if !isEntityParentOfAssociation => false
          case (_, _) => true // Treat all other cases as Many side.
      }
    }
  }
}
