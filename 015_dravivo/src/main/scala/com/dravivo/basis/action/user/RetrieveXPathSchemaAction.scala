/*
 * Turns XPath query results into IDravivoObjects. executeAction builds a
 * RetrieveXPathSchemaRawAction through createRawAction and calls its executeAction directly. It
 * then converts each returned row with the scheme manager and calls setInitialState on each object
 * before collecting it. createRawAction is protected and not final, so a subclass can replace the
 * raw step.
 */
package com.dravivo.basis.action.user

import com.dravivo.basis.connectionbus.requests.RetrievalSchema
import com.dravivo.basis.objectmanagement.SchemeManager
import com.dravivo.systemwideinterfaces.core.UserAction
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import org.json.JSONObject

import scala.jdk.CollectionConverters._

/**
 * Runs an XPath query through RetrieveXPathSchemaRawAction and turns each returned row into an
 * IDravivoObject.
 */
class RetrieveXPathSchemaAction(
  schemeManager: SchemeManager,
  creatingContext: IContext,
  val xpathQuery: String,
  val variables: Map[String, Object],
  val retrievalSchema: RetrievalSchema,
  val shouldRetrieveCount: Boolean,
  val disableSecurity: Boolean,
  val limitedXPath: Boolean
) extends UserAction[java.util.List[IDravivoObject]](creatingContext) {

  require(xpathQuery != null, "XPath query should not be null")
  require(retrievalSchema != null, "RetrievalSchema should not be null")

  // Paging and sort values in the metadata are read from the retrieval schema, so they reflect its
  // state when the action is constructed.
  setMetaInfo(
    new JSONObject()
      .put("type", "RetrieveXPathSchemaAction")
      .put("xpath", xpathQuery)
      .put("returnsCount", shouldRetrieveCount)
      .put("amount", retrievalSchema.getAmount)
      .put("offset", retrievalSchema.getOffset)
      .put("sort", retrievalSchema.getSortExpressions)
      .put("limitedXPath", limitedXPath)
  )

  override def executeAction(): java.util.List[IDravivoObject] = {
    val result = new java.util.ArrayList[IDravivoObject]()

    // A null table yields an empty list rather than null.
    for (table <- Option(createRawAction().executeAction())) {
      table.getRows.asScala.foreach { row =>
        val mxObject = schemeManager.getInstance(getContext, row)
        mxObject.setInitialState()
        result.add(mxObject)
      }
    }

    result
  }

  /**
   * The context is converted with toContext, and retrievalSchema moves to the last argument,
   * unlike this class's constructor order.
   */
  protected def createRawAction(): RetrieveXPathSchemaRawAction =
    new RetrieveXPathSchemaRawAction(
      toContext(getContext),
      xpathQuery,
      variables,
      shouldRetrieveCount,
      disableSecurity,
      limitedXPath,
      retrievalSchema
    )
}
