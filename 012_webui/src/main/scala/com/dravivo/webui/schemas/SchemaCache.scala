package com.dravivo.webui.schemas

import java.util.concurrent.ConcurrentHashMap

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.connectionbus.requests.RetrievalSchema
import com.dravivo.webui.internal.RetrievalQuery

/**
 * Generation schemas of the retrieval queries, built once per query id. The used attributes and
 * associations are paths that start with the entity, e.g. "M.Order/Total" and
 * "M.Order/M.Order_Customer/M.Customer".
 */
object SchemaCache {
  private val generationSchemas = new ConcurrentHashMap[(String, String), GenerationSchema]()

  def getGenerationSchema(query: RetrievalQuery): GenerationSchema = {
    val objectType = (query.usedAttributes ++ query.usedAssociations).headOption.map(_.split("/").head).getOrElse("")
    getGenerationSchema(query, objectType)
  }

  /**
   * Paths of another start entity (a specialisation retrieved by type) are read as if they started
   * at objectType. Associations without attributes retrieve the whole object on the other side.
   */
  private def getGenerationSchema(query: RetrievalQuery, objectType: String): GenerationSchema =
    generationSchemas.computeIfAbsent((query.queryId, objectType), _ => {
      def tail(path: String) = path.split("/").drop(1).mkString("/")
      val attributePaths = query.usedAttributes.map(tail)
      val associationPaths = query.usedAssociations.map(tail).filterNot(a => attributePaths.exists(_.startsWith(a + "/")))
      GridSchema.fromPaths(objectType, attributePaths ++ associationPaths)
    })

  /** A fresh retrieval schema on every call, as callers add sort and paging to it. */
  def getRetrievalSchema(query: RetrievalQuery, objectType: String, core: InternalCore): RetrievalSchema = {
    val retrievalSchema = GridSchema.toRetrievalSchema(getGenerationSchema(query, objectType), core)
    if (query.usedAttributes.isEmpty) retrievalSchema.getMetaPrimitiveNames.clear()
    retrievalSchema
  }
}
