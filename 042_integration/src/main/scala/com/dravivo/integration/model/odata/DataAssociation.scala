package com.dravivo.integration.model.odata
import com.dravivo.core.internal.ICore
import com.dravivo.integration.model.QualifiedAssociationName
import com.dravivo.integration.model.webservices.ModelDataAssociation
import com.dravivo.integration.model.webservices.ModelDataEntity
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.AssociationOwner
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.AssociationType
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject

/**
  * A data class representing an association (relation) between two entities.
  * @param internalName the Dravivo-compatible name of the association
  * @param model the runtime model of the association
  * @param metaAssociation the Dravivo runtime's own representation of the association
  */
case class DataAssociation(
    internalName: QualifiedAssociationName,
    override val model: ModelDataAssociation,
    metaAssociation: IMetaAssociation,
    cardinality: Cardinality,
    associatedMetaObject: IMetaObject)
  extends DataMember
  with Serializable {

  def associatedEntityName: String = model.entity

  /**
    * @return the entity which contains the reference to this association
    */
  def containingEntity(service: PublishedODataService): DataEntity = service.entitiesByEntityName.getOrElse(
    model.getContainer.asInstanceOf[ModelDataEntity].entity,
    throw new DravivoRuntimeException(
      s"Cannot find containing entity for association $internalName within service ${service.name}."))

  /**
    * @param service The service containing the current association
    * @return the entity which this association points to, wrapped in either a Left (if the associated entity is not
    *         exposed by the service) or Right (if it is exposed).
    */
  def associatedEntity(service: PublishedODataService): Either[IMetaObject, DataEntity] =
    service.entitiesByEntityName.get(associatedEntityName) match {
      case Some(publishedEntity) => Right(publishedEntity)
      // An associated entity the service does not publish is still returned, as its runtime meta
      // object.
      case None => Left(associatedMetaObject)
    }

  /**
    * Uses some Dravivo-specific logic to determine whether the association is a OneToOne/ManyToOne or a OneTo/ManyToMany.
    *
    * @return true if the association is a OneToOne or a ManyToOne from {@param childMetaObject}'s perspective; otherwise
    *         false
    */
  def isSingleResult(childMetaObject: IMetaObject): Boolean = {
    // The Option turns a null lookup result into "not a parent".
    def isParentOf(metaAssociation: IMetaAssociation): Boolean =
      Option(childMetaObject.getMetaAssociationParent(metaAssociation.getName)).isDefined

    internalName.toString match {
      // These two names are matched before the association's type and owner are looked at, so they
      // always count as single.
      case "System.owner" | "System.changedBy" => true
      // Every type and owner pair except REFERENCE with BOTH or DEFAULT falls through to false, so
      // it is treated as a many-valued result.
      case _ => (metaAssociation.getType, metaAssociation.getOwner) match {
        case (AssociationType.REFERENCE, AssociationOwner.BOTH) => true
        // For a DEFAULT-owned reference, the result is single only when childMetaObject does not
        // list this association among its parent associations.
        case (AssociationType.REFERENCE, AssociationOwner.DEFAULT) =>
          !isParentOf(metaAssociation)
        case _ => false
      }
    }
  }

  def hasReadAccess(context: IContext): Boolean = metaAssociation.hasMetaDataAccess(context)

  /**
   * Even with metadata access, System.Thumbnail_Image never counts as readable.
   */
  def canRead(context: IContext): Boolean = hasReadAccess(context) && !isHiddenSystemAssociation(metaAssociation.getName)

  /**
   * For example, internalName "A.B" with entity "M.E" gives "A.B/M.E/", always with a trailing
   * slash.
   */
  def path: String = s"$internalName/$associatedEntityName/"

  def isSystemAssociation: Boolean = {
    val name = internalName.toString
    name == "System.owner" || name == "System.changedBy"
  }

  /**
    * The following associations should never be shown, so we cannot even filter on them.
    */
  private def isHiddenSystemAssociation(associationName: String): Boolean =
    associationName == "System.Thumbnail_Image"
}

object DataAssociation {
  def apply(model: ModelDataAssociation, metaObject: IMetaObject, core: ICore): DataAssociation = {

    // The parent-side lookup wins over the child side, and a name found on neither side aborts
    // construction with an exception.
    val metaAssociation = (Option(metaObject.getMetaAssociationParent(model.association))
    orElse Option(metaObject.getMetaAssociationChild(model.association))
      getOrElse (throw new DravivoRuntimeException(s"Cannot find a published association with name ${model.association}.")))
    val qualifiedName = QualifiedAssociationName(model.association)
    new DataAssociation(
      internalName = qualifiedName,
      model = model,
      metaAssociation = metaAssociation,
      cardinality = Cardinality(metaObject, metaAssociation, model),
      associatedMetaObject = core.getMetaObject(model.entity))
  }
}
