/*
 * Collects XPath query settings through chained setters that change private state, then turns that
 * state into a user action and runs it synchronously through the action manager. Each execute
 * method picks a schema-based action when a retrieval schema is set and a plain XPath action
 * otherwise, so amount, offset, sorting, depth and lock type reach only the plain actions.
 * Variables are copied with toMap when an action is built, so every setter must be called before
 * executing. Execution casts the given context to Context to reach the session's component.
 */
package com.dravivo.basis.action

import java.{util => javautil}

import scala.collection.mutable

import com.dravivo.basis.action.user._
import com.dravivo.basis.actionmanagement.ActionManager
import com.dravivo.basis.connectionbus.ConnectionBus
import com.dravivo.basis.connectionbus.data.DataTable
import com.dravivo.basis.connectionbus.requests.RetrievalSchema
import com.dravivo.basis.connectionbus.requests.types.GetRequest._
import com.dravivo.datastorage.{XPathQuery, XPathSchemaQuery}
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable
import com.dravivo.systemwideinterfaces.connectionbus.requests.{IRetrievalSchema, ISortExpression}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject, UserAction}

class InternalXPathQuery(xpath: String, actionManager: ActionManager)
    extends XPathQuery
    with XPathSchemaQuery {
  require(xpath != null, "XPath query should not be null")

  /**
   * Insertion order is kept so sort priority follows call order; adding an attribute again changes
   * its direction but keeps its first position.
   */
  private val sorts                         = mutable.LinkedHashMap[String, Boolean]()
  private val variables                     = mutable.Map[String, AnyRef]()
  /**
   * Unset amount and offset stay at -1 and are passed to the plain actions unchanged.
   */
  private var amount: Int                   = -1
  private var offset: Int                   = -1
  private var depth: Int                    = 0
  private var shouldRetrieveCount: Boolean  = false
  private var disableSecurity: Boolean      = false
  private var limitedXPath: Boolean         = false
  private var schema: Option[IRetrievalSchema] = None
  private var lockType: LockType            = NoLocking

  /**
   * Takes the connection bus from the context's session component and hands it, with the query
   * text, to the factory. The action is then run synchronously, so the aggregate value is returned
   * directly.
   */
  private def executeAggregate[A](
      context: IContext,
      createAction: (IContext, String, ConnectionBus) => UserAction[A]
  ): A = {
    require(context != null, "Context should not be null")
    val connectionBus = context.asInstanceOf[Context].getSession.getComponent.connectionBus
    val action        = createAction(context, xpath, connectionBus)
    actionManager.executeSync(action, true)
  }

  def setLockType(lockType: LockType): this.type = {
    this.lockType = lockType
    this
  }

  def setLimitedXPath(limitedXPath: java.lang.Boolean): this.type = {
    this.limitedXPath = limitedXPath
    this
  }

  def createAction(
      schemeManager: com.dravivo.basis.objectmanagement.SchemeManager,
      context: IContext
  ): UserAction[java.util.List[IDravivoObject]] = {
    schema match {
      case Some(s) =>
        new RetrieveXPathSchemaAction(
          schemeManager,
          context,
          xpath,
          variables.toMap,
          s.asInstanceOf[RetrievalSchema],
          shouldRetrieveCount,
          disableSecurity,
          limitedXPath
        )
      case None =>
        new RetrieveXPathAction(
          schemeManager,
          context,
          xpath,
          variables.toMap,
          amount,
          offset,
          getSorting,
          depth,
          0,
          limitedXPath,
          lockType
        )
    }
  }

  /**
   * Turns each flag into a direction word in insertion order, so name -> true followed by date ->
   * false gives (name, ASC), (date, DESC).
   */
  private def getSorting: Seq[(String, String)] = {
    sorts.map { case (k: String, v) =>
      (k, if (v) "ASC" else "DESC")
    }.toSeq
  }

  /**
   * Returns a raw DataTable instead of objects. It passes false where createAction passes
   * limitedXPath, so setLimitedXPath has no effect on raw queries.
   */
  private def createRawAction(context: Context): UserAction[DataTable] = {
    schema match {
      case Some(s) =>
        new RetrieveXPathSchemaRawAction(
          context,
          xpath,
          variables.toMap,
          shouldRetrieveCount,
          disableSecurity,
          false,
          s.asInstanceOf[RetrievalSchema]
        )
      case None =>
        new RetrieveXPathRawAction(
          context,
          xpath,
          variables.toMap,
          amount,
          offset,
          getSorting,
          depth,
          0,
          false,
          lockType
        )
    }
  }

  override def execute(context: IContext): java.util.List[IDravivoObject] = {
    require(context != null, "Context should not be null")
    // Depth must be at least 0 here, while executeRaw also accepts -1.
    require(depth >= 0, "Depth should be greater than or equal to 0")
    val schemeManager =
      context.asInstanceOf[Context].getSession.getComponent.schemeManager
    actionManager.executeSync(
      createAction(schemeManager, context),
      true
    )
  }

  override def executeRaw(context: IContext): IDataTable = {
    require(context != null, "Context should not be null")
    require(depth >= -1, "Depth should be greater than or equal to -1")
    actionManager.executeSync(
      createRawAction(context.asInstanceOf[Context]),
      true
    )
  }

  override def executeAggregateLong(context: IContext): Long = {
    // In the schema case the factory ignores the bus and casts the context to Context; the plain
    // case passes the bus through.
    schema match {
      case Some(s) =>
        executeAggregate(
          context,
          (ctxt, query, _) =>
            new RetrieveXPathAggregateSchemaAction(
              ctxt.asInstanceOf[Context],
              query,
              s,
              disableSecurity,
              false
            )
        )
      case None =>
        executeAggregate(
          context,
          (ctxt, query, bus) =>
            new RetrieveXPathAggregateActionLong(ctxt, query, bus)
        )
    }
  }

  override def executeAggregateDouble(context: IContext): Double = {
    // A set schema makes this throw IllegalArgumentException before anything runs;
    // executeAggregateDecimal has the same check.
    require(schema.isEmpty,
            "Retrieval schema not supported for Double aggregate")
    executeAggregate(
      context,
      (ctxt, query, bus) =>
        new RetrieveXPathAggregateActionDouble(ctxt, query, bus)
    )
  }

  def executeAggregateDecimal(context: IContext): java.math.BigDecimal = {
    require(schema.isEmpty,
            "Retrieval schema not supported for Decimal aggregate")
    executeAggregate(
      context,
      (ctxt, query, bus) =>
        new RetrieveXPathAggregateActionDecimal(ctxt, query, bus)
    )
  }

  override def setAmount(amount: Int): this.type = {
    this.amount = amount
    this
  }

  override def setOffset(offset: Int): this.type = {
    this.offset = offset
    this
  }

  /**
   * Each direction string is parsed, and only ASC gives an ascending sort, so {"name" -> "ASC"}
   * becomes addSort("name", true). Any value whose parsed direction is not ASC adds a descending
   * sort.
   */
  def addSorts(sort: javautil.Map[String, String]): this.type = {
    require(sort != null, "Sort expression should not be null")
    sort.forEach(
      (attribute, ascending) => {
        addSort(
          attribute,
          ISortExpression.SortDirection
            .parse(ascending) == ISortExpression.SortDirection.ASC
        )
      }
    )
    this
  }

  override def addSort(attribute: String, ascending: Boolean): this.type = {
    sorts += (attribute -> ascending)
    this
  }

  override def setDepth(depth: Int): this.type = {
    this.depth = depth
    this
  }

  override def setShouldRetrieveCount(
      shouldRetrieveCount: Boolean): this.type = {
    this.shouldRetrieveCount = shouldRetrieveCount
    this
  }

  /**
   * Once set, the schema cannot be cleared, and every later execution uses the schema actions.
   */
  override def setRetrievalSchema(schema: IRetrievalSchema): this.type = {
    require(schema != null, "Retrieval schema should not be null")
    this.schema = Some(schema)
    this
  }

  override def setDisableSecurity(disable: Boolean): this.type = {
    this.disableSecurity = disable
    this
  }

  override def setVariable(name: String, value: java.math.BigDecimal): this.type = {
    require(name != null, "name should not be null")
    variables += (name -> value)
    this
  }

  override def setVariable(name: String, value: Boolean): this.type = {
    require(name != null, "name should not be null")
    // The primitive is boxed so that it can be stored in the AnyRef map.
    variables += (name -> value.asInstanceOf[AnyRef])
    this
  }

  override def setVariable(name: String, value: Double): this.type = {
    require(name != null, "name should not be null")
    variables += (name -> value.asInstanceOf[AnyRef])
    this
  }

  override def setVariable(name: String, value: Int): this.type = {
    require(name != null, "name should not be null")
    variables += (name -> value.asInstanceOf[AnyRef])
    this
  }

  override def setVariable(name: String, value: Long): this.type = {
    require(name != null, "name should not be null")
    variables += (name -> value.asInstanceOf[AnyRef])
    this
  }

  override def setVariable(name: String, dravivoObject: IDravivoObject): this.type = {
    require(name != null, "name should not be null")
    // Stores the object's id rather than the object itself; a null object stores null under the
    // name.
    variables += (name -> Option(dravivoObject)
      .map(_.getId)
      .orNull)
    this
  }

  override def setVariable(name: String, identifier: IDravivoIdentifier): this.type = {
    require(name != null, "name should not be null")
    variables += (name -> identifier)
    this
  }

  override def setVariable(name: String, value: String): this.type = {
    require(name != null, "name should not be null")
    variables += (name -> value)
    this
  }

  override def setVariable(name: String, values: javautil.Collection[_]): this.type = {
    require(name != null, "name should not be null")
    variables += (name -> values)
    this
  }
}
