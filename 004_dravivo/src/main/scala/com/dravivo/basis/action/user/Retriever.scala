/*
 * Loads objects by identifier through the connection bus. retrieveFromDatabase builds an
 * identifier get request whose retrieval schema carries amount, offset and sort, sends it, and
 * turns each returned row into an object through the scheme manager. The three vals below call
 * getComponent while the trait is being initialized, so getComponent must already return a usable
 * component at that point.
 */
package com.dravivo.basis.action.user

import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.connectionbus.data.{DataRow, DataTable}
import com.dravivo.basis.connectionbus.requests.ResultType
import com.dravivo.basis.objectmanagement.DravivoObject
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression.SortDirection
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}

import scala.jdk.CollectionConverters._

trait Retriever {

  def getComponent: LocalComponent

  val logger = getComponent.core.getLogger("Core")
  val connectionBus = getComponent.connectionBus
  val schemeManager = getComponent.schemeManager

  protected def retrieveFromDatabase(context: IContext, ids: List[IDravivoIdentifier],
                                     amount: Long = -1, offset: Long = -1,
                                     sort: Map[String, String] = Map.empty): List[IDravivoObject] = {
    // An empty id list returns an empty result without sending any request.
    if (ids.isEmpty)
      return List.empty

    val request = connectionBus.createIdentifierGetRequest()
    request.setResultType(ResultType.ENTITY)
    request.setRetrievalSchema(createRetrievalSchema(amount, offset, sort))
    ids.foreach(request.addIdentifier)

    // A None result is only logged at debug level and gives an empty list, not an error.
    connectionBus.doRequest(context, request) match {
      case Some(dataTable) => buildObjects(context, dataTable).toList
      case _ =>
        logger.debug("Objects could not be retrieved for security reasons.")
        List.empty
    }
  }

  private def createRetrievalSchema(amount: Long, offset: Long, sort: Map[String, String]) = {
    val retrievalSchema = connectionBus.createRetrievalSchema
    retrievalSchema.setAmount(amount)
    retrievalSchema.setOffset(offset)
    sort.foreach {
      case (name, direction) =>
        // Only the exact string "asc" sorts ascending; any other value, such as "ASC", sorts
        // descending.
        retrievalSchema.addSortExpression(name, if (direction == "asc") SortDirection.ASC else SortDirection.DESC)
    }
    retrievalSchema
  }

  private def buildObjects(context: IContext, table: DataTable): Iterable[DravivoObject] = {
    def buildObject(row: IDataRow): DravivoObject = {
      val mxObject = schemeManager.getInstance(context, row.asInstanceOf[DataRow])
      mxObject.setInitialState()
      mxObject
    }

    // Each row of the table becomes one object, in table order.
    table.asScala.map(buildObject)
  }
}
