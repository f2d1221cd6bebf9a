/*
 * Builds an XPath text get request on the session's connection bus, runs it and returns the
 * resulting DataTable, or null when the bus gives no result. The companion's withValues writes
 * offset, limit and sort into a RetrievalSchema before the primary constructor receives it, and
 * the paging overloads also keep the raw sort map for the meta info. Meta info is captured once at
 * construction. setCheckOnlyReadAccess and setQueryExecutionTimeout only take effect if called
 * before executeAction, which reads them while building the request.
 */
package com.dravivo.basis.action.user

import com.dravivo.basis.action.Context
import com.dravivo.basis.action.user.RetrieveXPathSchemaRawAction._
import com.dravivo.basis.connectionbus.data.DataTable
import com.dravivo.basis.connectionbus.requests._
import com.dravivo.basis.connectionbus.requests.types.GetRequest
import com.dravivo.core.CoreException
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression
import com.dravivo.systemwideinterfaces.core.UserAction
import org.json.JSONObject
import scala.jdk.CollectionConverters._
import scala.collection.immutable.ListMap

object RetrieveXPathSchemaRawAction {
  /**
   * Mutates the given schema in place and returns the same instance; each sort entry is parsed
   * with SortDirection.parse and added in the iteration order of the given map, so a map whose
   * order is unspecified yields sort expressions in that unspecified order.
   */
  def withValues(retrievalSchema: RetrievalSchema, offset: scala.Int, limit: scala.Int, sort: scala.collection.Map[String, String]): RetrievalSchema = {
    require(sort != null, "Sort should not be null")
    retrievalSchema.setOffset(offset)
    retrievalSchema.setAmount(limit)
    for ((memberName, direction) <- ListMap(sort.toSeq: _*)) {
      retrievalSchema.addSortExpression(memberName, ISortExpression.SortDirection.parse(direction))
    }
    retrievalSchema
  }
}

class RetrieveXPathSchemaRawAction(
  creatingContext: Context,
  xpathQuery: String,
  variables: Map[String, AnyRef],
  shouldRetrieveCount: scala.Boolean,
  disableSecurity: scala.Boolean,
  limitedXPath: scala.Boolean,
  retrievalSchema: RetrievalSchema,
  sortInfo: Option[scala.collection.Map[String, String]] = None) extends UserAction[DataTable](creatingContext) {

  require(xpathQuery != null, "XPath query should not be null")
  require(retrievalSchema != null, "RetrievalSchema should not be null")

  // Sort is recorded as the caller's raw map converted to a Java map when one was given, otherwise
  // as whatever the schema already holds; later schema changes are not reflected here.
  setMetaInfo(new JSONObject()
    .put("type", "RetrieveXPathSchemaRawAction")
    .put("xpath", xpathQuery)
    .put("returnsCount", shouldRetrieveCount)
    .put("amount", retrievalSchema.getAmount)
    .put("offset", retrievalSchema.getOffset)
    .put("sort", sortInfo.fold(retrievalSchema.getSortExpressions.asInstanceOf[Any]) { _.asJava })
  )

  def this(creatingContext: Context,
           xpathQuery: String,
           shouldRetrieveCount: scala.Boolean,
           disableSecurity: scala.Boolean,
           retrievalSchema: RetrievalSchema,
           limitedXPath: scala.Boolean) {
    this(creatingContext, xpathQuery, Map.empty[String, AnyRef], shouldRetrieveCount, disableSecurity, limitedXPath, retrievalSchema)
  }

  def this(creatingContext: Context,
           xpathQuery: String,
           variables: Map[String, AnyRef],
           shouldRetrieveCount: scala.Boolean,
           disableSecurity: scala.Boolean,
           retrievalSchema: RetrievalSchema,
           offset: scala.Int,
           limit: scala.Int,
           sort: scala.collection.Map[String, String]) {
    // This overload always uses the full XPath request, never the limited one.
    this(creatingContext, xpathQuery, variables, shouldRetrieveCount, disableSecurity, false, withValues(retrievalSchema, offset, limit, sort), Some(sort))
  }

  def this(creatingContext: Context,
           xpathQuery: String,
           shouldRetrieveCount: scala.Boolean,
           disableSecurity: scala.Boolean,
           retrievalSchema: RetrievalSchema,
           offset: scala.Int,
           limit: scala.Int,
           sort: scala.collection.Map[String, String],
           limitedXPath: scala.Boolean) {
    this(creatingContext, xpathQuery, Map.empty[String, AnyRef], shouldRetrieveCount, disableSecurity, limitedXPath, withValues(retrievalSchema, offset, limit, sort), Some(sort))
  }

  private var checkOnlyReadAccess: scala.Boolean = false
  /**
   * Passed to setQueryTimeout as 0 unless setQueryExecutionTimeout was called first.
   */
  private var queryExecutionTimeout: scala.Int = 0

  override def executeAction(): DataTable = {
    val component = creatingContext.getSession.getComponent
    val connectionBus = component.connectionBus
    // The limited flag picks which request factory of the connection bus is used; either may
    // return null, checked next.
    val request = if (limitedXPath) connectionBus.createLimitedXPathTextGetRequest else connectionBus.createXPathTextGetRequest
    if (request == null) throw new CoreException("Connectionbus could not create a valid request")
    request.setQuery(xpathQuery)
    RetrieveXPathRawAction.setVariables(request, variables)
    request.setRetrieveCount(shouldRetrieveCount)
    request.setSecurityDisabled(disableSecurity)
    request.setRetrievalSchema(retrievalSchema)
    // A distinct schema asks for RAW rows, any other for ENTITY results; the Option guard only
    // matters if the schema were null, which the constructor's require already rules out.
    val resultType = if (Option(retrievalSchema).exists(_.isDistinct)) ResultType.RAW else ResultType.ENTITY
    request.setResultType(resultType)
    // Without the flag the request keeps its default access rights to retrieve.
    if (checkOnlyReadAccess) request.setAccessRightsToRetrieve(GetRequest.ReadAccess)
    request.setQueryTimeout(queryExecutionTimeout)
    val result = connectionBus.doRequest(getContext, request)
    // An empty result is only logged at debug level on the "Core" logger, and the caller receives
    // null.
    if (result.isEmpty) component.core.getLogger("Core").debug("Query result is not valid.")
    result.orNull
  }

  def setCheckOnlyReadAccess(check: scala.Boolean): Unit = {
    this.checkOnlyReadAccess = check
  }

  def setQueryExecutionTimeout(timeout: scala.Int): Unit = {
    this.queryExecutionTimeout = timeout
  }

}
