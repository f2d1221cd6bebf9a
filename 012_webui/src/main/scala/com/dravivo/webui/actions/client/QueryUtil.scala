/*
 * Turns the JSON parameter values a web client sends into typed values for a query, keyed by
 * parameter name. parseParameters walks the declared ParameterSpecs, checks each spec's types, and
 * sends each supplied value to parseParameter, which picks a parser by the kind of the first type.
 * Object parameters are checked against the declared entity types and their specializations before
 * they are fetched by guid or run as an xpath. A wrong type or a missing object marks the client's
 * runtime request as invalid.
 */
package com.dravivo.webui.actions.client

import com.dravivo.basis.value.{DravivoValue, _}
import com.dravivo.basis.component.InternalCore
import com.dravivo.core.internal.ICore
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression.SortDirection
import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum
import com.dravivo.systemwideinterfaces.core.IDataType
import org.json.JSONObject
import com.dravivo.webui.WebUIException
import com.dravivo.webui.actions.ActionUtil.{getObjectType, parseSortSpec2, parseStringArray}
import com.dravivo.webui.requesthandling.ClientContext

import scala.jdk.CollectionConverters._
import scala.collection.mutable
import scala.util.{Failure, Success, Try}

object QueryUtil {

  /**
   * The first type decides how the value is parsed. For guid lists, every listed type adds to the
   * set of entity types that are accepted.
   */
  case class ParameterSpec(name: String, dataTypes: List[IDataType])

  def parseParameters(core: InternalCore, context: ClientContext,
                      parameterSpecs: Seq[ParameterSpec], params: JSONObject): Map[String, DravivoValue] = {
    val arrayBuffer = mutable.ArrayBuffer[(String, DravivoValue)]()
    for {
      ParameterSpec(paramName, paramTypes) <- parameterSpecs
      // Names not present in the JSON are skipped, so the map holds only supplied parameters.
      // Duplicate names keep the later value in toMap.
      if params.has(paramName)
    } {
      checkParameterTypes(paramName, paramTypes)
      // Any non-fatal failure while parsing is rethrown as a WebUIException naming the parameter.
      // This covers a missing key, a bad number, an unmatched kind and a failed type assertion.
      Try(parseParameter(core, context, paramTypes, params.getJSONObject(paramName))) match {
        case Success(parsedValue) => arrayBuffer.append(paramName -> parsedValue)
        case Failure(e) => throw new WebUIException(s"Invalid value of a query parameter $paramName", e)
      }
    }
    arrayBuffer.toMap
  }

  private def checkParameterTypes(paramName: String, paramTypes: List[IDataType]): Unit = {
    // A parameter needs at least one type, and all of its types must share the same kind
    if (paramTypes.isEmpty || !paramTypes.forall(_.getType == paramTypes.head.getType)) {
      throw new WebUIException(s"Invalid types of a query parameter $paramName")
    }
  }

  private def parseParameter(core: InternalCore, context: ClientContext,
                             paramTypes: List[IDataType], paramValue: JSONObject): DravivoValue = {
    // Only the first type matters here, because checkParameterTypes has already required all types
    // to share its kind.
    val paramType = paramTypes.head
    paramType.getType match {
      case DataTypeEnum.Boolean => BooleanValue(paramValue.getBoolean("value"))
      case DataTypeEnum.Long => LongValue(paramValue.getLong("value"))
      // Integer values are also stored as LongValue.
      case DataTypeEnum.Integer => LongValue(paramValue.getLong("value"))
      // The decimal is read from a string, so a value such as "12.50" keeps its exact digits and
      // scale.
      case DataTypeEnum.Decimal => DecimalValue(new java.math.BigDecimal(paramValue.getString("value")))
      // The number is taken as milliseconds since the epoch.
      case DataTypeEnum.Datetime => DateTimeValue(new java.util.Date(paramValue.getLong("value")))
      case DataTypeEnum.String | DataTypeEnum.Enumeration => StringValue(paramValue.getString("value"))
      // Case order matters: a list with "guids" is handled before one with "xpath". A list with
      // neither key, or an AnyObject list without guids, matches no case.
      case DataTypeEnum.Object if !paramType.isList => parseObjectValue(core, context, paramType, paramValue)
      case DataTypeEnum.Object | DataTypeEnum.AnyObject if paramType.isList && paramValue.has("guids") => parseObjectsValue(core, context, paramTypes, paramValue)
      case DataTypeEnum.Object if paramType.isList && paramValue.has("xpath") => parseXPathParameter(core, context, paramType, paramValue)
    }
  }

  // The given entity types together with all of their specializations
  private def getAssignableTypes(core: ICore, objectTypes: List[String]): Seq[String] = {
    // For example, ["A"] where A has subtypes B and C yields [A, B, C]. Overlapping inputs keep
    // duplicates.
    var assignableTypes = Seq.empty[String]
    for (objType <- objectTypes) {
      assignableTypes = assignableTypes ++ List(objType) ++ core.getMetaObject(objType)
        .getSubObjects.asScala.map(_.getName)
    }
    assignableTypes
  }

  private def parseObjectValue(core: ICore, context: ClientContext, paramType: IDataType, paramValue: JSONObject): DravivoValue = {
    val id = core.createDravivoIdentifier(paramValue.getString("guid"))

    assertType(context, assignableTypes = getAssignableTypes(core, List(paramType.getObjectType)),
      expectedType = id.getObjectType, message = { s"Received ${id.getObjectType} while parameter should be ${paramType.getObjectType}" })

    // An object that cannot be retrieved still yields an empty ObjectValue, but the request is
    // flagged invalid.
    val result = ObjectValue(core.retrieveId(context, id))
    if (result.isEmpty) {
      context.runtimeRequest.foreach(_.markAsInvalid(context))
    }
    result
  }

  private def parseObjectsValue(core: ICore, context: ClientContext, paramTypes: List[IDataType], paramValue: JSONObject): DravivoValue = {
    val ids = parseStringArray(paramValue, "guids").map(core.createDravivoIdentifier(_))
    // AnyObject lists accept any entity type, so the type check is skipped.
    if (paramTypes.head.getType != DataTypeEnum.AnyObject) {
      val objectTypes = paramTypes.map(paramType => paramType.getObjectType)
      val assignableObjectTypes = getAssignableTypes(core, objectTypes)
      ids.foreach(id => assertType(context, assignableObjectTypes, id.getObjectType,
        s"Received ${id.getObjectType} while parameter should be one of these " + assignableObjectTypes.mkString("[", ",", "]")))
    }
    // The ascription widens each identifier to the interface type the Java list needs.
    val objs = core.retrieveIdList(context, ids.map(id => id: com.dravivo.systemwideinterfaces.core.IDravivoIdentifier).asJava)
    // Fewer objects than guids means some were not found. The found ones are still returned, and
    // the request is flagged.
    if (objs.size() != ids.size) {
      context.runtimeRequest.foreach(_.markAsInvalid(context))
    }
    ListValue(objs)
  }

  private def parseXPathParameter(core: InternalCore, context: ClientContext, paramType: IDataType, paramValue: JSONObject): DravivoValue = {
    val xpath = paramValue.getString("xpath")
    // The entity type is taken from the xpath text itself and checked like a guid's type.
    val entity = getObjectType(xpath)

    assertType(context, getAssignableTypes(core, List(paramType.getObjectType)), entity,
      s"Received xpath '$xpath' for $entity while parameter should be ${paramType.getObjectType}")

    val query = core.createXPathQuery(xpath).setLimitedXPath(true)
    // Sorts are added in the order given; any direction other than ASC sorts descending.
    parseSortSpec2(paramValue, "sort").foreach { case (attribute, direction) =>
      query.addSort(attribute, direction == SortDirection.ASC)
    }
    ListValue(query.execute(context))
  }

  private def assertType(context: ClientContext, assignableTypes: Seq[String], expectedType: String, message: String): Unit = {
    if (!assignableTypes.contains(expectedType)) {
      // The request is flagged before the assert throws, so the mark is made even though parsing
      // then fails.
      context.runtimeRequest.foreach(_.markAsInvalid(context))
      assert(assignableTypes.contains(expectedType), message)
    }
  }

}
