package com.dravivo.basis.component

import java.math.BigDecimal
import java.util
import java.util.concurrent.{Future => JFuture}

import com.dravivo.basis.action.{Context, InternalXPathQuery}
import com.dravivo.basis.action.user._
import com.dravivo.core.CoreException
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import scala.jdk.CollectionConverters._

/**
 * Shared data-access calls; every query method below builds a fresh InternalXPathQuery or a
 * dedicated action.
 */
private[component] trait DataXPathCore {
  // Can only be mixed into an InternalCore, which supplies cm, actionManager, doExecuteSync and
  // doExecuteAsync.
  self: InternalCore =>

  /**
    * Programmatically create an empty IRetrievalSchema. This schema can be used in an IQueryGetRequest.
    *
    * @return an empty retrieval schema
    */
  override def createRetrievalSchema() = cm.connectionBus.createRetrievalSchema()

  /**
    * Creates an XPathTextGetRequest which can be used to perform an XPath Query based on its
    * textual representation.
    *
    * WARNING: When using custom attributes the retrieved IDravivoObject(s) need to be processed
    * to make it accessible by their original names:
    * - <b>IDravivoObject.processKeysToOriginalAttributeNames()</b> should be called when working
    * with input parameters and non-persistable custom attributes created and modified in a second
    * phase.
    * - <b>IDravivoObject.processKeysToCustomAttributeNames()</b> should be called ONLY when retrieving
    * non-persistable custom attributes created with input parameters.
    *
    * @return a text get request
    */
  override def createXPathTextGetRequest = cm.connectionBus.createXPathTextGetRequest

  /**
   * A new query object per call, so amount, offset, sorts, depth, schema and security flags set by
   * one caller never carry over to another query.
   */
  override def createXPathQuery(xPath: String) = new InternalXPathQuery(xPath, actionManager)

  /**
    * Performs a retrieve-by-path operation, the most common way to retrieve objects
    * from the datastore. The source object needs to be passed in combination
    * with an association path. Can throw a CoreRuntimeException.
    */
  override def retrieveByPath(context: IContext, mxObject: IDravivoObject, path: String): util.List[IDravivoObject] =
    // Copying into an ArrayList hands callers a mutable list; a bare asJava view of an immutable
    // Scala collection would throw UnsupportedOperationException on add or remove.
    new util.ArrayList(doExecuteSync(
      new RetrieveByPathAction(this, context.asInstanceOf[Context], mxObject, path, None, false), withEvents = false).asJava)

  /**
   * Same as the three-argument form, but the self-association side is chosen by the caller instead
   * of being false.
   */
  override def retrieveByPath(context: IContext, mxObject: IDravivoObject, path: String, isSelfAssociationChild: Boolean): util.List[IDravivoObject] =
    new util.ArrayList(doExecuteSync(
      new RetrieveByPathAction(this, context.asInstanceOf[Context], mxObject, path, None, isSelfAssociationChild), withEvents = false).asJava)

  /**
   * Option(entity) turns a null entity into None, so null is accepted and gives the same action as
   * the overloads without an entity.
   */
  override def retrieveByPath(context: IContext, mxObject: IDravivoObject, path: String, entity: String, isSelfAssociationChild: Boolean): util.List[IDravivoObject] =
    new util.ArrayList(doExecuteSync(
      new RetrieveByPathAction(this, context.asInstanceOf[Context], mxObject, path, Option(entity), isSelfAssociationChild), withEvents = false).asJava)

  @throws(classOf[CoreException])
  override def retrieveXPathQuery(context: IContext, xpathQuery: String, amount: Int, offset: Int, sort: util.Map[String, String]): util.List[IDravivoObject] =
    // Delegates with depth 0.
    retrieveXPathQuery(context, xpathQuery, amount, offset, sort, 0)

  /**
    * Finds all objects of entityType. Can throw a CoreRuntimeException.
    * To work with large amounts of data use the XPath-interface below
    */
  override def retrieveXPathQuery(context: IContext, xpathQuery: String): util.List[IDravivoObject] =
    // Delegates with amount and offset of -1, a new empty sort map and depth 0; how -1 is treated
    // is left to InternalXPathQuery.
    retrieveXPathQuery(context, xpathQuery, -1, -1, new util.LinkedHashMap[String, String](), 0)

  /**
    * Performs an XPathQuery. XPathQueries are based on an 'xpathConstraint', which aims at the value you want to retrieve.
    * Generally, a constraint is placed between square brackets.
    *
    * To retrieve all Accounts:
    * //Customer/Administration.Account
    * To retrieve all Accounts with range [amount], starting from [offset]
    *
    * To retrieve only accounts with a certain limit, add a constraint
    * //Customer/Administration.Account[Limit > 1000]
    *
    * To work with Contexts in XPath, you can use [%CurrentUser] for logged in users and [%CurrentObject] for the current object
    * //Administration.Account[Administration.Account_User = '[%CurrentUser%]']
    *
    * If you supply no sortParameters, you might get objects in arbitrary order that can change on the next execution.
    * If you are reading multiple batches in a loop using offsets and limit, it's recommended to sort on id, which
    * will ensure that a record is not read twice or skipped in the loop, as the id is unique.
    *
    * sortParameters:
    * var sortParameters = new LinkedHashMap[String, String]();
    * sortParameters.put("name", "asc");
    * sortParameters.put("description", "desc");
    */
  @throws(classOf[CoreException])
  override def retrieveXPathQuery(context: IContext, xpathQuery: String, amount: Int, offset: Int, sort: util.Map[String, String], depth: Int): util.List[IDravivoObject] =
    // Each setter returns the query, so all settings are applied before execute runs. A
    // LinkedHashMap keeps the sort keys in insertion order, which gives their priority.
    createXPathQuery(xpathQuery).setAmount(amount).setOffset(offset).addSorts(sort).setDepth(depth).execute(context)

  /**
    * Performs an XPathQuery on an aggregation like 'count(Module.Entity)'.
    *
    * @return The result of the aggregation as Long value.
    */
  @throws(classOf[CoreException])
  override def retrieveXPathQueryAggregate(context: IContext, xpathQuery: String): Long =
    // Expects an aggregate expression that yields a whole number, such as count.
    createXPathQuery(xpathQuery).executeAggregateLong(context)

  /**
    * Performs an XPathQuery on an aggregation like 'sum(Module.Entity.Attribute)'.
    *
    * @return The result of the aggregation as Double value.
    */
  @throws(classOf[CoreException])
  override def retrieveXPathQueryAggregateDouble(context: IContext, xpathQuery: String): Double =
    createXPathQuery(xpathQuery).executeAggregateDouble(context)

  /**
    * Performs an XPathQuery on an aggregation like 'sum(Module.Entity.DecimalAttribute)'.
    *
    * @return The result of the aggregation as BigDecimal value.
    */
  override def retrieveXPathQueryAggregateDecimal(context: IContext, xpathQuery: String): BigDecimal =
    createXPathQuery(xpathQuery).executeAggregateDecimal(context)

  /**
    * Performs a raw XPath query based on a previously created IRetrievalSchema
    *
    * @return the retrieved rows in IDataRows or IDataTable
    */
  @throws(classOf[CoreException])
  override def retrieveXPathQueryRaw(context: IContext, xpathQuery: String, amount: Int, offset: Int,
                                     sort: util.Map[String, String], depth: Int): IDataTable = {
    createXPathQuery(xpathQuery).setAmount(amount).setOffset(offset).addSorts(sort).setDepth(depth).executeRaw(context)
  }

  /**
    * Performs an aggregate XPath query using the given retrieval schema.
    */
  @throws(classOf[CoreException])
  override def retrieveXPathQueryAggregateSchema(context: IContext, xpathQuery: String, retrievalSchema: IRetrievalSchema): Long =
    // Unlike retrieveXPathQueryAggregate, the caller's retrieval schema is attached before the
    // aggregate runs.
    createXPathQuery(xpathQuery).setRetrievalSchema(retrievalSchema).executeAggregateLong(context)

  /**
    * Performs an aggregate XPath query using the given retrieval schema, optionally without security.
    */
  @throws(classOf[CoreException])
  override def retrieveXPathQueryAggregateSchema(context: IContext, xpathQuery: String, retrievalSchema: IRetrievalSchema,
                                                 disableSecurity: Boolean): Long =
    // Same as the three-argument overload, but the security flag is passed through from the
    // caller.
    createXPathQuery(xpathQuery).setRetrievalSchema(retrievalSchema).setDisableSecurity(disableSecurity).executeAggregateLong(context)

  override def retrieveXPathQueryAggregateAsyncDouble(context: IContext, xpathQuery: String): JFuture[Double] = {
    // These checks run on the calling thread, so a null argument throws IllegalArgumentException
    // here rather than inside the returned Future.
    require(context != null, "Context should not be null")
    require(xpathQuery != null, "XPath query should not be null")

    doExecuteAsync(new RetrieveXPathAggregateActionDouble(context, xpathQuery, cm.connectionBus))
  }

  override def retrieveXPathQueryAggregateAsync(context: IContext, xpathQuery: String): JFuture[Long] = {
    // Validated on the calling thread before anything is scheduled, as in the Double variant.
    require(context != null, "Context should not be null")
    require(xpathQuery != null, "XPath query should not be null")

    doExecuteAsync(new RetrieveXPathAggregateActionLong(context, xpathQuery, cm.connectionBus))
  }

  /**
    * Async variant of retrieveXPathQuery.
    * Context and XPathQuery should be determined prior to calling, so they can be determined by the calling thread
    * instead of the execution-thread.
    *
    * @param context the context for retrieving data
    * @param xpathQuery the XPathQuery to use
    * @param amount amount of objects to retrieve
    * @param offset offset of objects to retrieve
    * @param sort sort expression
    * @param depth depth
    * @return
    */
  override def retrieveXPathQueryAsync(context: IContext, xpathQuery: String, amount: Int, offset: Int,
                                       sort: util.Map[String, String], depth: Int): JFuture[util.List[IDravivoObject]] = {
    require(context != null, "Context should not be null")
    require(xpathQuery != null, "XPath query should not be null")
    require(sort != null, "Sort expression should not be null")
    // Only depth is range-checked; amount and offset reach the action unchanged, e.g. amount 10
    // with offset 20.
    require(depth >= 0, "Depth should be greater than or equal to 0")

    // The Java sort map becomes a Scala sequence of (attribute, direction) pairs, keeping the
    // map's iteration order. The query parameters are always empty here and limitedXPath is
    // false.
    doExecuteAsync(new RetrieveXPathAction(cm.schemeManager, context, xpathQuery, Map.empty, amount, offset,
      sort.asScala.toSeq, depth, 0, limitedXPath = false))
  }

  /**
    * @param context the context for this query
    * @param xpathQuery the query text with optional parameters
    * @param retrievalSchema the schema
    * @param shouldRetrieveCount if true, the result should contain the totalCount property
    * @param disableSecurity disables all security behavior (including retrieve rights)
    * @return the retrieved objects, either as the objects themselves, or wrapped in a "ResultObject"
    */
  override def retrieveXPathSchema(context: IContext, xpathQuery: String,
                                   retrievalSchema: IRetrievalSchema,
                                   shouldRetrieveCount: Boolean,
                                   disableSecurity: Boolean): util.List[IDravivoObject] =
    // Security is disabled only for this query object, since each call builds a new one.
    createXPathQuery(xpathQuery).setRetrievalSchema(retrievalSchema).setShouldRetrieveCount(shouldRetrieveCount)
      .setDisableSecurity(disableSecurity).execute(context)

  /**
    * @param context the context for this query
    * @param xpathQuery the query text with optional parameters
    * @param shouldRetrieveCount if true, the result should contain the totalCount property
    * @param retrievalSchema a retrieval schema, for instance created with createRetrievalSchema
    * @return a data table with the resulting objects
    */
  override def retrieveXPathSchemaRaw(context: IContext, xpathQuery: String,
                                      shouldRetrieveCount: Boolean, retrievalSchema: IRetrievalSchema): IDataTable = {
    // Unlike retrieveXPathSchema, this returns the rows as an IDataTable instead of IDravivoObject
    // instances.
    createXPathQuery(xpathQuery).setShouldRetrieveCount(shouldRetrieveCount)
      .setRetrievalSchema(retrievalSchema).executeRaw(context)
  }

  /**
    *
    * @param context           The context for the retrieve operation.
    * @param mxObjects         A list of objects for which to perform the retrieve.
    * @param path              The path to retrieve over.
    * @param entity            An optional entity can be specified if the target of <code>path</code> is a generalization.
    * @param isSelfReferenceChild whether the objects are on the child side of a self reference
    */
  def retrieveBulkByPath(context: IContext, mxObjects: List[IDravivoObject], path: String, entity: Option[String] = None,
                         isSelfReferenceChild: Boolean = false): Map[IDravivoObject, List[IDravivoObject]] = {
    // Avoid executing action on empty input list.
    if (mxObjects.isEmpty)
      // An empty input gives an empty map, with no action created.
      Map.empty
    else
      // The result maps each source object to the objects reached from it over the path.
      new RetrieveBulkByPathAction(this, context, mxObjects, path, entity, isSelfReferenceChild).execute()
  }
}
