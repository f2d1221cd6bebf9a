/*
 * Runs an XPath aggregate query on the connection bus and returns one Long from the first row and
 * first column of the result. executeAction calls retrieveAggregateNumber, which builds the
 * request and reads that value, then maps a missing value to 0 for queries starting with SUM and
 * to null for anything else. The timeout field is the only mutable state, so
 * setQueryExecutionTimeout must run before executeAction to affect the request.
 */
package com.dravivo.basis.action.user

import com.dravivo.basis.action.Context
import com.dravivo.basis.connectionbus.requests.ResultType
import com.dravivo.core.CoreException
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema
import com.dravivo.systemwideinterfaces.core.UserAction
import org.json.JSONObject

class RetrieveXPathAggregateSchemaAction(creatingContext: Context, xpathQuery: String, retrievalSchema: IRetrievalSchema, disableSecurity: Boolean, limitedXPath: Boolean = false) extends UserAction[java.lang.Long](creatingContext) {
  require(xpathQuery != null, "XPath query should not be null")
  require(retrievalSchema != null, "RetrievalSchema should not be null")

  /**
   * Passed unchanged to the request's query timeout; it stays 0 unless setQueryExecutionTimeout is
   * called first.
   */
  private var queryExecutionTimeout: Int = 0

  setMetaInfo(new JSONObject()
    .put("type", "RetrieveXPathAggregateSchemaAction")
    .put("xpath", xpathQuery)
    .put("schema", retrievalSchema.toString)
    .put("disableSecurity",disableSecurity))

  override def executeAction(): java.lang.Long = {
    retrieveAggregateNumber() match {
      case Some(retrievedNumber)                => retrievedNumber
      // A SUM without any result counts as 0
      case None if xpathQuery.startsWith("SUM") => 0L
      // Any other query with no value gives null, for example a MAX over zero matching rows.
      case _                                    => null
    }
  }

  def setQueryExecutionTimeout(timeout: Int): Unit = {
    this.queryExecutionTimeout = timeout
  }

  // Simplified aggregate function. Only returns one value, and does no grouping.
  private def retrieveAggregateNumber(): Option[Long] = {
    val connectionBus = creatingContext.getSession.getComponent.connectionBus

    val request = if (limitedXPath) connectionBus.createLimitedXPathTextGetRequest else connectionBus.createXPathTextGetRequest
    if (request eq null) throw new CoreException("Connectionbus could not create a valid request")
    request.setRetrieveCount(false)
    request.setRetrievalSchema(retrievalSchema)
    request.setResultType(ResultType.ENTITY)
    request.setQuery(xpathQuery)
    request.setQueryTimeout(queryExecutionTimeout)
    request.setSecurityDisabled(disableSecurity)
    // An absent table or one with no rows gives None; otherwise only row 0, column 0 is read, and
    // a null cell also gives None.
    connectionBus.doRequest(getContext(), request)
      .filter(!_.getRows.isEmpty)
      .flatMap { dataTable =>
        val row = dataTable.getRows.get(0)
        try Option(row.getValue[java.lang.Long](null, 0)).map(_.longValue)
        catch {
          // The boxed Long cast and longValue both sit inside the try, so a non-numeric cell
          // surfaces as a CoreException.
          case ex: ClassCastException => throw new CoreException("The value returned by the ConnectionBus is not a number")
        }
      }
  }
}
