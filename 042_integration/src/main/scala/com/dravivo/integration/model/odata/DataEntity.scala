/*
 * Wraps a published REST resource and its meta object as an OData-style entity, answering member
 * lookup, key, access, change and selection questions. The companion apply resolves the meta
 * object from the core and builds one member per child of the resource's data entity, keeping the
 * child order. The case-class methods then only filter that members vector. Read access combines
 * the per-member checks with an optional selection list.
 */
package com.dravivo.integration.model.odata

import com.dravivo.basis.component.InternalCore
import com.dravivo.integration.model.rest.{ModelChangeNotSupported, ModelPublishedRestResource}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject

case class DataEntity(internalName: String,
                      members: Vector[DataMember],
                      model: ModelPublishedRestResource,
                      metaObject: IMetaObject) {

  def exposedName: String = model.exposedName

  def attributes: Vector[DataAttribute] = members collect { case attr: DataAttribute => attr }

  def associations: Vector[DataAssociation] = members collect { case ass: DataAssociation => ass }

  def systemIdAttributes: Vector[DataSystemId] = members collect { case sid: DataSystemId => sid }

  def isPersistable: Boolean = metaObject.isPersistable

  /**
   * Only attributes and associations are matched by internal name, so system ids and any other
   * member kinds are never returned here.
   */
  def getMember(internalName: String): Option[DataMember] =
    members collectFirst {
      case attr: DataAttribute if attr.internalName == internalName => attr
      case ass: DataAssociation if ass.internalName.toString == internalName => ass
    }

  def getAssociationByExposedName(exposedName: String): Option[DataAssociation] =
    members collectFirst { case ass: DataAssociation if ass.exposedName == exposedName => ass }

  def getAssociationByInternalName(internalName: String): Option[DataAssociation] =
    members collectFirst { case ass: DataAssociation if ass.internalName.toString == internalName => ass }

  /**
   * A lone key member that is a system id gives Left. Any other non-empty key set gives Right
   * holding just its DataAttribute entries, so keys [sid] give Left(sid) while keys [sid, a] give
   * Right([a]). An entity with no key members throws.
   */
  def keyMembers: Either[DataSystemId, Seq[DataAttribute]] = members filter (_.model.isKey) match {
    case Seq(sysId: DataSystemId) => Left(sysId)
    case attrs if attrs.nonEmpty  => Right(attrs collect { case da: DataAttribute => da })
    case _ =>
      throw new DravivoRuntimeException(s"Invalid model: cannot find key attributes for entity $internalName.")
  }

  def getReadableAttributes(selection: List[String])(context: IContext): Vector[DataAttribute] =
    attributes filter (_.canRead(context)) filter isSelected(selection)

  def hasFilteredSystemIdAttribute(selection: List[String]): Boolean =
    systemIdAttributes exists isSelected(selection)

  def getReadableAssociations(selection: List[String])(context: IContext): Vector[DataAssociation] =
    associations filter (_.canRead(context)) filter isSelected(selection)

  /**
   * Calls keyMembers, so an entity without keys throws here. A system-id key needs no read check,
   * but every attribute key must be readable.
   */
  def hasMetaDataAccess(context: IContext): Boolean =
    metaObject.hasMetaDataAccess(context) &&
      (keyMembers match {
        case Left(_)      => true
        case Right(attrs) => attrs forall (_.hasReadAccess(context))
      })

  /**
   * Each change operation is allowed unless its mode is ModelChangeNotSupported.
   */
  def updatable: Boolean = !model.updateMode.isInstanceOf[ModelChangeNotSupported]

  def insertable: Boolean = !model.insertMode.isInstanceOf[ModelChangeNotSupported]

  def deletable: Boolean = !model.deleteMode.isInstanceOf[ModelChangeNotSupported]

  // An empty selection selects every member; associations match on their path prefix.
  private def isSelected(selection: List[String])(member: DataMember): Boolean = (selection, member) match {
    case (Nil, _)                  => true
    // Selection "Owner/Name" selects the association Owner but not a primitive named Owner, since
    // primitives need an exact entry.
    case (items, assoc: DataAssociation) => items exists (_.startsWith(s"${assoc.internalName}/"))
    case (items, prim: DataPrimitive)    => items contains prim.internalName
  }
}

object DataEntity {

  def apply(core: InternalCore,
            resource: ModelPublishedRestResource,
            enumerations: Seq[PublishedODataEnumeration]): DataEntity = {
    // The meta object's name becomes the entity's internal name and is passed to each member.
    val metaObject = core.getMetaObject(resource.dataEntity.entity)

    DataEntity(internalName = metaObject.getName,
               members = resource.dataEntity.childMembers.map { DataMember(metaObject, _, enumerations, core) }.toVector,
               model = resource,
               metaObject = metaObject)
  }
}
