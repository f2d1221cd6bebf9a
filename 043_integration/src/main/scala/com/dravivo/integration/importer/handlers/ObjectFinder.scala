/*
 * Finds an existing object whose key members match the key values of an element being imported. It
 * checks three sources in turn: the objects in the mapping parameter, the objects already held by
 * the ObjectStorer, and then the database. The first source with a match wins, and later sources
 * are not consulted. In-memory matching compares each key value after converting it to the
 * member's data type. The database lookup builds an XPath query with one numbered variable per
 * key.
 */
package com.dravivo.integration.importer.handlers

import com.dravivo.basis.action.Context
import com.dravivo.basis.util.DataType
import com.dravivo.basis.value.{DravivoValue, PrimitiveValue}
import com.dravivo.datastorage.XPathQuery
import com.dravivo.integration.importer.mapping.ObjectElement
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.mapping.Path
import com.dravivo.integration.util.CastExtensions._
import com.dravivo.integration.util.DravivoValueUtil._
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IDataType, IDravivoObject}
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject
import org.xml.sax.SAXException

import scala.util.{Failure, Success, Try}

class ObjectFinder(integration: InternalIntegration,
                   context: Context,
                   mappingParameter: DravivoValue,
                   objectStorer: ObjectStorer,
                   isNullKeyAllowed: Boolean) {

  /**
   * The orElse chain is lazy, so the state and the database are only searched when the earlier
   * sources return None.
   */
  def find(currentObjectImportInfo: ObjectImportInfo): Option[IDravivoObject] = {
    findInParameter(currentObjectImportInfo)
      .orElse(findInState(currentObjectImportInfo))
      .orElse(findInDatabase(currentObjectImportInfo))
  }

  private def findInParameter(currentObjectImportInfo: ObjectImportInfo): Option[IDravivoObject] = {
    findInMemory(currentObjectImportInfo, DravivoValue.toObject(mappingParameter))
  }

  private def findInState(currentObjectImportInfo: ObjectImportInfo): Option[IDravivoObject] = {
    findInMemory(currentObjectImportInfo, objectStorer.retrieveAll())
  }

  private def findInMemory(currentObjectImportInfo: ObjectImportInfo,
                           dravivoObjects: Iterable[IDravivoObject]): Option[IDravivoObject] = {
    val objectElement: ObjectElement = currentObjectImportInfo.element
    val metaObject: IMetaObject = integration.core.getMetaObject(objectElement.entityName)
    // Turns keysByPath (element path to member name) into member name to the element's value at
    // that path.
    val valuesByKeyMemberName =
      objectElement.keysByPath.map {
        case (key, value) => value -> currentObjectImportInfo.getElementValue(key)
      }
    // Only objects of the element's entity or a subclass are candidates. If keysByPath is empty,
    // forall is true, so the first candidate matches.
    dravivoObjects
      .filter(mxObject => mxObject.getMetaObject.isSubClassOf(metaObject))
      .find(dravivoObject => {
        // An object matches only when every key has a value equal to the object's member value
        valuesByKeyMemberName.forall({
          case (memberName, Some(value)) =>
            val dataType = DataType.apply(dravivoObject.getMetaObject, memberName)
            val mxObjectValue = convert(PrimitiveValue(dravivoObject.getValue(context, memberName)), dataType)

            mxObjectValue == value.to(dataType)
          // A key with no value in the element never matches, so such an element cannot be found
          // in memory.
          case (_, None) => false
        })
      })
  }

  private def findInDatabase(currentObjectImportInfo: ObjectImportInfo): Option[IDravivoObject] = {
    val entity = integration.core.getMetaObject(currentObjectImportInfo.element.entityName)

    // Non-persistable entities are never queried and yield None here.
    if (entity.isPersistable) findInDatabaseInternal(currentObjectImportInfo) else None
  }

  private def findInDatabaseInternal(currentObjectImportInfo: ObjectImportInfo): Option[IDravivoObject] = {
    val objectElement = currentObjectImportInfo.element
    val keysByPath = objectElement.keysByPath
    val pathAndValues = createArgs(currentObjectImportInfo, objectElement, keysByPath)
    val (query, queryString, queryArguments) =
      xPathQuery(objectElement.entityName,
                 pathAndValues)
    val result = query.execute(context)
    // Zero rows means not found. Two or more rows means the keys are ambiguous and the import
    // fails, with the query and its arguments in the message.
    result.size() match {
      case 0 => None
      case 1 => Some(result.get(0))
      case _ =>
        throw new DravivoRuntimeException(
          s"Found more than one DravivoObject for xpathquery: $queryString and arguments: $queryArguments")
    }
  }

  private def xPathQuery(entityName: String, pathAndArguments: Iterable[PathAndArgument]): (XPathQuery, String, String) = {

    val pathAndArgumentsWithVarName =
      // Variables are numbered from 1 in iteration order. For example, keys Name and Code give
      // var1 and var2.
      pathAndArguments.zipWithIndex.map { case (argument, index) => (argument, s"var${index + 1}") }

    val filter =
      pathAndArgumentsWithVarName
        .map { case (argument, varName) => s"${argument.path}=$$$varName" }
        .mkString(" and ")

    // Continuing the example, this gives //Ent[Name=$var1 and Code=$var2].
    val queryString = s"//$entityName[$filter]"

    // Joined only for the error message in findInDatabaseInternal.
    val queryArguments = pathAndArguments.map(_.value.javaValue).mkString(", ")

    val query = integration.core.createXPathQuery(queryString)
    pathAndArgumentsWithVarName.foreach({
      case (argument, varName) =>
        // A key with no value is bound as null, which is only possible when isNullKeyAllowed is
        // set.
        query.setVariable(varName, argument.value.map(_.mkString).orNull)
    })
    (query, queryString, queryArguments)
  }

  private def createArgs(currentObjectImportInfo: ObjectImportInfo,
                         objectElement: ObjectElement,
                         keysByPath: Map[Path, String]): Iterable[PathAndArgument] = {
    keysByPath.map {
      case (path, findKey) =>
        // The element value is converted to the data type of the key member named by findKey.
        val findValue = currentObjectImportInfo.getElementValue(path)
        val dataType = integration.core.createDataType(objectElement.entityName, findKey)
        val value: Option[PrimitiveValue] = convert(findValue, dataType) match {
          case Success(Some(primitiveValue)) => Some(primitiveValue)
          // An empty key is kept as None only when nulls are allowed. Otherwise the import stops
          // with a runtime exception.
          case Success(None) if isNullKeyAllowed => None
          case Success(None) =>
            throw new DravivoRuntimeException(s"Error while importing, key value for '$findKey' should not be null.")
          case Failure(exception) =>
            // A value that cannot be converted is reported as a SAXException, with the cause
            // attached when it is an Exception.
            throw new SAXException(s"Can't parse '$dataType' from value '${findValue.javaValue}'",
                                   exception.as[Exception].orNull)
        }
        PathAndArgument(findKey, value)
    }
  }

  /**
   * An absent value stays Success(None), so only present values can fail conversion.
   */
  private def convert(value: Option[PrimitiveValue], dataType: IDataType): Try[Option[PrimitiveValue]] =
    value match {
      case Some(v) => v.to(dataType)
      case None => Success(None)
    }

  /**
   * path holds the member name used as the XPath attribute, not an element Path.
   */
  case class PathAndArgument(path: String, value: Option[PrimitiveValue])

}
