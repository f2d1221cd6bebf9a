/*
 * Derives the local result shape of a remote query. Selected single-name attributes are split into
 * plain attributes and associations using the entity's remote OData mapping. The target of each
 * association is described in full through all. A query that is not a SELECT gets the id and every
 * attribute.
 */
package com.dravivo.integration.data.odata.querySchema

import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.oqltree.{AttributeRef, SelectItem, SelectQuery}
import com.dravivo.datastorage.query.QueryDef
import com.dravivo.integration.data.internal.InternalIntegrationData
import com.dravivo.systemwideinterfaces.core.meta.{IMetaObject, IMetaPrimitive}

import scala.jdk.CollectionConverters._

/** A selected attribute: `name` in the entity, `alias` in the result; no primitive for the id. */
case class SchemaAttribute(alias: String, name: String, primitive: Option[IMetaPrimitive]) {
  def isId: Boolean = name == Model.IdAttributeName
}

/** The local shape of a remote query's result: the selected attributes and the expanded associations of an entity. */
case class SchemaEntity(entity: IMetaObject, attributes: Seq[SchemaAttribute], associations: Seq[SchemaAssociation])

object SchemaEntity {
  def apply(integrationData: InternalIntegrationData, queryDef: QueryDef, entity: IMetaObject): SchemaEntity = queryDef match {
    case q: SelectQuery =>
      // Only select items that reference a single attribute name are kept; functions and
      // multi-step paths are dropped.
      val names = q.select.collect { case SelectItem(AttributeRef(Seq(n)), alias) => alias -> n }
      build(integrationData, entity, names)
    case _ => all(integrationData, entity)
  }

  /** The id, all attributes and no associations. */
  def all(integrationData: InternalIntegrationData, entity: IMetaObject): SchemaEntity =
    build(integrationData, entity, (Model.IdAttributeName +: entity.getMetaPrimitives.asScala.map(_.getName).toSeq).map(n => n -> n))

  private def build(integrationData: InternalIntegrationData, entity: IMetaObject, names: Seq[(String, String)]): SchemaEntity = {
    val remote = integrationData.model.oDataEntitiesByEntityTypeName.get(entity.getName)
    // A name counts as an association only when the entity has a remote mapping that lists it. So
    // remote.get below runs only when a mapping exists.
    val (associationNames, attributeNames) = names.partition { case (_, n) => remote.exists(_.associations.contains(n)) }
    // The id never gets a primitive, whatever the meta object returns for its name.
    val attributes = attributeNames.map { case (alias, n) => SchemaAttribute(alias, n, Option(entity.getMetaPrimitive(n)).filter(_ => n != Model.IdAttributeName)) }
    SchemaEntity(entity, attributes, associationNames.map { case (_, n) =>
      val (navigation, target) = remote.get.associations(n)
      // The parent association is preferred; the child one is looked up only when no parent
      // association has that name.
      val association = Option(entity.getMetaAssociationParent(n)).getOrElse(entity.getMetaAssociationChild(n))
      SchemaAssociation(association, navigation, all(integrationData, integrationData.core.getMetaObject(target)))
    })
  }
}
