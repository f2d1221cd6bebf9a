package com.dravivo.datastorage

import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema
import com.dravivo.systemwideinterfaces.core.IContext

/**
 * A retrieve by XPath with a retrieval schema, giving raw rows.
 */
trait XPathSchemaQuery {
  def setRetrievalSchema(schema: IRetrievalSchema): XPathSchemaQuery
  def setShouldRetrieveCount(shouldRetrieveCount: Boolean): XPathSchemaQuery
  def executeRaw(context: IContext): IDataTable
}
