/*
 * Runs a raw XPath query and returns the DataTable from the connection bus, or null when the bus
 * gives no result. executeAction fills a request with the query, bound variables, timeout and lock
 * type. It then builds a fresh retrieval schema holding amount, offset, association depth and the
 * sort terms that addSortExpressions keeps after dropping virtual attributes. The companion's
 * setVariables turns a Scala map into the request's parameter map.
 */
package com.dravivo.basis.action.user

import com.dravivo.basis.action.Context
import com.dravivo.basis.connectionbus.requests.ResultType
import com.dravivo.basis.connectionbus.requests.RetrievalSchema
import com.dravivo.basis.connectionbus.data.DataTable
import com.dravivo.basis.connectionbus.requests.types.GetRequest
import com.dravivo.basis.connectionbus.requests.types.XPathTextGetRequest
import com.dravivo.basis.objectmanagement.SchemeManager
import com.dravivo.core.CoreException
import com.dravivo.systemwideinterfaces.connectionbus.requests.IParameterMap
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression
import com.dravivo.systemwideinterfaces.core.UserAction
import org.json.JSONObject

import scala.jdk.CollectionConverters._

class RetrieveXPathRawAction(creatingContext: Context, xpathQuery: String, variables: Map[String, AnyRef], amount: Int, offset: Int, sort: Seq[(String, String)], depth: Int, timeout: Int, limitedXPath: Boolean = false, lockType: GetRequest.LockType = GetRequest.NoLocking) extends UserAction[DataTable](creatingContext) {

  require(xpathQuery != null, "XPath query should not be null")
  require(sort != null, "Sort expression should not be null")

  setMetaInfo(new JSONObject()
    .put("type", "RetrieveXPathRawAction")
    .put("xpath", xpathQuery)
    .put("amount", amount)
    .put("offset", offset)
    .put("sort", sort.to(collection.immutable.ListMap).asJava: AnyRef)
    .put("depth", depth)
    .put("timeout", timeout)
    .put("lockType",lockType.toString))

  override def executeAction(): DataTable = {
    val component = creatingContext.getSession.getComponent
    val connectionBus = component.connectionBus

    val request = if (limitedXPath) connectionBus.createLimitedXPathTextGetRequest else connectionBus.createXPathTextGetRequest
    if (request eq null) throw new CoreException("Connectionbus could not create a valid request")
    request.setQuery(xpathQuery)
    RetrieveXPathRawAction.setVariables(request, variables)
    request.setResultType(ResultType.ENTITY)
    request.setQueryTimeout(timeout)
    request.setLockType(lockType)
    // The retrieval schema is created here rather than passed in, so paging, depth and sorting
    // come only from the constructor arguments.
    val retrievalSchema = connectionBus.createRetrievalSchema
    retrievalSchema.setAmount(amount)
    retrievalSchema.setOffset(offset)
    retrievalSchema.setAssociationDepth(depth)
    // Sorting is skipped entirely when there are no terms, which also avoids the meta-object
    // lookup on the query text.
    if (sort.nonEmpty)
      addSortExpressions(component.schemeManager, retrievalSchema)

    request.setRetrievalSchema(retrievalSchema)
    val result = connectionBus.doRequest(getContext, request)
    if (result.isEmpty) component.core.getLogger("Core").debug("Query result is not valid.")
    result.orNull
  }

  private def addSortExpressions(schemeManager: SchemeManager, retrievalSchema: RetrievalSchema) = {
    // The object type is cut from the query text, for example "//Shop.Order[Total > 5]" gives
    // beginIndex 2 and endIndex 12, so the type is "Shop.Order"; trim removes any space before
    // "[".
    val endIndex = xpathQuery.indexOf("[")
    val beginIndex = if (xpathQuery.indexOf("//") > -1) "//".length else 0
    val objectType = if (endIndex != -1) xpathQuery.substring(beginIndex, endIndex) else xpathQuery.substring(beginIndex)
    val metaObject = schemeManager.getMetaObject(objectType.trim)
    // Filter out sort terms that reference virtual attributes, they cannot be retrieved from the DB so shouldn't be added
    for ((memberName, direction) <- sort) {
      val parts = memberName.split("/")
      // A one-part name is looked up on the query's own object. Three or more parts use the
      // second-to-last segment as the object type and the last as the attribute, so "A/B/C" checks
      // attribute C on B. Two parts are never checked.
      val primitive = parts.length match {
        case 1 =>
          Option(metaObject.getMetaPrimitive(memberName))

        case n if n >= 3 =>
          val referredObject = schemeManager.getMetaObject(parts(parts.length - 2))
          Option(referredObject.getMetaPrimitive(parts(parts.length - 1)))

        case _ =>
          None
      }

      // Couldn't find spec or it's not virtual, so let's add it
      if (primitive.forall(!_.isVirtual))
        retrievalSchema.addSortExpression(memberName, ISortExpression.SortDirection.parse(direction))
    }
  }

}

object RetrieveXPathRawAction {
  /**
   * With an empty map the request gets no parameter map at all.
   */
  def setVariables(request: XPathTextGetRequest, variables: Map[String, AnyRef]): Unit = {
    if (variables.nonEmpty) {
      val parameters = request.createParameterMap
      variables.foreach { case (key, value) => setParameter(parameters, key, value) }
      request.setParameters(parameters)
    }
  }

  private def setParameter(parameters: IParameterMap, key: String, value: AnyRef): Unit = value match {
    // The List case must come before Collection because every List is a Collection. Lists are
    // passed as they are, other Java collections are copied into an ArrayList, and anything else,
    // Scala collections included, is stored as a single value.
    case value: java.util.List[_] =>
      parameters.putCollection(key, value)
    case value: java.util.Collection[_] =>
      parameters.putCollection(key, new java.util.ArrayList[Any](value))
    case _ =>
      parameters.put(key, value)
  }
}
