package com.dravivo.integration.odata.publish.representation

import akka.http.scaladsl.model.ContentType
import java.io.Writer
import scala.jdk.CollectionConverters._

import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.odata.{DataAssociation, PublishedODataService}
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.meta.{IMetaAssociation, IMetaObject}

private[representation] abstract class DataModelRepresentation(
    service: PublishedODataService,
    integration: InternalIntegration
) {

  def write(writer: Writer, context: IContext): Unit

  def contentType: ContentType

  protected def hasMetadataAccessOfAssociationIn(
      metaObject: IMetaObject,
      association: DataAssociation,
      context: IContext
  ): Boolean = {
    // Both ends must grant metadata access: this entity, and the other end, whether published
    // (Right) or not (Left).
    def hasContainerMetadataAccess(): Boolean = {
      val (entity, otherEntity) = service.entitiesByAssociation(association)

      def hasOtherEntityAccess(): Boolean = otherEntity match {
        case Right(publishedEntity)   => publishedEntity.hasMetaDataAccess(context)
        case Left(nonPublishedEntity) => nonPublishedEntity.hasMetaDataAccess(context)
      }

      entity.hasMetaDataAccess(context) && hasOtherEntityAccess()
    }

    if (association.isSystemAssociation) {
      // System associations are always considered accessible here.
      true
    } else {
      val isOwner = association.metaAssociation.getOwner == IMetaAssociation.AssociationOwner.BOTH

      // The check hereunder may look a bit convoluted, but here is what it boils down to:
      // Only check whether the association may be exposed under these conditions:
      // - This entity is the parent
      // - This entity is a subclass of the parent
      // - The association is owned by both
      val canRestrict = metaObject == association.metaAssociation.getParent ||
        metaObject.getSuperObjects.asScala.contains(association.metaAssociation.getParent) ||
        isOwner

      // When canRestrict holds, at least one access rule on metaObject must grant read on the
      // association's internal name. Otherwise this check counts as passed.
      val exists = if (canRestrict) {
        metaObject.getMetaObjectAccesses.asScala exists { member =>
          member.providesReadAccess(association.internalName.toString)
        }
      } else {
        true
      }

      // Even when the member check passes, the context still needs read access on the association
      // and metadata access to both end entities.
      exists && association.hasReadAccess(context) && hasContainerMetadataAccess()
    }
  }

}
