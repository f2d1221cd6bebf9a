/*
 * Checks the ids and the retrieval schema as the action is built, then fetches each id through the
 * core with that schema and joins the results into one list. Building fails if any id is outside
 * the schema's entity or its subtypes, or if any schema in the tree names attributes.
 */
package com.dravivo.basis.action.user

import com.dravivo.basis.action.Context
import com.dravivo.basis.connectionbus.requests.{MetaAssociationSchema, RetrievalSchema}
import com.dravivo.basis.objectmanagement.SchemeManager
import com.dravivo.core.ICore
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject, UserAction}
import org.json.JSONObject

import scala.collection.JavaConverters._

class RetrieveIdListWithSchemaAction(context: Context, ids: List[IDravivoIdentifier], schema: RetrievalSchema,
                                     core: ICore, schemeManager: SchemeManager) extends UserAction[List[IDravivoObject]](context) {
  require(ids != null, "ids should not bbe null")
  require(schema != null, "schema should not be null")
  private val entity = schema.getMetaObjectName
  // The cheap equality test runs first, so the subclass lookup happens only for ids of another
  // type.
  require(ids.forall(id => entity == id.getObjectType || schemeManager.isSubClassOf(entity, id.getObjectType)), "all ids must be of (sub)type of schema's entity")
  require(collectNested(schema).forall(_.getMetaPrimitiveNames.isEmpty),
    "schema must not specify attributes")

  setMetaInfo(new JSONObject().put("type", "RetrieveIdListWithSchemaAction").put("ids", ids.map(_.toString)))

  override def executeAction(): List[IDravivoObject] = {
    // Results keep the order of ids; an id whose retrieve returns an empty list adds nothing.
    ids.flatMap((id: IDravivoIdentifier) => core.retrieveByIdWithSchema(context, id, schema).asScala)
  }

  /**
   * Walks the schema tree depth first, so with associations A (nesting C) and B it yields root, A,
   * C, B.
   */
  private def collectNested(schema: RetrievalSchema): Seq[RetrievalSchema] = {
    Seq(schema) ++
      schema.getMetaAssociationSchemas.asScala.flatMap((assocSchema: MetaAssociationSchema) => collectNested(assocSchema.getRetrievalSchema))
  }

}
