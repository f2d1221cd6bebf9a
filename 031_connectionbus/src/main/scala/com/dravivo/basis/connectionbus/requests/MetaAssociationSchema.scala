package com.dravivo.basis.connectionbus.requests

/**
 * Retrieves the objects over one association with their own retrieval schema.
 */
trait MetaAssociationSchema {
  def getMetaAssociationName: String
  def getRetrievalSchema: RetrievalSchema
}
