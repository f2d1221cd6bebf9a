/*
 * Runs a retrieval request on the session component's connection bus and returns the raw data
 * table. The two public constructors build the request differently: one from OQL text with amount
 * and offset, the other from a caller-supplied GetRequest. Both become a PrepareRequest function
 * that is evaluated only inside executeAction, when the component's core and bus are at hand.
 */
package com.dravivo.basis.action.user

import com.dravivo.basis.action.Context
import com.dravivo.basis.connectionbus.ConnectionBus
import com.dravivo.basis.connectionbus.data.DataTable
import com.dravivo.basis.connectionbus.requests.ResultType
import com.dravivo.basis.connectionbus.requests.types.GetRequest
import com.dravivo.basis.component.{InternalCore, LocalComponent}
import com.dravivo.core.CoreException
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable
import com.dravivo.systemwideinterfaces.core.UserAction
import org.json.JSONObject

/**
 * The private primary constructor takes the deferred request builder, so callers can only use the
 * two auxiliary constructors.
 */
class RetrieveOQLDataTableAction private (creatingContext: Context, prepareRequest: RetrieveOQLDataTableAction.PrepareRequest) extends UserAction[IDataTable](
  creatingContext
) {

  def this(creatingContext: Context, oqlQuery: String, amount: Int, offset: Int) = {
    this(creatingContext, RetrieveOQLDataTableAction.queryRequest(oqlQuery, amount, offset))
    // Runs after the primary constructor, as Scala requires. No failure comes first, because the
    // closure does not read the query until execution.
    require(oqlQuery != null, "OQL query should not be null")
    setMetaInfo(new JSONObject().put("type", "RetrieveOQLDataTableAction").put("oqlQuery", oqlQuery).put("amount", amount).put("offset", offset))
  }

  def this(creatingContext: Context, request: GetRequest) {
    this(creatingContext, RetrieveOQLDataTableAction.customRequest(request))
    require(request != null, "RequestTemplate should not be null")
    setMetaInfo(new JSONObject().put("type", "RetrieveOQLDataTableAction").put("request", request.toString))
  }

  override def executeAction(): DataTable = {
    val component: LocalComponent = creatingContext.getSession.getComponent
    val connectionBus: ConnectionBus = component.connectionBus
    val request = prepareRequest(component.core, connectionBus)

    // Applied to both request kinds, so a custom request's result type and association depth are
    // always overwritten with raw and -1.
    request.setResultType(ResultType.RAW)
    request.getRetrievalSchema.setAssociationDepth(-1)
    // An empty response becomes a CoreException, and the cast expects the raw result to be a
    // DataTable.
    val result = connectionBus
      .doRequest(getContext(), request)
      .getOrElse(throw new CoreException("Query result is not valid"))
      .asInstanceOf[DataTable]
    result
  }
}

object RetrieveOQLDataTableAction {
  /**
   * A function from core and bus to a ready request, built per execution.
   */
  private type PrepareRequest = (InternalCore, ConnectionBus) => GetRequest

  /**
   * Mutates and returns the caller's own request, adding a fresh retrieval schema only when it has
   * none, so a schema the caller set keeps its amount and offset.
   */
  private def customRequest(getRequest: GetRequest): PrepareRequest = { (_: InternalCore, connectionBus: ConnectionBus) =>
    {
      if (getRequest.getRetrievalSchema == null)
        getRequest.setRetrievalSchema(connectionBus.createRetrievalSchema)
      getRequest
    }
  }

  /**
   * Each execution asks the core for a new OQL text request. A null from the core becomes a
   * CoreException before the schema and query are set.
   */
  private def queryRequest(oqlQuery: String, amount: Int, offset: Int): PrepareRequest = { (core: InternalCore, connectionBus: ConnectionBus) =>
    {
      val getRequest = core.createOQLTextGetRequest
      if (getRequest == null)
        throw new CoreException("Connectionbus could not create a valid request")

      val retrievalSchema = connectionBus.createRetrievalSchema
      retrievalSchema.setAmount(amount)
      retrievalSchema.setOffset(offset)
      getRequest.setRetrievalSchema(retrievalSchema)
      getRequest.setQuery(oqlQuery)
      getRequest
    }
  }
}
