/*
 * Answers a client request to run a stored retrieval query. It looks the query up by id and checks
 * the caller's roles. It then parses the parameters and paging options and fetches objects from
 * one of three sources: a microflow, an association path from the CurrentObject parameter, or a
 * database XPath. Results from a microflow or a path are paged in memory by toResult, which also
 * loads associated objects one level at a time along the query's retrieval schema; XPath results
 * are paged by RetrieveUtils. Objects come back either as full objects, registered in the client
 * state and sent as ids, or as partial objects serialized to JSON.
 */
package com.dravivo.webui.actions.client

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.connectionbus.requests.{MetaAssociationSchema, RetrievalSchema}
import com.dravivo.basis.objectmanagement.{SchemeManager, DravivoIdentifier}
import com.dravivo.basis.util.DataType
import com.dravivo.basis.value.{DravivoValue, ObjectValue}
import com.dravivo.core.objectmanagement.member.{DravivoObjectReference, DravivoObjectReferenceSet}
import com.dravivo.shared.util.StringUtils
import com.dravivo.webui.actions.ActionUtil._
import com.dravivo.webui.feedback.LoginFeedback
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.internal.RetrievalQuery
import com.dravivo.webui.jsonserialization.DravivoObjectConverter
import com.dravivo.webui.jsonserialization.XASJsonProtocol._
import com.dravivo.webui.requesthandling.ClientContext
import com.dravivo.webui.schemas.SchemaCache
import com.dravivo.webui._
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import com.dravivo.systemwideinterfaces.core._
import org.json.JSONObject
import spray.json._
import scala.collection.immutable.Seq
import scala.jdk.CollectionConverters._

/**
 * Used as a request handler function: Left carries an HTTP-style status code (403 here) and Right
 * carries the JSON response body.
 */
class RetrieveAction(webUI: WebUI, core: InternalCore, schemeManager: SchemeManager) extends ((ClientContext, JSONObject) ⇒ Either[Int, JsObject]) {
  import QueryUtil._

  private val retrieveUtils = new RetrieveUtils(core, schemeManager)

  def apply(context: ClientContext, request: JSONObject): Either[Int, JsObject] = {
    val queryId = request.getString("queryId")
    val params = request.getJSONObject("params")
    val options = request.getJSONObject("options")
    // Zero offset and an amount of -1 both mean "not given" and become None. A missing amount
    // later makes toResult return every object.
    val offset = Option[Long](options.optLong("offset", 0L)).filter(_ != 0)
    val amount = Option[Long](options.optLong("amount", -1L)).filter(_ != -1)
    val sort = parseSortSpec2(options, "sort")
    val wantCount = options.optBoolean("wantCount", false)
    // optString with a null default returns null when the key is absent, so Option turns a missing
    // extraXpath into None.
    val extraXPath = Option(options.optString("extraXpath", null))
    getAccessibleQuery(context, queryId).map {query =>
      try {
        // Each parameter's type names become DataTypes. Enumeration names are resolved through
        // schemeManager, and a null lookup becomes None.
        val paramSpecs= query.parameters.map {case (name, types) => ParameterSpec(name, types.map(t => DataType(t, enumName => Option(schemeManager.getEnumeration(enumName)))))}.toSeq
        val parameters = parseParameters(core, context, paramSpecs, params)
        LogUtil.logRetrievalQuery(webUI, query)
        val result =
          // Sources are tried in order: microflow, then entity path, then XPath. If none is set,
          // xPath.get throws inside the try and is wrapped below.
          if (query.microflow.nonEmpty)
            // microflow source
            toResult(context, query, offset, amount, wantCount)(retrieveAllByMicroflow(context, query.microflow.get, parameters))
          else if (query.entityPath.nonEmpty)
            // association source
            toResult(context, query, offset, amount, wantCount)(retrieveAllByPath(context, query.entityPath.get, parameters))
          else {
            // database source
            val (xpath, xpathVariables) = retrieveUtils.prepareXPath(query.xPath.get, extraXPath, parameters)
            retrieveUtils.retrieveByXPath(context, xpath, xpathVariables, query, offset, amount, sort, wantCount)
          }

        // Full results send ids and keep the objects in client state. Partial results skip the
        // state and send converted JSON instead.
        val (resultIds, extraIds, partialObjects, hasMoreItems, count): (Seq[IDravivoIdentifier], Seq[IDravivoIdentifier], Seq[JsObject], Boolean, Option[Long]) = result match {
          case FullQueryResult(resultIds, allObjects, hasMoreItems, count) =>
            // register all retrieved objects in the client state
            context.state.addResultObjects(allObjects)
            // Ids of objects pulled in only over associations. For example, requested ids [1, 2]
            // with all objects {1, 2, 7} give extraGuids [7].
            val extraIds = allObjects.map(_.getId).filterNot(resultIds.contains)
            (resultIds, extraIds, Seq.empty, hasMoreItems, count)

          case PartialQueryResult(resultIds, partialObjects, hasMoreItems, count) =>
            // partial objects are sent as JSON objects instead of guids
            val convertedPartialObjects = partialObjects.map(obj =>
              DravivoObjectConverter.convertCurrentValues(
                webUI.getDecimalMathContext,
                context,
                obj,
                SchemaCache.getGenerationSchema(query)
              )
            )

            (resultIds, Seq.empty, convertedPartialObjects, hasMoreItems, count)
        }

        // The "count" key is present only when the client asked for it with wantCount.
        JsObject(Map(
          "resultGuids" -> resultIds.toJson,
          "extraGuids" -> extraIds.toJson,
          "partialObjects" -> partialObjects.toJson,
          "hasMoreItems" -> hasMoreItems.toJson
        ) ++ count.map(cnt => Map("count" -> cnt.toJson)).getOrElse(Map()))
      } catch {
        // Any failure while parsing, retrieving or converting is rethrown with the widget and page
        // name. A denied or unknown query never reaches here; it returns Left(403) instead.
        case e: Exception => throw new WebUIException(s"Exception while retrieving data for '${query.widgetName}' on document '${query.pageName}'", e)
      }
    }
  }

  private def getAccessibleQuery(context: ClientContext, queryId: String): Either[Int, RetrievalQuery] = {
    // An unknown query id and a role check failure both give the same 403.
    webUI.getQuery(queryId).filter(query => RoleUtil.executionAllowed(webUI, context, query.allowedUserRoleSets)).toRight(403)
  }

  private def retrieveAllByMicroflow(context: ClientContext, microflowName: String, params: Map[String, DravivoValue]): Seq[IDravivoObject] = {
    // Throws if the query names a microflow that WebUI does not know.
    val microflow = webUI.getMicroflow(microflowName).get
    // An unauthorized caller gets login feedback and an empty result rather than an error.
    if (!ExecuteMicroflowUtil.isAuthorized(webUI, context, microflow)) {
      context.addFeedback(new LoginFeedback())
      return Nil
    }

    // A null microflow result gives an empty sequence, a Java iterable is converted, and a single
    // object becomes a one-element sequence.
    Option(core.microflowCall(microflowName).withParamValues(params).execute[AnyRef](context))
      .map {
        case l: java.lang.Iterable[IDravivoObject @unchecked ] => l.asScala.toSeq
        case o: IDravivoObject => Seq(o)
      }
      .getOrElse(Seq.empty)
  }

  private def retrieveAllByPath(context: ClientContext, entityPath: String, params: Map[String, DravivoValue]): Seq[IDravivoObject] = {
    // Only an ObjectValue counts as a current object; any other value or a missing parameter
    // leaves None.
    val currentObject = params.get("CurrentObject").collect {case ObjectValue(obj) => obj}
    // A path containing "/" is followed from the current object. A plain entity name just returns
    // the current object when it is that entity or a subclass of it.
    if(entityPath.contains("/"))
      currentObject
        .map(retrieveUtils.retrieveByEntityPath(context, _, entityPath))
        .getOrElse(Seq.empty)
    else
      currentObject
        .filter(_.getMetaObject.isSubClassOf(core.getMetaObject(entityPath)))
        .toSeq
  }

  private def toResult(context: ClientContext, query: RetrievalQuery, offsetOpt: Option[Long], amountOpt: Option[Long], wantCount: Boolean)(objects: Seq[IDravivoObject]): QueryResult = {
    // perform paging on results here in memory. retrieveUtils.retrieveByXPath knows how to do this on the DB level.
    val offset = offsetOpt.map(_.toInt).getOrElse(0)
    // Without an amount the page spans all objects from the offset. Because amount is then the
    // full length, hasMoreItems is false.
    val amount = amountOpt.map(_.toInt).getOrElse(objects.length)
    val pagedObjects = objects.slice(offset, offset + amount)
    // Example: 12 objects with offset 10 and amount 5 slice to 2 objects, and 15 < 12 gives
    // hasMoreItems false. The count is always the unpaged size, 12.
    val hasMoreItems = offset + amount < objects.length
    val countOpt = if (wantCount) Some(objects.size.toLong) else None

    // When the query uses no attributes, whole objects are returned. Associated objects are loaded
    // only if the query uses associations.
    if (query.usedAttributes.isEmpty) {
      val associatedObjects = if (query.usedAssociations.isEmpty) Seq.empty else getAssociatedFullObjects(pagedObjects, SchemaCache.getRetrievalSchema(query, getObjectType(query), core), context)
      FullQueryResult(
        requestedObjectIds = pagedObjects.map(_.getId),
        allObjects = (pagedObjects ++ associatedObjects).distinct,
        hasMoreItems,
        count = countOpt
      )
    } else {
      val schema = SchemaCache.getRetrievalSchema(query, getObjectType(query), core)
      // Modifies the identifiers inside pagedObjects so that the converter sees associated objects
      // attached.
      attachAssociatedPartialObjects(pagedObjects, schema, context)
      PartialQueryResult(
        requestedObjectIds = pagedObjects.map(_.getId),
        partialObjects = pagedObjects,
        hasMoreItems,
        count = countOpt
      )
    }
  }

  // Retrieves objects over associations with one query per association and level rather than one query per object.
  private def getAssociatedFullObjects(rootObjects: Seq[IDravivoObject], schema: RetrievalSchema, context: ClientContext): Seq[IDravivoObject] = {
    // Recurses into each nested association schema and flattens every level into one sequence.
    // Duplicates are removed by distinct in toResult.
    schema.getMetaAssociationSchemas.asScala.flatMap(s => {
      val associatedSchema = s.getRetrievalSchema
      val objects = retrieveAssociatedForCurrentLevel(rootObjects, context, s, associatedSchema)
      objects.values ++ getAssociatedFullObjects(objects.values.toSeq, associatedSchema, context)
    }).toSeq
  }

  // Retrieves objects over associations with one query per association and level rather than one query per object
  // and subsequently attaches those objects through the setObject method on the identifier. Recursive calls to attachAssociatedPartialObjects
  // therefore work on the object structure attached at the previous level.
  private def attachAssociatedPartialObjects(rootObjects: Seq[IDravivoObject], schema: RetrievalSchema, context: ClientContext): Unit = {
    schema.getMetaAssociationSchemas.forEach(s => {
      val associatedSchema = s.getRetrievalSchema
      val objects = retrieveAssociatedForCurrentLevel(rootObjects, context, s, associatedSchema)
      rootObjects
        .map(_.getMember(context, s.getMetaAssociationName))
        .filter(_.hasReadAccess(context))
        .foreach(member => {
          // A single reference may hold null, which Option turns into no ids.
          val ids: IterableOnce[IDravivoIdentifier] = member match {
            case reference: DravivoObjectReference => Option(reference.getValue(context))
            case set: DravivoObjectReferenceSet => set.getValue(context).asInstanceOf[java.util.List[IDravivoIdentifier]].asScala
          }
          ids.iterator.foreach(id => {
              // Each identifier must still be empty here. Finding one already filled aborts the
              // whole retrieval.
              if (id.getObject != null)
                throw new WebUIException("Associated object should not have already been retrieved over schema")
              // Ids whose objects were not retrieved (for example, of a non-persistable type) are
              // left unattached.
              if (objects.contains(id))
                id.asInstanceOf[DravivoIdentifier].setObject(objects(id))
            })
        })
      // Descends using the objects just attached, so the next level is fetched for them.
      attachAssociatedPartialObjects(objects.values.toSeq, associatedSchema, context)
    })
  }

  private def retrieveAssociatedForCurrentLevel(rootObjects: Seq[IDravivoObject], context: ClientContext, s: MetaAssociationSchema, schema: RetrievalSchema) = {
    // Collects distinct, non-null ids from all members the caller may read, across every root
    // object.
    val ids = rootObjects
      .map(_.getMember(context, s.getMetaAssociationName))
      .filter(_.hasReadAccess(context))
      .flatMap({
        case m: DravivoObjectReference => Seq(m.getValue(context))
        case m: DravivoObjectReferenceSet => m.getValue(context).asInstanceOf[java.util.List[IDravivoIdentifier]].asScala
      })
      .filter(_ != null)
      .distinct

    // The copy has no nested association schemas and depth 0, so a single query fetches only this
    // level. Deeper levels are handled by the callers' recursion.
    val schemaForCurrentLevel = core.createRetrievalSchema()
    schemaForCurrentLevel.copyFrom(schema)
    schemaForCurrentLevel.clearMetaAssociationSchemas()
    schemaForCurrentLevel.setAssociationDepth(0)

    // Objects already held in client state are reused. Only the ids missing from it are fetched,
    // in one XPath query bound to the $ids variable.
    val objects = context.state.retrieveFromStateOrElse(context, ids.map(_.toLong), idsNotInState => {
      val objectType = schemaForCurrentLevel.getMetaObjectName
      // Non-persistable types cannot be queried, so their missing objects produce nothing.
      if (!core.getMetaObject(objectType).isPersistable) {
        Seq.empty
      } else {
        core
          .createXPathQuery(s"//${objectType}[id=$$ids]")
          .setRetrievalSchema(schemaForCurrentLevel)
          .setVariable("ids", idsNotInState.map(guid => core.createDravivoIdentifier(guid)).asJava)
          .execute(context)
          .asScala
          .toSeq
      }
    })
    // Keyed by id so callers can match identifiers to objects.
    objects.map(o => (o.getId, o)).toMap
  }

  private def getObjectType(query: RetrievalQuery) =
    // The part of the first used attribute or association before its first "/", e.g. "A/b" gives
    // "A". Callers invoke this only when that list is non-empty.
    StringUtils.substringBefore((query.usedAttributes ++ query.usedAssociations).head, "/")
}
