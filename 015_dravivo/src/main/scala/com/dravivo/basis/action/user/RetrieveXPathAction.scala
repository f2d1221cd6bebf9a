/*
 * Retrieves objects matching an XPath query by delegating the query to RetrieveXPathRawAction and
 * turning each returned row into an object through the scheme manager. All constructor arguments
 * are recorded as meta info for the action. The protected factory lets subclasses change how the
 * raw action is built.
 */
package com.dravivo.basis.action.user

import com.dravivo.basis.action.Context
import com.dravivo.basis.connectionbus.requests.types.GetRequest
import com.dravivo.basis.objectmanagement.SchemeManager
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, UserAction}
import org.json.JSONObject

import java.util

import scala.collection.immutable.ListMap
import scala.jdk.CollectionConverters._

/**
 * Get a list of objects given an xpath
 *
 * @param amount  - Number of results
 * @param offset  - Result offset
 * @param sort - List[Entity -> Sortorder(ascending/descending)]
 * @param depth 0 = only object, 1 is object + direct relations etc, -1 is all
 * @param timeout 0 is no timeout, >0 set timeout in milliseconds
 */
class RetrieveXPathAction(
  schemeManager: SchemeManager,
  creatingContext: IContext,
  val xpathQuery: String,
  val variables: Map[String, AnyRef],
  val amount: Int,
  val offset: Int,
  val sort: Seq[(String, String)],
  val depth: Int,
  val timeout: Int,
  val limitedXPath: Boolean,
  val lockType: GetRequest.LockType = GetRequest.NoLocking)
    extends UserAction[util.List[IDravivoObject]](creatingContext) {

  require(xpathQuery != null, "XPath query should not be null")
  require(sort != null, "Sort expression should not be null")

  // The sort pairs go through a ListMap so their order survives in the JSON. Variable values are
  // stringified with String.valueOf, so a null value is written as "null".
  setMetaInfo(
    new JSONObject()
      .put("type", "RetrieveXPathAction")
      .put("xpath", xpathQuery)
      .put("amount", amount)
      .put("offset", offset)
      .put("sort", sort.to(ListMap).asJava)
      .put("depth", depth)
      .put("timeout", timeout)
      .put("limitedXPath", limitedXPath)
      .put("lockType", lockType.toString)
      .put("variables", variables.view.mapValues(String.valueOf(_)).toMap.asJava)
  )

  override def executeAction(): util.List[IDravivoObject] = {

    val result = new util.ArrayList[IDravivoObject]
    // The raw action is run directly in this action's context, and a null result gives an empty
    // list rather than an error.
    Option(createRawAction().executeAction()).foreach(_.getRows.asScala.foreach {
      row =>
        val mxObject = schemeManager.getInstance(getContext(), row)
        // Each instance gets its initial state set before it is added, in row order.
        mxObject.setInitialState()
        result.add(mxObject)
    })

    result
  }

  /**
   * The cast fails if this action's context is not a Context.
   */
  protected def createRawAction() = new RetrieveXPathRawAction(getContext.asInstanceOf[Context], xpathQuery, variables, amount, offset, sort, depth, timeout, limitedXPath, lockType)
}
