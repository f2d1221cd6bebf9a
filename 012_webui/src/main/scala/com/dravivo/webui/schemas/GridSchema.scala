package com.dravivo.webui.schemas

import java.util.UUID

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.connectionbus.MetaAssociationSchemaImpl
import com.dravivo.basis.connectionbus.requests.RetrievalSchema
import com.dravivo.util.paths.AttributePath
import com.dravivo.webui.model.forms.ModelColumnGrid

object GridSchema {

  /**
   * Column paths are either a qualified attribute of the grid entity or association/entity pairs followed
   * by one, e.g. "M.Order_Customer/M.Customer/M.Customer.Name", read as "M.Order_Customer/M.Customer/Name".
   */
  def apply(grid: ModelColumnGrid, core: InternalCore): GridSchema =
    new GridSchema(grid.id, fromPaths(grid.entity, grid.columns.map(c => AttributePath(grid.entity + "/" + c.attributePath).sortOrderPath)), core)

  def fromPaths(objectType: String, paths: Seq[String]): GenerationSchema = {
    val split = paths.filter(_.nonEmpty).map(_.split("/").toList)
    val attributes = split.collect { case attribute :: Nil => AttributeMember(attribute) }.distinct
    val associations = split.collect { case association :: target :: rest => (association, target, rest.mkString("/")) }
      .groupBy(t => (t._1, t._2)).toSeq
      .map { case ((association, target), ts) => AssociationMember(association, fromPaths(target, ts.map(_._3))) }
    GenerationSchema(objectType, attributes ++ associations)
  }

  /** Only the named attributes are retrieved, and each association member becomes an association schema. */
  def toRetrievalSchema(schema: GenerationSchema, core: InternalCore): RetrievalSchema = {
    val retrievalSchema = core.createRetrievalSchema()
    retrievalSchema.setMetaObjectName(schema.objectType)
    schema.members.foreach {
      case AttributeMember(name) => retrievalSchema.addMetaPrimitiveName(name)
      case AssociationMember(name, nested) =>
        retrievalSchema.getMetaAssociationSchemas.add(MetaAssociationSchemaImpl(name, toRetrievalSchema(nested, core)))
    }
    retrievalSchema
  }
}

class GridSchema(val id: UUID, val generationSchema: GenerationSchema, core: InternalCore) {

  /**
   * Virtual attributes are computed on instantiated objects only, so such a grid retrieves full
   * objects.
   */
  lazy val hasVirtualAttributes: Boolean = hasVirtual(generationSchema)

  private def hasVirtual(schema: GenerationSchema): Boolean = schema.members.exists {
    case AttributeMember(name) => Option(core.getMetaObject(schema.objectType).getMetaPrimitive(name)).exists(_.isVirtual)
    case AssociationMember(_, nested) => hasVirtual(nested)
  }

  /** A new schema on each call, as callers add sort, paging and aggregates to it. */
  def createRetrievalSchema(): RetrievalSchema = GridSchema.toRetrievalSchema(generationSchema, core)
}
