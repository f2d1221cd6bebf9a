/*
 * Turns a DataRow into a JSON object holding an optional "guid", the meta object's name as
 * "objectType", and an "attributes" map. That map is built from primitive and association columns
 * the context may see. Each attribute becomes an object with "value", plus "readonly": true when
 * the row denies writing. Association values holding a DataTable recurse back into convert, so
 * nested rows are serialized the same way, while identifier lists become bare ids.
 */
package com.dravivo.webui.jsonserialization

import com.dravivo.basis.action.Context
import com.dravivo.basis.connectionbus.data.{DataRow, DataTable}
import com.dravivo.core.internal.ICore
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import com.dravivo.systemwideinterfaces.core.meta.{IMetaAssociation, IMetaObject}
import spray.json.{JsNull, _}

import java.math.MathContext
import scala.jdk.CollectionConverters._
import scala.collection.immutable
import java.util.List

object DataRowConverter {

  import XASJsonProtocol._

  def convert(mathContext: MathContext, core: ICore, context: Context, row: DataRow): JsObject = {
    // A row with a null primary key gets no "guid" field at all, rather than a JSON null.
    val guidPart: immutable.Map[String, JsValue] = Option(row.getPrimaryKeyValue[IDravivoIdentifier])
      .map(id => Map("guid" -> id.toJson))
      .getOrElse(immutable.Map.empty)

    // The meta object is looked up by the row's specific table name, and its primitives and
    // associations decide which columns are emitted.
    val metaObject: IMetaObject = core.getMetaObject(row.getSpecificTableName)

    val primitivePart: immutable.Map[String, JsValue] = convertPrimitives(mathContext, context, row, metaObject)
    val associationPart: immutable.Map[String, JsValue] = convertAssociations(mathContext, core, context, row, metaObject)

    val basePart: immutable.Map[String, JsValue] = Map(
      "objectType" -> metaObject.getName.toJson,
      "attributes" -> (primitivePart ++ associationPart).toJson
    )

    JsObject(guidPart ++ basePart)
  }

  private def convertPrimitives(mathContext: MathContext, context: Context, row: DataRow, metaObject: IMetaObject): immutable.Map[String, JsValue] = {

    // An attribute appears only if metadata access is granted, the row has the column and read
    // access is allowed; otherwise it is silently left out.
    val primitivePairs = for {
      p <- metaObject.getMetaPrimitives.asScala
      attributeName = p.getName
      if p.hasMetaDataAccess(context)
      if row.hasColumn(attributeName)
      columnIndex = row.getColumnIndex(attributeName)
      if row.hasReadAccess(columnIndex)
    } yield {
      val value = Map("value" -> ValueConverter.convertDataRowValue(mathContext, context, row, attributeName))

      val readonly =
        if (!row.hasWriteAccess(columnIndex))
          Map("readonly" -> JsBoolean(true))
        else
          immutable.Map.empty

      attributeName -> (value ++ readonly).toJson
    }
    primitivePairs.toMap
  }

  private def convertAssociations(mathContext: MathContext, core: ICore, context: Context, row: DataRow, metaObject: IMetaObject): immutable.Map[String, JsValue] = {

    val parentsMap: Map[String, (IMetaAssociation, Boolean)] = metaObject.getMetaAssociationsParent.asScala.map(a => {
      // A parent association counts as a single reference when its type is REFERENCE, but a child
      // also needs owner BOTH; all others serialize as sets.
      a.getName -> (a, a.getType == IMetaAssociation.AssociationType.REFERENCE)
    }).toMap

    val childrenMap: Map[String, (IMetaAssociation, Boolean)] = metaObject.getMetaAssociationsChild.asScala.map(a => {
      val isReference = a.getOwner == IMetaAssociation.AssociationOwner.BOTH && a.getType == IMetaAssociation.AssociationType.REFERENCE
      a.getName -> (a, isReference)
    }).toMap

    // on equal names the parent entry wins
    val associations = for (
      (a, isReference) <- (childrenMap ++ parentsMap).values;
      if a.hasMetaDataAccess(context);
      if (row.hasColumn(a.getName))
    ) yield {
      convertAssociation(mathContext, core, context, row, a.getName, isReference)
    }

    // Each convertAssociation call yields an empty or single-entry map, so flattening leaves plain
    // name-to-object pairs.
    associations.flatten.toMap
  }

  private def convertAssociation(mathContext: MathContext, core: ICore, context: Context, row: DataRow, associationName: String, isReference: Boolean): immutable.Map[String, JsValue] = {
    val columnIndex = row.getColumnIndex(associationName)
    if (row.hasReadAccess(columnIndex)) {
      val value = row.getValue[AnyRef](context, associationName)

      val valuePart = Map(
        "value" ->
          (if (isReference)
            convertMetaObjectReference(mathContext, core, context, value)
          else
            convertMetaObjectReferenceSet(mathContext, core, context, value)
          )
      )

      val readonlyPart: immutable.Map[String, JsValue] =
        if (!row.hasWriteAccess(columnIndex))
          immutable.Map("readonly" -> JsBoolean(true))
        else
          immutable.Map.empty

      immutable.Map(associationName -> (valuePart ++ readonlyPart).toJson)
    } else {
      immutable.Map.empty
    }

  }

  /**
   * A DataTable with exactly one row is expanded in full, while zero or several rows, an empty
   * list or any other value give null. For a list only the first id is kept.
   */
  private def convertMetaObjectReference(mathContext: MathContext, core: ICore, context: Context, value: AnyRef): JsValue = value match {
    case data: DataTable =>
      if (data.getRows.size() == 1)
        convert(mathContext, core, context, data.getRows.get(0))
      else
        JsNull
    case list: List[IDravivoIdentifier @unchecked] =>
      if (list.size() > 0)
        list.get(0).toJson
      else
        JsNull
    case id: IDravivoIdentifier =>
      id.toJson
    case _ =>
      JsNull
  }

  /**
   * A DataTable becomes an object keyed by each row's id as a decimal string, so id 42 maps "42"
   * to that row's converted JSON. A list becomes an array of ids, and anything else an empty
   * array.
   */
  private def convertMetaObjectReferenceSet(mathContext: MathContext, core: ICore, context: Context, value: AnyRef): JsValue = value match {
    case data: DataTable =>
      val parts = data.getRows.asScala.map(row =>
        row.getPrimaryKeyValue.asInstanceOf[IDravivoIdentifier].toLong.toString -> convert(mathContext, core, context, row)
      ).toSeq
      JsObject(parts: _*)
    case list: List[IDravivoIdentifier @unchecked] =>
      list.asScala.map(_.asInstanceOf[IDravivoIdentifier]).toJson
    case _ => JsArray()
  }
}
