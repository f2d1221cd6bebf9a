/*
 * Resolves, fills in and links the entity objects for nested object elements during an import, and
 * reports errors as SAXException. A stack of ObjectImportInfo follows the open elements.
 * startElement pushes a temporary entry, and endObjectElement pops it. On the way out,
 * endObjectElement either gets an object (create, find, custom microflow, or a backup action), or
 * reloads one already resolved. It then writes the collected attribute values, links the object to
 * the enclosing object or the mapping parameter through the element's association, and hands it to
 * ObjectStorer. That storer batches commits, and finish must run after the last element so pending
 * batches reach the database.
 */
package com.dravivo.integration.importer.handlers

import java.time.format.DateTimeParseException

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.util.DataType
import com.dravivo.basis.value.{DateTimeValue, EmptyValue, DravivoValue, PrimitiveValue, StringValue}
import com.dravivo.integration.importer.mapping.{ObjectElement, ValueElement}
import com.dravivo.integration.importer.KeyNotFoundException
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.mapping.{KnownPaths, Path}
import com.dravivo.integration.model.mappings.{ModelObjectHandlingBackupEnum, ModelObjectHandlingEnum}
import com.dravivo.integration.util.DravivoObjectUtil._
import com.dravivo.integration.util.DravivoValueUtil._
import com.dravivo.integration.util.StringUtil._
import com.dravivo.integration.util.ThrowableUtil.{CausedBySecurityRuntimeException, CausedByUserException}
import com.dravivo.logging.ILogNode
import com.dravivo.model.microflows.ModelCommitEnum
import com.dravivo.modules.microflowengine.microflow.Error_Rollbacked
import com.dravivo.systemwideinterfaces.core.UserException.ExceptionCategory
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.AssociationType
import com.dravivo.systemwideinterfaces.core.{IDataType, IDravivoIdentifier, IDravivoObject, UserException}
import com.dravivo.systemwideinterfaces.{DravivoException, DravivoRuntimeException}
import org.xml.sax.SAXException

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

/**
 * The global objectHandlingBackup wins only for elements whose backupObjectHandlingOverride flag
 * is set. useTransaction is passed both to value parsing and to custom microflow calls.
 */
class ObjectMappingHandler(integration: InternalIntegration, context: Context, mappingParameter: DravivoValue, objectHandlingBackup: Option[ModelObjectHandlingBackupEnum], useTransaction: Boolean, commitType: ModelCommitEnum, logger: ILogNode) {
  private val core: InternalCore = integration.core
  /**
   * Keeps the objects created or found per path and commits them in batches; retrieveById asks it
   * before going to the database.
   */
  private val objectStorer: ObjectStorer = new ObjectStorer(integration, context, commitType)

  /**
   * The head is the innermost open element.
   */
  private var objectImportInfoStack = List[ObjectImportInfo]()

  /**
   * Set in startElement only when an element maps (parent) to a microflow parameter and has an
   * enclosing entry; otherwise it keeps its earlier value.
   */
  private var parentObjectParameterId: Option[IDravivoIdentifier] = None

  private def retrieveById(id: IDravivoIdentifier) = {
    /*
      Duplicate object calls may occur when a ObjectMapping has a (parameter) or (parent) input, which retrieves the parameter/parent input here.
      If the requested mapping element is the parameter itself/parent, it can retrieve it from the mappingParameter (input parameter for ObjectMapping).
      If it created the parameter/parent itself (in the previous iteration for example), it can retrieve it from the state.
      If it is a association, it just has to retrieve it from the database.
     */
    def fromParameter = DravivoValue.toObject(mappingParameter).filter(_.getId == id)
    // Objects created or found earlier in this import are held by the storer and may not be in the
    // database yet.
    def fromState = objectStorer.retrieve(id)
    def fromDatabase = integration.core.retrieveId(context, id)

    // Parsed as (fromParameter orElse fromState) getOrElse fromDatabase, and both operators take
    // their argument by name, so the database is only queried when neither the parameter nor the
    // stored state has the id.
    fromParameter orElse fromState getOrElse fromDatabase
  }

  /**
   * Wraps the looked-up parent as a DravivoValue so it can be passed straight into the microflow
   * parameter map.
   */
  private def parentObjectParameter = parentObjectParameterId.map(retrieveById).toDravivoValue

  def getLastObjectImportInfo: Option[ObjectImportInfo] = {
    objectImportInfoStack.headOption
  }

  /**
   * Replaces the head entry without changing the stack depth; on an empty stack the tail call
   * throws.
   */
  def setLastObjectImportInfo(importedObject: ObjectImportInfo): Unit = {
    objectImportInfoStack = objectImportInfoStack.tail.::(importedObject)
  }

  def hasObjectInStack: Boolean = {
    objectImportInfoStack.nonEmpty
  }

  /**
   * The new entry has no id and stays temporary until endObjectElement resolves it. When the
   * element uses the mapping parameter, the parameter's text (None unless it is a PrimitiveValue)
   * is stored under the (parameter) path so it can take part in key lookups.
   */
  def startElement(objectElement: ObjectElement): Unit = {
    val objectImportInfo = new ObjectImportInfo(integration, None, isTemporary = true, objectElement)
    objectImportInfoStack = objectImportInfoStack.::(objectImportInfo)

    objectElement.parameterValueElement.foreach(valueElement => {
      val value = mappingParameter collect {
        case m: PrimitiveValue =>
          m.mkString
      }
      objectImportInfo.parseAndAddElementValue(context, KnownPaths.`(parameter)`, value, useTransaction)
    })

    if (objectElement.microflowParamMappings.contains(KnownPaths.`(parent)`) && objectImportInfoStack.size > 1) {
      // The new entry was just pushed at the head, so the second entry is the enclosing element.
      parentObjectParameterId = objectImportInfoStack.take(2).last.id
    }
  }

  /**
   * The stack is popped first, so during creation and association handling the head is the
   * enclosing element's entry. Returns None for nillable elements; otherwise it returns a new
   * non-temporary info for a temporary entry, updates the object of an entry that already has an
   * id, or returns the entry unchanged.
   */
  def endObjectElement(path: Path, currentObjectImportInfo: Option[ObjectImportInfo], objectElement: ObjectElement, content: Option[String], isElementNillable: Boolean) = {
    objectImportInfoStack = objectImportInfoStack.tail

    if (isElementNillable) {
      None
    } else {
      currentObjectImportInfo.map(currentObjectImportInfo => {
        try {
          // Element text is recorded under the element's own path only when the mapping maps the
          // content to a value.
          objectElement.contentValueElement.foreach(contentValueElement =>
            currentObjectImportInfo.parseAndAddElementValue(context, path, content, useTransaction))

          if (currentObjectImportInfo.isTemporary) {
            createObjectInfo(path, currentObjectImportInfo, objectElement)
          } else if (currentObjectImportInfo.id.isDefined) {
            handleObjectInfo(path, currentObjectImportInfo, objectElement)
          } else {
            currentObjectImportInfo
          }
        } catch {
          // Engine errors are wrapped so the SAX parser stops with the cause attached.
          case e: DravivoException => throw new SAXException("Error committing object", e)
        }
      })
    }
  }

  def finish(): Unit = {
    objectStorer.commitBatches()
  }

  /**
   * When the stack holds more than one entry and its second entry has no id, nothing is resolved
   * and the returned info gets no id. Otherwise the default action runs, then the backup action if
   * it returns None; attributes are set on whatever object results, and only its id is kept.
   */
  def getObjectImportInfo(currentObjectImportInfo: ObjectImportInfo): ObjectImportInfo = {
    val objectElement = currentObjectImportInfo.element
    val hasParentInfo = objectImportInfoStack.size > 1
    val parentIsEmpty = hasParentInfo && objectImportInfoStack.take(2).last.id.isEmpty
    val newObject =
      if (parentIsEmpty) None
      else {
        // Reads as (default orElse backup) map ...; orElse takes its argument by name, so the
        // backup action only runs when the default action yields no object.
        getObjectViaDefaultAction(currentObjectImportInfo) orElse getObjectViaBackupAction(objectElement) map { dravivoObject =>
          setAttributeValues(currentObjectImportInfo, dravivoObject)
          dravivoObject.getId
        }
      }
    new ObjectImportInfo(integration, newObject, isTemporary = false, objectElement)
  }

  /**
   * Used when the object was resolved earlier: reloads it, writes the values collected since, then
   * links and hands it to the storer.
   */
  private def handleObjectInfo(path: Path, currentObjectImportInfo: ObjectImportInfo, objectElement: ObjectElement) = {
    currentObjectImportInfo
      .id
      .map(retrieveById)
      .foreach(dravivoObject => {
        setAttributeValues(currentObjectImportInfo, dravivoObject)
        setAssociationsAndCommit(path, objectElement, dravivoObject)
      })

    currentObjectImportInfo
  }

  private def createObjectInfo(path: Path, currentObjectImportInfo: ObjectImportInfo, objectElement: ObjectElement) = {
    val objectImportInfo = getObjectImportInfo(currentObjectImportInfo)

    objectImportInfo
      .id
      .map(retrieveById)
      .foreach(dravivoObject => setAssociationsAndCommit(path, objectElement, dravivoObject))

    objectImportInfo
  }

  /**
   * All values are passed as strings, and the core converts them; a false result becomes a plain
   * Exception.
   */
  private def changeMembers(context: Context, dravivoObject: IDravivoObject, changes: Map[String, String]) = {
    if (!integration.core.change(context, dravivoObject, changes.asJava)) {
      throw new Exception("Failed to write changes to dravivo object.")
    }
  }

  /**
   * Associations are written before possiblyCommitBatches so the link is part of whatever gets
   * committed for this path.
   */
  private def setAssociationsAndCommit(path: Path, objectElement: ObjectElement, dravivoObject: IDravivoObject) = {
    setAssociationValues(objectElement, dravivoObject)
    objectStorer.possiblyCommitBatches(path)
  }

  /**
   * Without an association name the object stays unlinked. The partner is the head entry's object
   * or, at top level, the mapping parameter. For a reference, when core.isSubClassOf(association
   * parent name, object type) holds, this object is set to point at the partner; otherwise the
   * partner points at this object, using the id as a Long string.
   */
  private def setAssociationValues(objectElement: ObjectElement, dravivoObject: IDravivoObject): Unit = {
    val associationName = objectElement.associationName

    if (associationName.isNullOrEmpty) {
      return
    }

    // An empty stack means this object is top-level, so it links to the mapping parameter instead
    // of an enclosing element.
    val useMappingParameter = objectImportInfoStack.isEmpty

    val parentObject =
      objectImportInfoStack.headOption match {
        case Some(v) => v.id map retrieveById
        case None => DravivoValue.toObject(mappingParameter)
      }

    parentObject foreach (parent => {
      val association = integration.core.getMetaAssociation(associationName)
      association.getType match {
        case AssociationType.REFERENCE => {
          if (core.isSubClassOf(association.getParent.getName, dravivoObject.getType)) {
            changeMembers(context, dravivoObject, Map(association.getName -> parent.getId.toLong.toString))
          } else {
            changeMembers(context, parent, Map(association.getName -> dravivoObject.getId.toLong.toString))
          }
        }
        case _ =>
          if (core.isSubClassOf(association.getParent().getName(), dravivoObject.getType())) {
            changeAssociationSet(context, dravivoObject, association.getName(), parent.getId())
          } else {
            changeAssociationSet(context, parent, association.getName(), dravivoObject.getId())
          }
      }

      // The mapping parameter is not created by the import, so it is stored under the empty path
      // only when the link actually changed it.
      if (useMappingParameter && parent.getChangedMembers(context).size > 0){
        objectStorer.store(Path(), parent)
      }
    })
  }

  private def changeAssociationSet(context: Context, dravivoObjectToBeChanged: IDravivoObject, associationName: String, dravivoObjectIdToAdd: IDravivoIdentifier) = {
    // Prepends the new id to the current list and writes it back comma-separated; for example, ids
    // 5 and 7 plus a new 9 give "9,5,7".
    val refValues = dravivoObjectToBeChanged.getValue(context, associationName).asInstanceOf[java.util.List[IDravivoIdentifier]].asScala.toList
    val newRefValues = refValues.::(dravivoObjectIdToAdd)

    changeMembers(context, dravivoObjectToBeChanged, Map(associationName -> newRefValues.map(_.toLong).mkString(",")))
  }

  /**
   * Only value elements with a target attribute and a collected value are written. Key elements
   * are written only on newly instantiated objects, so a found object's key attributes are left as
   * they are. Read-only members are skipped.
   */
  private def setAttributeValues(currentObjectImportInfo: ObjectImportInfo, dravivoObject: IDravivoObject): Unit = {
    val objectElement = currentObjectImportInfo.element
    val isCreatedObject = dravivoObject.getState == IDravivoObject.ObjectState.INSTANTIATED
    objectElement.valueElementsByPath collect { case (path: Path, valueElement: ValueElement) if !valueElement.connectedTo.isNullOrEmpty && (isCreatedObject || !valueElement.isKey) && currentObjectImportInfo.containsElementValue(path) =>
      val isSecurityMembersOnly = dravivoObject.isMemberReadOnly(valueElement.connectedTo)
      if (!isSecurityMembersOnly) {
        val attributeName = valueElement.connectedTo
        val content = currentObjectImportInfo.getElementValue(path)

        val dataType: DataType = DataType.apply(dravivoObject.getMetaObject, attributeName)
        try {
          // String content is parsed to the attribute's DataType, and date-times are written
          // through stringValue(). Any other value is written with mkString, and a missing value
          // becomes null, which clears the attribute.
          val attributeValue = (
            (content match {
              case Some(v: StringValue) => fromString(Some(v.value), dataType)
              case v => Success(v)
            })
            match {
              case Success(Some(v: DateTimeValue)) => v.stringValue()
              // A date parse failure is reported with the raw value so the bad input is visible.
              case Failure(e: DateTimeParseException) => throw new DravivoRuntimeException(s"Can't parse date from value '${content.javaValue}'", e)
              case Failure(e) => throw e
              case Success(v) => v.map(_.mkString).orNull
            })
          changeMembers(context, dravivoObject, Map(attributeName -> attributeValue))
        } catch {
          // Only RuntimeException is caught here; the plain Exception thrown by changeMembers
          // passes through unchanged. Data-validation user errors name Type.attribute, and
          // security errors are logged and replaced by a generic security message. Every other
          // runtime error, including user errors of other categories, ends in the Custom message.
          case exception: RuntimeException =>
            exception match {
              case CausedByUserException(e) =>
                if (e.getCategory == ExceptionCategory.DataValidation) {
                  throw new SAXException("Data validation failed for attribute '" + dravivoObject.getType + "." + attributeName + "'", e)
                }
              case _ =>
            }
            exception match {
              case CausedBySecurityRuntimeException(e) =>
                logger.warn(e.getMessage, e)
                throw new SAXException(new UserException(ExceptionCategory.Security, "Executing action failed for security reasons."))
              case _ =>
            }
            val errorMessage = s"A problem occurred parsing attribute '$attributeName' of object of type '${dravivoObject.getType}'. The value was '${content.javaValue}'. This isn't allowed by the schema."
            logger.warn(errorMessage, exception)
            throw new SAXException(new UserException(ExceptionCategory.Custom, errorMessage, exception));
        }
      }
    }
  }

  /**
   * Dispatches on the element's handling mode; createObject always returns an object, so CREATE
   * never falls back to a backup.
   */
  private def getObjectViaDefaultAction(currentObjectImportInfo: ObjectImportInfo): Option[IDravivoObject] = {
    val objectElement = currentObjectImportInfo.element
    val path = objectElement.path

    objectElement.objectHandling match {
      case ModelObjectHandlingEnum.CREATE => createObject(objectElement, path)
      case ModelObjectHandlingEnum.CUSTOM => getObjectFromMicroflow(currentObjectImportInfo, path)
      case ModelObjectHandlingEnum.FIND => findObject(currentObjectImportInfo, path)
      case _ => throw new DravivoRuntimeException(s"Unsupported object handling type '${objectElement.objectHandling}'")
    }
  }

  /**
   * CREATE has no backup; every other mode may create, ignore or fail when nothing was found.
   */
  private def getObjectViaBackupAction(objectElement: ObjectElement): Option[IDravivoObject] = {
    objectElement.objectHandling match {
      case ModelObjectHandlingEnum.CREATE => None
      case _ => createObjectFromBackup(objectElement)
    }
  }

  private def createObjectFromBackup(objectElement: ObjectElement): Option[IDravivoObject] = {
    val mohbe =
      objectHandlingBackup match {
        case Some(v) => if (objectElement.backupObjectHandlingOverride) v else objectElement.backupObjectHandling
        case _ => objectElement.backupObjectHandling
      }

    mohbe match {
      case ModelObjectHandlingBackupEnum.CREATE => createObject(objectElement, objectElement.path)
      case ModelObjectHandlingBackupEnum.IGNORE => None
      // Signals that a required object is missing, carrying the element for reporting.
      case ModelObjectHandlingBackupEnum.ERROR => throw new KeyNotFoundException(s"Could not find object of type '${objectElement.entityName}'", objectElement)
      case _ => throw new DravivoRuntimeException(s"Unsupported object backup handling type '${objectElement.backupObjectHandling}'")
    }
  }

  private def createObject(objectElement: ObjectElement, path: Path): Option[IDravivoObject] = {
    Some(objectStorer.createObject(path, objectElement.entityName))
  }

  private def findObject(currentObjectImportInfo: ObjectImportInfo, path: Path): Option[IDravivoObject] = {
    // A key on the mapping parameter allows a null key in the lookup.
    val isNullKeyAllowed = currentObjectImportInfo.element.parameterValueElement.exists(_.isKey)
    val finder = new ObjectFinder(this.integration, this.context, this.mappingParameter, this.objectStorer, isNullKeyAllowed)
    val fetchedObject = finder.find(currentObjectImportInfo)

    // Found objects are registered under the path so later retrieveById calls and batch commits
    // see them.
    fetchedObject.foreach(o => objectStorer.store(path, o))
    fetchedObject
  }

  private def getObjectFromMicroflow(currentObjectImportInfo: ObjectImportInfo, path: Path): Option[IDravivoObject] = {
    // Without a microflow name the result is None, so the backup action applies.
    val fetchedObject = currentObjectImportInfo.element.microflowName.flatMap((microflow: String) => fetchObjectFromMicroflow(currentObjectImportInfo, microflow))

    fetchedObject.foreach(objectStorer.store(path, _))
    fetchedObject
  }

  private def fetchObjectFromMicroflow(currentObjectImportInfo: ObjectImportInfo, microflowName: String) = {
    if (logger.isTraceEnabled) {
      logger.trace(s"Custom object action executing microflow '$microflowName' now.")
    }
    val objectElement = currentObjectImportInfo.element
    // (parent) maps to the enclosing object captured in startElement, (parameter) to the mapping
    // parameter, and any other path to a value collected from the current element.
    val paramMappings = objectElement.microflowParamMappings map {
      case (path, paramName) =>
        val value =
          path match {
            case KnownPaths.`(parent)` => parentObjectParameter
            case KnownPaths.`(parameter)` => mappingParameter
            case _ => getValueFromValueElement(currentObjectImportInfo, microflowName, path, paramName)
          }
        paramName -> value
    }

    getResultObject(microflowName, paramMappings)
  }

  /**
   * A collected primitive is converted to the microflow's declared parameter type, and a
   * conversion failure is rethrown. A conversion that yields nothing, or a missing element, is
   * passed as EmptyValue.
   */
  private def getValueFromValueElement(currentObjectImportInfo: ObjectImportInfo, microflowName: String, path: Path, paramName: String) = {
    currentObjectImportInfo.getElementValue(path) match {
      case Some(elementValue: PrimitiveValue) =>
        val paramType = core.getInputParameters(microflowName).get(paramName)
        elementValue.to(paramType.asInstanceOf[IDataType]) match {
          case Success(v) => v.getOrElse(EmptyValue)
          case Failure(ex) => {
            throw ex
          }
        }
      case None =>
        if (logger.isDebugEnabled) {
          logger.debug(s"Missing element '$path' for parameter '$paramName' of microflow '$microflowName'")
        }
        EmptyValue
    }
  }

  /**
   * Error_Rollbacked becomes an error, an entity result becomes the object, and any other result
   * gives None. An Exception thrown by the call is logged and also gives None, so backup handling
   * applies; other throwables are rethrown.
   */
  private def getResultObject(microflowName: String, microflowParameters: Map[String, DravivoValue]) = {
    Try {
      core.microflowCall(microflowName).inTransaction(useTransaction).withParamValues(microflowParameters).execute[AnyRef](context)
    } match {
      case Success(Error_Rollbacked) => throw new DravivoRuntimeException(s"Executing custom mapping microflow '$microflowName' resulted in an error.")
      case Success(resultObj: IDravivoObject) =>
        if (logger.isDebugEnabled) {
          logger.debug("The microflow returned an object of with id: " + resultObj.getId +
            "(" + resultObj.getId.toLong + ")")
        }
        Some(resultObj)
      case Success(_) =>
        if (logger.isDebugEnabled) {
          logger.debug("The microflow returned nothing.")
        }
        None
      case Failure(e: Exception) =>
        logger.error("Importer tried to get object from Microflow but got exception", e)
        None
      case Failure(e) => throw e
    }
  }
}
