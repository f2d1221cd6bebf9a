/*
 * Turns configured XPath queries into data retrievals for the web UI and wraps the outcome as a
 * QueryResult. prepareXPath substitutes request parameters into the constraint. retrieveByXPath
 * then chooses between one query and an ids-first query, pages through retrieveWithHasMore, and
 * passes every raw query to retrieveByXPathRaw, which runs a RetrieveXPathSchemaRawAction.
 * Selected attributes give a partial result; otherwise whole objects, plus those nested through
 * reference members, give a full result. retrieveByEntityPath separately walks association paths
 * from a root object.
 */
package com.dravivo.webui

import com.dravivo.basis.action.Context
import com.dravivo.basis.action.user.RetrieveXPathSchemaRawAction
import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.connectionbus.data.DataRow
import com.dravivo.basis.connectionbus.requests.RetrievalSchema
import com.dravivo.basis.objectmanagement.SchemeManager
import com.dravivo.basis.value.{EmptyValue, IdentifierValue, ListValue, DravivoValue, ObjectValue, RefSetValue}
import com.dravivo.core.objectmanagement.member.{DravivoObjectReference, DravivoObjectReferenceSet}
import com.dravivo.datastorage.model.Model
import com.dravivo.languages.mxpath.MxPathASTBuilder
import com.dravivo.objectmanagement.meta.metamodel.IMetaObjectExt
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression.SortDirection
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}
import com.dravivo.util.paths.MetaObjectPath
import com.dravivo.webui.actions.ActionUtil
import com.dravivo.webui.internal.RetrievalQuery
import com.dravivo.webui.schemas.SchemaCache

import scala.jdk.CollectionConverters._

class RetrieveUtils(core: InternalCore, schemeManager: SchemeManager) {

  private val CURRENT_OBJECT = "CurrentObject"
  /**
   * Literal, quotes included, that configured constraints use for the current object's numeric id.
   */
  private val CURRENT_OBJECT_TOKEN = s"'[%$CURRENT_OBJECT%]'"

  /**
   * Only the part from the first '[' onward is rewritten; a query without '[' passes through
   * unchanged, and extraXPath is appended in both cases. List parameters are not written into the
   * text: each becomes a generated variable p0, p1, ... in the returned map. Objects and simple
   * values are written in directly.
   */
  def prepareXPath(xpath: String, extraXPath: Option[String],
                   requestParams: Map[String, DravivoValue]): (String, Map[String, DravivoValue]) = {
    val xpathVariables = collection.mutable.Map[String, DravivoValue]()
    val processedXPath = if (xpath.contains('[')) {
      val (xpathQuery, configuredConstraint) = xpath.splitAt(xpath.indexOf('['))
      val constraintWithCurrentObject = if (configuredConstraint.contains(CURRENT_OBJECT_TOKEN)) {
        // Falls back to NULL when CurrentObject is missing or not an object, so the token is
        // replaced either way.
        val currentObjectStr = requestParams.get(CURRENT_OBJECT).collect {
            case x: ObjectValue => x.value.getId.toLong.toString
          }
          .getOrElse("NULL")
        configuredConstraint.replace(CURRENT_OBJECT_TOKEN, currentObjectStr)
      } else configuredConstraint
      val constraintWithVariables = MxPathASTBuilder.replaceVariables(expr => {
        // Example: $Obj/Name looks up parameter Obj$Name, while $Obj and $Obj/id both look up Obj.
        val paramName = expr.variableName +
          expr.pathSegments.headOption.filter(_ != "id").map(x => "$" + x).getOrElse("")
        requestParams.get(paramName) match {
          case Some(ListValue(mxobjs)) =>
            val variableName = "p" + xpathVariables.size
            xpathVariables += (variableName -> RefSetValue(mxobjs.asScala.map(_.getId).toList))
            "$" + variableName
          case Some(ObjectValue(mxobj)) =>
            MxPathASTBuilder.formatMemberValue(IdentifierValue(mxobj.getId))
          case Some(simpleValue) =>
            MxPathASTBuilder.formatMemberValue(simpleValue)
          // An unknown parameter becomes the empty value instead of failing.
          case None =>
            MxPathASTBuilder.formatMemberValue(EmptyValue)
        }
      }, constraintWithCurrentObject)

      xpathQuery + constraintWithVariables
    } else xpath
    (processedXPath + extraXPath.getOrElse(""), xpathVariables.toMap)
  }

  /**
   * Reads the path as association/target pairs, so A_B/Mod.B/B_C/Mod.C is two hops. Each hop
   * follows the association from every object reached so far, so one object can appear several
   * times. The path needs an even number of segments.
   */
  def retrieveByEntityPath(context: Context, rootObject: IDravivoObject, entityPath: String): List[IDravivoObject] = {
    entityPath.split("/")
      .grouped(2)
      .foldLeft(List(rootObject)) { (resultsSoFar, ss) =>
        ss match {
          case Array(association, target) =>
            resultsSoFar.flatMap(x =>
              core.retrieveByPath(context, x, association, target, false).asScala)
        }
      }
  }

  def retrieveByXPath(context: Context,
                      xpath: String,
                      xpathVariables: Map[String, DravivoValue],
                      query: RetrievalQuery,
                      offset: Option[Long],
                      amount: Option[Long],
                      sortParams: Seq[(String, SortDirection)],
                      wantCount: Boolean): QueryResult = {

    val entity = ActionUtil.getObjectType(xpath)
    // Counting is requested only when the caller wants it and the entity's meta object is
    // countable.
    val requestCount = wantCount && schemeManager.getMetaObject(entity).asInstanceOf[IMetaObjectExt].isCountable
    // Distinct first association name of each used association path, compared below against the
    // schema's association schemas.
    val firstStepAssociations = query
      .usedAssociations
      .map(path => MetaObjectPath(path).steps.head.associationName)
      .distinct

    val retrievalSchema = SchemaCache.getRetrievalSchema(query, entity, core)
    sortParams.foreach { case (attribute, direction) =>
      retrievalSchema.addSortExpression(attribute, direction)
    }

    val (rows, resultIds, hasMoreItems, count) = {
      // One query suffices when attributes are selected or the schema has exactly one association
      // schema per first-step association. Otherwise ids are fetched first and the objects are
      // loaded per type.
      if (query.usedAttributes.nonEmpty || retrievalSchema.getMetaAssociationSchemas.size == firstStepAssociations.length) {
        val (rows, hasMoreItems, count) = retrieveWithHasMore(
          context, xpath, xpathVariables, retrievalSchema, offset, amount, requestCount)
        (rows, rows.map(_.getPrimaryKeyValue[IDravivoIdentifier]), hasMoreItems, count)
      } else {
        retrieveGroupedByObjectType(context, query, xpath, xpathVariables, offset, amount, requestCount, retrievalSchema)
      }
    }

    val objects = {
      rows.map(row => schemeManager.getInstance(context, row)).toSeq
    }

    // Without selected attributes whole objects are returned; when associations were used, objects
    // reached through reference members are added and duplicates removed.
    if (query.usedAttributes.isEmpty) {
      val flattenedObjects = {
        if (query.usedAssociations.isEmpty)
          objects
        else
          ActionUtil.deduplicate(objects.flatMap(flattenNestedObjects(context, _)))
      }
      FullQueryResult(resultIds, flattenedObjects, hasMoreItems, count)
    } else {
      PartialQueryResult(resultIds, objects, hasMoreItems, count)
    }
  }

  /**
   * Pages over ids only, then reloads each type's objects with that type's own schema. Example:
   * 2500 ids of one type cost three more queries, of 1000, 1000 and 500 ids. Rows come back
   * grouped by type, while resultIds keeps the page order.
   */
  private def retrieveGroupedByObjectType(context: Context, query: RetrievalQuery, xpath: String, xpathVariables: Map[String, DravivoValue], offset: Option[Long], amount: Option[Long], requestCount: Boolean, retrievalSchema: RetrievalSchema):  (scala.collection.immutable.Iterable[DataRow], List[IDravivoIdentifier], Boolean, Option[Long]) = {
    limitToIDOnly(retrievalSchema)
    val (idsRows, hasMoreItems, count) = retrieveWithHasMore(
      context, xpath, xpathVariables, retrievalSchema, offset, amount, requestCount)
    val resultIds = idsRows.map(_.getPrimaryKeyValue[IDravivoIdentifier])

    val rows = resultIds
      .groupBy(_.getObjectType)
      .flatMap { case (objectType, idsOfType) =>
        idsOfType
          .grouped(1000) // retrieve the ids of each type in chunks of at most 1000
          .flatMap { chunkOfIdsOfType =>
            // $$ escapes the interpolator, so the query text holds the variable $ids.
            val objectXpath = s"//$objectType[id=$$ids]"
            val variables = Map("ids" ->  DravivoValue(chunkOfIdsOfType.asJava))
            val objectRetrievalSchema = SchemaCache.getRetrievalSchema(query, objectType, core)
            retrieveByXPathRaw(context, objectXpath, variables, objectRetrievalSchema, false)._1
          }
      }

    (rows, resultIds, hasMoreItems, count)
  }

  private def limitToIDOnly(retrievalSchema: RetrievalSchema): Unit = {
    retrievalSchema.addMetaPrimitiveName(Model.IdAttributeName)
    retrievalSchema.setAssociationDepth(-1)
  }

  private def retrieveWithHasMore(context: Context,
                                  xpath: String,
                                  xpathVariables: Map[String, DravivoValue],
                                  retrievalSchema: RetrievalSchema,
                                  offset: Option[Long],
                                  amount: Option[Long],
                                  wantCount: Boolean): (List[DataRow], Boolean, Option[Long]) = {
    retrievalSchema.setOffset(offset.getOrElse(-1L))
    // When a count is requested, we already can see if there are more items based
    // on the count.
    if (!wantCount && amount.isDefined) {
      retrievalSchema.setAmount(amount.get + 1) // fetch one more so we know whether there are more items
    } else {
      retrievalSchema.setAmount(amount.getOrElse(-1L))
    }

    val (overfetchedRows, count) = retrieveByXPathRaw(context, xpath, xpathVariables, retrievalSchema, wantCount)
    val rows = {
      if (!wantCount && amount.isDefined) {
        // Drops the extra row that was fetched only to detect further items.
        overfetchedRows.take(amount.get.toInt)
      } else {
        overfetchedRows
      }
    }
    // With a count, a total of 100, offset 20 and 20 rows give 100 > 40, so there are more items.
    // Without a count, amount 20 with 21 rows fetched gives true; with no amount the result is
    // false.
    val hasMoreItems = if (wantCount) {
      count.get > overfetchedRows.length + offset.getOrElse(0L)
    } else amount.isDefined && overfetchedRows.length > amount.get

    (rows, hasMoreItems, count)
  }

  def retrieveByXPathRaw(context: Context,
                         xpath: String,
                         xpathVariables: Map[String, DravivoValue],
                         retrievalSchema: RetrievalSchema,
                         retrieveCount: Boolean): (List[DataRow], Option[Long]) = {
    // Variables are unwrapped to their plain values before the action receives them.
    val action = new RetrieveXPathSchemaRawAction(
      context,
      xpath,
      xpathVariables.transform((k: String, v: DravivoValue) => v.get()),
      retrieveCount,
      false,
      true,
      retrievalSchema
    )
    // The client query timeout is applied only when one is configured.
    if (core.getConfiguration.getClientQueryTimeout != null) {
      action.setQueryExecutionTimeout(core.getConfiguration.getClientQueryTimeout)
    }
    // A null result from the action counts as no rows, and as a count of 0 if a count was
    // requested.
    Option(action.call()) match {
      case Some(dataTable) =>
        (dataTable.getRows.asScala.toList, if (retrieveCount) Some(dataTable.getTotalRowCount) else None)
      case None =>
        (List.empty, if (retrieveCount) Some(0L) else None)
    }
  }

  /**
   * Depth-first: the object comes first, then every object reachable through reference and
   * reference-set members, skipping unset references. The same object can appear more than once,
   * so the caller deduplicates.
   */
  private def flattenNestedObjects(context: Context, obj: IDravivoObject): Seq[IDravivoObject] = {
    val objects = obj.getMembers(context).values().asScala
      .flatMap {
        case x: DravivoObjectReference => Option(x.getValue(context))
        case x: DravivoObjectReferenceSet => x.getValue(context).asScala
        case _ => List()
      }
      .flatMap(x => Option(x.getObject))
      .flatMap(flattenNestedObjects(context, _))
    List(obj) ++ objects
  }

}
