/*
 * Serves a client request that fetches objects matching an XPath expression and returns them as a
 * spray-json object. `apply` reads the request's "schema" part and picks one of three paths: a
 * registered grid schema found by id, a raw retrieval that returns only object ids, or a schema
 * built on the fly from the listed attributes and references. Each path builds a
 * `RetrievalSchema`, tunes it through `updateSchema`, runs it through `retrieveTable`, and then
 * builds the response with paging information. In the built-schema path, `updateSchema` must run
 * after `createRetrievalSchema`, because it looks up the association schemas that call creates.
 */
package com.dravivo.webui.actions.client

import java.util.UUID

import com.dravivo.basis.action.Context
import com.dravivo.basis.action.user.RetrieveXPathSchemaRawAction
import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.connectionbus.data.{DataRow, DataTable}
import com.dravivo.basis.connectionbus.requests.{AggregateFunction, RetrievalSchema}
import com.dravivo.shared.util.uuid.RandomUuid
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression.SortDirection
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject
import org.json.JSONObject
import com.dravivo.webui.actions.ActionUtil
import com.dravivo.webui.internal.WebUI
import com.dravivo.webui.actions.client.RetrieveByXPathAction.ReferenceSpec
import com.dravivo.webui.jsonserialization.{DataRowConverter, DravivoObjectConverter, ValueConverter}
import com.dravivo.webui.jsonserialization.XASJsonProtocol._
import com.dravivo.webui.model.forms.ModelColumnGrid
import com.dravivo.webui.modelextensions.ModelGridExtensions.ModelColumnGridExtension
import com.dravivo.webui.requesthandling.ClientContext
import com.dravivo.webui.schemas.{AssociationMember, AttributeMember, GenerationSchema, GridSchema}
import spray.json._

import scala.jdk.CollectionConverters._

object RetrieveByXPathAction {
  /**
   * Settings for one requested reference: the attributes to load on the other side, a row limit
   * (-1 when the request gives none) and the sort order for the related rows.
   */
  private case class ReferenceSpec(attributes: Seq[String], amount: Long, sort: Seq[(String, SortDirection)])
}

/**
 * As a function from context and request parameters to an `Either`; `apply` only ever yields
 * `Right`.
 */
class RetrieveByXPathAction(webUI: WebUI, core: InternalCore) extends ((Context, JSONObject) => Either[Int, JsObject]) {
  /**
   * Turns data rows into object instances; used when full objects are needed and when only ids are
   * returned.
   */
  private val schemeManager = webUI.getRuntime.getMainComponent.schemeManager

  override def apply(context: Context, params: JSONObject): Either[Int, JsObject] = {
    val jsonSchema = params.getJSONObject("schema")
    val xpath = params.getString("xpath")
    val sort: scala.Seq[(String, SortDirection)] = ActionUtil.parseSortSpec2(jsonSchema, "sort")
    // An offset and amount of -1 mean no offset and no limit; both values are passed on to the
    // retrieval schema as they are.
    val offset = jsonSchema.optLong("offset", -1L)
    val amount = jsonSchema.optInt("amount", -1)
    val distinct = jsonSchema.optBoolean("distinct")
    val retrieveCount = params.optBoolean("count")
    // A malformed "id" makes `UUID.fromString` throw instead of falling back to another path.
    val schemaId = Option(jsonSchema.optString("id", null)).map(UUID.fromString)

    val schemaAttributes = parseAttributeList(jsonSchema)

    // Each key of "references" whose value is a JSON object becomes one entry; other values are
    // skipped. For example {"owner": {"attributes": ["Name"], "amount": 5}} gives "owner" →
    // ReferenceSpec(Seq("Name"), 5, Seq()).
    val references = (for {
      referencesObj ← Option(jsonSchema.optJSONObject("references")).toSeq
      key ← referencesObj.keys().asScala
      reference ← Option(referencesObj.optJSONObject(key)).toSeq
    } yield key → ReferenceSpec(
      parseAttributeList(reference),
      reference.optLong("amount", -1L),
      ActionUtil.parseSortSpec2(reference, "sort")
    )).toMap

    // A schema id takes priority: in that case the listed attributes, the references and
    // "distinct" are ignored.
    val result = if (schemaId.isDefined) {
      retrieveForDataGrid(context, schemaId.get, xpath, sort, amount, offset, retrieveCount)
    } else {
      if (schemaAttributes.isEmpty && references.isEmpty) {
        retrieveForDataSourceWithoutSchema(context, xpath, sort, amount, offset, retrieveCount, distinct)
      } else {
        retrieveForDataSourceWithSchema(context, xpath, schemaAttributes, references, sort, amount, offset, retrieveCount, distinct)
      }
    }

    Right(result)
  }

  /**
   * A missing "attributes" array gives an empty list, and null entries are dropped.
   */
  private def parseAttributeList(jsonObject: JSONObject): Seq[String] = {
    Option(jsonObject.optJSONArray("attributes"))
      .toSeq
      .flatMap { attributes ⇒
        for {
          i ← 0 until attributes.length()
          attribute ← Option(attributes.optString(i, null)).toSeq
        } yield attribute
      }
  }

  private def retrieveForDataGrid(context: Context, schemaId: UUID, xpath: String, sortParam: Seq[(String, SortDirection)], amount: Int, offset: Long, retrieveCount: Boolean): JsObject = {
    // The cast throws if the grid with this id is not a `ModelColumnGrid`; its columns decide
    // which aggregates are asked for.
    val aggregates = webUI.getGrid(schemaId).asInstanceOf[ModelColumnGrid].columnNamesWithAggregates
    val gridSchema = webUI.getGridSchema(schemaId)
    val schema = gridSchema.createRetrievalSchema()
    updateSchema(schema, sortParam, false, amount, offset, aggregates, Map.empty, retrieveCount)
    // Full objects are fetched only when the grid has virtual attributes, because only that branch
    // below builds instances through `schemeManager`.
    val resultTable = retrieveTable(context, xpath, gridSchema.hasVirtualAttributes, retrieveCount, schema, false)
    convert(context, resultTable, offset, amount, retrieveCount, aggregates) { row ⇒
      if (gridSchema.hasVirtualAttributes) {
        DravivoObjectConverter.convertCurrentValues(webUI.getDecimalMathContext, context, schemeManager.getInstance(context, row), gridSchema.generationSchema)
      } else {
        DataRowConverter.convert(webUI.getDecimalMathContext, core, context, row)
      }
    }
  }

  /**
   * Fetches rows at association depth 0 and returns object ids instead of serialized objects. It
   * is the only path that asks for write-access checks.
   */
  private def retrieveForDataSourceWithoutSchema(context: Context, xpath: String, sortParam: Seq[(String, SortDirection)], amount: Int, offset: Long, retrieveCount: Boolean, distinct: Boolean): JsObject = {
    val schema = core.createRetrievalSchema()
    schema.setAssociationDepth(0)
    schema.setMetaObjectName(ActionUtil.getObjectType(xpath))
    updateSchema(schema, sortParam, distinct, amount, offset, Map.empty, Map.empty, retrieveCount)
    val resultTable = retrieveTable(context, xpath, true, retrieveCount, schema, true)
    if (resultTable.isEmpty) {
      // An empty result here has no "mxobjects" key, unlike the responses built by `convert`.
      JsObject("count" → JsNumber(0), "resultGuids" → JsArray(), "hasMoreItems" → JsBoolean(false))
    } else {
      val table = resultTable.get
      val rows = table.getRows
      // `take` drops the extra row that `updateSchema` fetches. For example, with amount 10 and no
      // count the schema asks for 11 rows; if 11 come back, 10 are kept and hasMoreItems is true.
      val mxobjects = rows.asScala.take(if (amount == -1) rows.size else amount).map(schemeManager.getInstance(context, _)).toSeq
      // With a count, an offset of -1 counts as 0. For example, total 25, offset 20, amount 10: 25
      // > 30 is false, so there are no more items.
      val hasMoreItems = if (amount == -1) false else if (retrieveCount) table.getTotalRowCount > math.max(offset, 0L) + amount else rows.size > amount
      // The cast throws unless the context is a `ClientContext`; the resolved objects are added to
      // its state before their ids are returned.
      context.asInstanceOf[ClientContext].state.addResultObjects(mxobjects)
      val countPart: Map[String, JsValue] = if (retrieveCount) Map("count" → table.getTotalRowCount.toJson) else Map.empty
      JsObject(
        Map("resultGuids" → mxobjects.map(_.getId).toJson) ++
        countPart ++
        Map("hasMoreItems" → JsBoolean(hasMoreItems))
      )
    }
  }

  private def retrieveForDataSourceWithSchema(context: Context, xpath: String, schemaAttributes: Seq[String], references: Map[String, ReferenceSpec], sortParam: Seq[(String, SortDirection)], amount: Int, offset: Long, retrieveCount: Boolean, distinct: Boolean): JsObject = {
    // The entity type is taken from the XPath, so the attributes and reference names must belong
    // to that entity.
    val metaObject = core.getMetaObject(ActionUtil.getObjectType(xpath))
    // Without explicit attributes, all non-binary attributes of the entity are retrieved
    val actualSchemaAttributes = {
      if (schemaAttributes.nonEmpty)
        schemaAttributes
      else
        metaObject.getMetaPrimitives.asScala
          .filterNot(_.getType == PrimitiveType.Binary)
          .map(_.getName)
    }
    val attributeMembers = actualSchemaAttributes.map(AttributeMember).toSeq
    val associationMembers = references.map { case (referenceName, ReferenceSpec(refAttributes, _, _)) ⇒
      // `get` throws `NoSuchElementException` when the reference name is not an association of the
      // entity.
      val otherSide = getOtherSide(metaObject, referenceName).get
      AssociationMember(referenceName, GenerationSchema(otherSide.getName, refAttributes.map(AttributeMember)))
    }
    val generationSchema = GenerationSchema(metaObject.getName, attributeMembers ++ associationMembers)
    // Wraps the built generation schema in a throwaway grid schema under a random id, so that the
    // same retrieval and conversion steps as the grid path can be reused.
    val gridSchema = new GridSchema(RandomUuid.weakUuid(), generationSchema, core)

    val retrievalSchema = gridSchema.createRetrievalSchema()
    // The references are passed in so that their row limits and sorts reach the association
    // schemas that `createRetrievalSchema` added.
    updateSchema(retrievalSchema, sortParam, distinct, amount, offset, Map.empty, references, retrieveCount)
    val resultTable = retrieveTable(context, xpath, gridSchema.hasVirtualAttributes, retrieveCount, retrievalSchema, false)
    convert(context, resultTable, offset, amount, retrieveCount, Map.empty) { row ⇒
      if (gridSchema.hasVirtualAttributes) {
        DravivoObjectConverter.convertCurrentValues(webUI.getDecimalMathContext, context, schemeManager.getInstance(context, row), gridSchema.generationSchema)
      } else {
        DataRowConverter.convert(webUI.getDecimalMathContext, core, context, row)
      }
    }
  }

  /**
   * Looks the name up as a parent association first, then as a child association, and returns None
   * if neither exists. It returns the end opposite the entity: the child when the entity is a
   * subclass of the parent, otherwise the parent.
   */
  private def getOtherSide(metaObject: IMetaObject, referenceName: String): Option[IMetaObject] = {
    val reference = {
      Option(metaObject.getMetaAssociationParent(referenceName))
        .orElse(Option(metaObject.getMetaAssociationChild(referenceName)))
    }
    reference map { ref ⇒
      if (metaObject.isSubClassOf(ref.getParent)) ref.getChild else ref.getParent
    }
  }

  private def convert(context: Context, tableOpt: Option[DataTable], offset: Long, amount: Int, retrieveCount: Boolean, aggregates: Map[String, AggregateFunction])(convertObject: DataRow ⇒ JsObject): JsObject = {
    tableOpt match {
      case None ⇒
        // A missing table reports a count of 0 even when no count was asked for.
        JsObject(Map("mxobjects" → JsArray()) ++ Map("count" → JsNumber(0)) ++ Map("hasMoreItems" → JsBoolean(false)))
      case Some(table) ⇒
        // The aggregate row is split off before the amount limit is applied, so the last data row
        // is never taken for the aggregate row.
        val (dataRows, aggregateRowOpt) = splitAggregateRow(table, aggregates)
        // Uses the same hasMoreItems rule as the id-only path, but applied to the data rows with
        // the aggregate row already removed.
        val hasMoreItems = if (amount == -1) false else if (retrieveCount) table.getTotalRowCount > math.max(offset, 0L) + amount else dataRows.size > amount
        val countPart: Map[String, JsValue] = if (retrieveCount) Map("count" → table.getTotalRowCount.toJson) else Map.empty
        val aggregatesPart: Map[String, JsValue] = aggregateRowOpt match {
          case None ⇒
            Map.empty
          case Some(aggregateRow) ⇒
            // Values follow the key order of `aggregates`, the same Map that `updateSchema` copied
            // into the aggregate row definition, so the two orders match.
            val aggregateValues = aggregates.keys.toSeq.map(attribute => ValueConverter.convertDataRowValue(webUI.getDecimalMathContext, context, aggregateRow, attribute))
            Map("aggregates" → aggregateValues.toJson)
        }
        JsObject(
          Map("mxobjects" → dataRows.take(if (amount == -1) dataRows.size else amount).map(convertObject).toJson) ++
          countPart ++
          aggregatesPart ++
          Map("hasMoreItems" → JsBoolean(hasMoreItems))
        )
    }
  }

  // When aggregates are requested, the last row of the table holds the aggregate values
  private def splitAggregateRow(table: DataTable, aggregates: Map[String, AggregateFunction]): (Seq[DataRow], Option[DataRow]) = {
    // Uses the table's row count to cut off the last row; an empty table gives no data rows and no
    // aggregate row.
    val rows = table.getRows.asScala.toSeq
    if (aggregates.isEmpty) {
      (rows, None)
    } else {
      (rows.take(table.getRowCount - 1), rows.lastOption)
    }
  }

  /**
   * Returns None when the action yields null. Reads need only read access unless
   * `checkWriteAccess` is set.
   */
  private def retrieveTable(context: Context, xpath: String, retrieveFullObjects: Boolean, retrieveCount: Boolean, retrievalSchema: RetrievalSchema, checkWriteAccess: Boolean) = {
    val action = new RetrieveXPathSchemaRawAction(context, xpath, retrieveCount, false, retrievalSchema, true)
    action.setCheckOnlyReadAccess(!checkWriteAccess)

    // A query timeout is set only when the configuration defines one; otherwise the action's
    // default applies.
    if (core.getConfiguration.getClientQueryTimeout != null) {
      action.setQueryExecutionTimeout(core.getConfiguration.getClientQueryTimeout)
    }
    Option(action.call())
  }

  /**
   * Changes the schema in place and returns nothing.
   */
  private def updateSchema(schema: RetrievalSchema, sort: Seq[(String, SortDirection)], distinct: Boolean, amount: Int, offset: Long, aggregates: Map[String, AggregateFunction], references: Map[String, ReferenceSpec], retrieveCount: Boolean): Unit = {
    schema.setDistinct(distinct)
    // Without a count, one extra row is fetched to detect whether more items exist
    schema.setAmount(if (!retrieveCount && amount != -1) amount + 1 else amount)
    schema.setOffset(offset)
    // Sort expressions are added in request order, so earlier entries take precedence.
    sort.foreach { case (attribute, direction) ⇒ schema.addSortExpression(attribute, direction) }
    if (aggregates.nonEmpty) {
      // The copy into a `LinkedHashMap` keeps the iteration order of `aggregates`, which `convert`
      // relies on when reading the aggregate row.
      schema.addAggregateRowDefinition(new java.util.LinkedHashMap[String, AggregateFunction](aggregates.asJava))
    }
    references.foreach { case (referenceName, ReferenceSpec(_, amount, sort)) ⇒
      // `get` throws if the schema has no association schema with this name, for example when it
      // was not built from a matching generation schema.
      val associationSchema = schema.getMetaAssociationSchemas.asScala.find(_.getMetaAssociationName == referenceName).get.getRetrievalSchema
      // A reference without an "amount" passes -1, unlike the main amount, which gets an extra
      // probe row.
      associationSchema.setAmount(amount)
      sort.foreach { case (attribute, direction) ⇒ associationSchema.addSortExpression(attribute, direction) }
    }
  }
}
