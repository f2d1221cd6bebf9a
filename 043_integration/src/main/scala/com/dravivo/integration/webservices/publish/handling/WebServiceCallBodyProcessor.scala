/*
 * Runs one published web service call. The first child element of the request body names the
 * operation, and that element's children carry the parameters. executeMicroflow finds the
 * operation and checks microflow access, then optionally validates against the service XSD. It
 * turns each parameter element into Dravivo values, building objects recursively through
 * getListValue, getObjectValue, processAttribute and processAssociation under a sudo clone of the
 * context. It then runs the microflow and writes the result with ResultWriter. The work runs in a
 * transaction on the caller's context that is rolled back on any throwable, with failures inside
 * that transaction surfacing as WebserviceException with a "Client" or "Server" fault code.
 */
package com.dravivo.integration.webservices.publish.handling

import com.dravivo.basis.actionmanagement.ActionMonitoring
import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.value.{ListValue, DravivoValue, ObjectValue, PrimitiveValue}
import com.dravivo.core.objectmanagement.member.{DravivoObjectReference, DravivoObjectReferenceSet}
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.{IntegrationConstants, WebserviceException}
import com.dravivo.integration.model.internal.ProjectSecurity
import com.dravivo.integration.model.webservices._
import com.dravivo.integration.util.IteratorUtil.RichIterable
import com.dravivo.integration.util.DravivoValueUtil.RichOptionDravivoValue
import com.dravivo.integration.util.ReleasableUtil.OptionOfDravivoValueIsReleasable
import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.integration.util.ThrowableUtil.RichThrowable
import com.dravivo.integration.util.DravivoValueUtil
import com.dravivo.integration.xml.{XmlNamespaces, XmlValidator}
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntimeResponse
import com.dravivo.model.microflows.ModelMicroflow
import com.dravivo.systemwideinterfaces.core.IContext.ExecutionType
import com.dravivo.systemwideinterfaces.core._
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation
import org.apache.axiom.om.{OMAttribute, OMElement}

import java.io.InputStream
import javax.xml.namespace.QName
import scala.util.{Failure, Success, Using}

/**
  * Retrieve the Microflow instance and its parameters from the body and create a mappings between the element name and its mx instance in the body
  */
class WebServiceCallBodyProcessor(integration: InternalIntegration) {

  private val core: InternalCore = integration.core
  /**
   * All output of this class goes to the web services log node.
   */
  private val logger: ILogNode = core.getLogger(IntegrationConstants.WebServicesLogNodeName)

  /**
   * Entry point for one request; if the body has no child element, the iterator's next() throws
   * before monitoring starts, and every exception propagates after the debug line in the finally
   * block is logged.
   */
  def executeOperation(
      response: IMxRuntimeResponse,
      body: OMElement,
      publishedService: ModelVersionedService,
      context: IContext
  ): Unit = {

    // The versioned service's container must be a ModelPublishedServiceBase, otherwise the cast
    // throws ClassCastException.
    val publishedServiceBase = publishedService.getContainer.asInstanceOf[ModelPublishedServiceBase]
    val serviceName          = publishedServiceBase.name
    // The qualified name is the action name that ActionMonitoring records; the plain name is only
    // used for logging.
    val qualifiedName        = publishedServiceBase.qualifiedName
    val operationName        = childElements(body).next().getLocalName

    try {
      executeActionInMonitor(response, body, publishedService, context, qualifiedName, operationName)
    } finally {
      logger.debug(s"Finished handling web service request for service '$serviceName'")
    }

  }

  private def executeActionInMonitor(
      response: IMxRuntimeResponse,
      body: OMElement,
      publishedService: ModelVersionedService,
      context: IContext,
      qualifiedName: String,
      operationName: String
  ): Unit = {

    ActionMonitoring.monitor(
      integration.actionManager,
      integration.runtime.getLogManager,
      context,
      qualifiedName,
      ExecutionType.WEB_SERVICE
    ) {
      import akka.http.scaladsl.model.ContentTypes

      import com.dravivo.integration.http.MxRuntimeResponseUtil.RichIMxRuntimeResponse

      // The content type is set before the microflow runs, so it is already in place when
      // ResultWriter writes the body.
      response.setContentType(ContentTypes.`text/xml(UTF-8)`)
      executeMicroflow(publishedService, body, context, response)
    }

  }

  /**
   * Re-reads the operation element from the body rather than taking it from the caller, so it can
   * also be called directly inside the handling package.
   */
  private[handling] def executeMicroflow(
      publishedService: ModelVersionedService,
      body: OMElement,
      context: IContext,
      response: IMxRuntimeResponse
  ): Unit = {
    val operationElement = childElements(body).next()
    val operationName    = operationElement.getLocalName

    val publishedServiceBase = publishedService.getContainer.asInstanceOf[ModelPublishedServiceBase]
    val serviceName          = publishedServiceBase.name
    // Lookup and access check happen before the try, so an unknown operation or a denied microflow
    // propagates as thrown, without rollback or conversion by throwWebserviceException.
    val publishedOperation = publishedService.operations
      .find(_.name == operationName)
      .getOrElse(
        throw new WebserviceException("Client", s"Unknown operation '$operationName' for service '$serviceName'")
      )
    val microflowName = publishedOperation.microflow

    // Besides enforcing access, the returned applyEntityAccess flag later picks the context used
    // to read the result.
    val applyEntityAccess = checkMicroflowAccess(context, microflowName)
    try {
      context.startTransaction()

      // Only the operation element (the body's first child) is serialized and checked against the
      // service XSD; a validation failure is inside the try, so it is rolled back and converted.
      if (publishedService.validate) validate(body.getFirstElement.toString, publishedService.xsd)

      // Parameter objects are instantiated, filled and committed through the sudo clone, while the
      // microflow itself is executed with the caller's context.
      val sudoContext        = context.createSudoClone()
      val microflowParameter = processInputParameters(sudoContext, publishedOperation, operationElement)
      // The execution result is unwrapped with get; if that throws, the catch below rolls back and
      // converts it.
      val result = integration.executeMicroflow(context, microflowName, microflowParameter, false).get

      logDataValidation(context, microflowName)

      // When the microflow applies entity access, the result is written under the caller's context
      // so its access rules apply; otherwise the sudo clone reads it.
      val resultContext = if (applyEntityAccess) context else sudoContext
      val resultWriter  = new ResultWriter(integration, response, publishedService.optimizedXml)

      // Using.resource releases the result after writing, even if writing throws; the Releasable
      // instance comes from the ReleasableUtil import.
      Using.resource(result) { _ =>
        resultWriter.writeMicroflowResult(resultContext, result, publishedOperation, publishedService.targetNamespace)
      }
      // The transaction ends only after the result is written, so a writing failure still rolls
      // back all parameter objects and microflow changes.
      context.endTransaction()

    } catch {
      // Catches every Throwable, not only exceptions, so any failure after startTransaction
      // triggers a rollback before conversion.
      case t: Throwable =>
        context.rollbackTransaction()
        throwWebserviceException(t)
    }
  }

  /**
   * Always throws despite the Unit type: a WebserviceException found anywhere in the cause chain
   * is logged and rethrown unchanged, keeping its fault code; anything else becomes a "Server"
   * fault with the original as cause.
   */
  private def throwWebserviceException(throwable: Throwable): Unit = {
    throwable.findCause[WebserviceException] match {
      case Some(ex) =>
        logger.error(s"An error occurred processing the webservice request", ex)
        throw ex
      case None =>
        throw new WebserviceException("Server", "Internal server error", throwable)
    }
  }

  private def processInputParameters(
      sudoContext: IContext,
      publishedOperation: ModelPublishedOperation,
      operationElement: OMElement
  ): Map[String, Option[DravivoValue]] = {

    val inputParameters = core.getInputParameters(publishedOperation.microflow)

    try {
      // Each child element of the operation becomes one name-to-value pair; because toMap keeps
      // the last entry per key, a repeated parameter element overrides earlier ones, and
      // parameters absent from the XML are absent from the map.
      childElements(operationElement)
        .map(xmlParameter => microflowParameter(publishedOperation, xmlParameter, sudoContext, inputParameters.get(_)))
        .toMap
    } catch {
      // Logs and rethrows unchanged, so Client faults from parameter parsing keep their code.
      case e: Exception =>
        logger.error("Couldn't handle input parameters", e)
        throw e
    }
  }

  private def microflowParameter(
      publishedOperation: ModelPublishedOperation,
      xmlParameter: OMElement,
      sudoContext: IContext,
      inputParameterDataType: String => IDataType
  ): (String, Option[DravivoValue]) = {
    val xmlParameterName = xmlParameter.getLocalName

    // The XML element is matched on the published parameter's exposed name, while the returned key
    // is derived from the microflow parameter path.
    publishedOperation.parameters.find(_.entityExposedName == xmlParameterName) match {
      case Some(publishedParameter) =>
        val parameterName = publishedParameter.parameter.splitTakeLast(".")
        val dataType      = inputParameterDataType(parameterName)
        // Persistability is only checked for object and list types; it decides whether every
        // object built for this parameter, nested ones included, gets committed.
        val isPersistable = dataType.isDravivoObject && core.getMetaObject(dataType.getObjectType).isPersistable

        // the operation's container is the versioned service that decides the XML style
        Option(publishedOperation.getContainer).collectFirst {
          case versionedService: ModelVersionedService => versionedService.optimizedXml
        } match {
          case Some(optimizedXml) =>
            // Declared as a def so the member map is only built when the list or object branch
            // actually uses it.
            def dataMembers = childMembers(publishedParameter.dataEntity, optimizedXml)

            val paramObjectValue: Option[DravivoValue] = {
              // A nillable parameter marked nil yields None whatever its type, and the name still
              // appears in the parameter map with that None.
              if (publishedParameter.isNillable && hasNilXmlAttribute(xmlParameter)) {
                None
              } else if (dataType.isList) {
                // Each child element of the list parameter becomes one new object of the list's
                // element type.
                getListValue(
                  xmlParameter,
                  dataMembers,
                  sudoContext,
                  dataType,
                  isPersistable,
                  optimizedXml
                )
              } else if (dataType.isDravivoObject) {
                getObjectValue(
                  xmlParameter,
                  dataMembers,
                  sudoContext,
                  dataType.getObjectType,
                  isPersistable,
                  optimizedXml
                )
              } else {
                getSimpleValue(xmlParameter, dataType, publishedParameter.isOptional, publishedParameter.isNillable)
              }
            }

            parameterName -> paramObjectValue
        }
      case None =>
        throw new WebserviceException("Client", s"Unknown parameter '$xmlParameterName'")
    }
  }

  /**
   * A validation Failure is rethrown as is; success does nothing.
   */
  private def validate(xml: String, xsd: String): Unit = {
    XmlValidator.validate(xml, Array(xsd)) match {
      case Failure(exception) => throw exception
      case Success(())        =>
    }
  }

  /**
   * Maps XML element names to data members; with optimized XML an association is keyed by its item
   * name, because the referred object's element appears directly without a wrapper, otherwise by
   * its exposed name.
   */
  private def childMembers(dataEntity: ModelDataEntityBase, optimizedXml: Boolean) = {
    def key(member: ModelDataMember) = member match {
      case association: ModelDataAssociation if optimizedXml => association.exposedItemName
      case _                                                 => member.exposedName
    }

    dataEntity.childMembers.toBreakoutMap(member => key(member) -> member)
  }

  /**
   * getChildElements yields untyped nodes, so collect keeps only elements; the iterator is
   * single-use, so each caller gets a fresh one.
   */
  private def childElements(parent: OMElement): Iterator[OMElement] = {
    import scala.jdk.CollectionConverters._

    parent.getChildElements.asScala.collect { case element: OMElement => element }
  }

  private def getListValue(
      xmlParameter: OMElement,
      dataMembersByElementName: Map[String, ModelDataMember],
      sudoContext: IContext,
      dataType: IDataType,
      shouldPersist: Boolean,
      optimizedXml: Boolean
  ): Option[ListValue] = {
    // getObjectValue always returns Some, so the list has exactly one object per child element, in
    // document order.
    val mxObjects = childElements(xmlParameter)
      .flatMap(child =>
        getObjectValue(child, dataMembersByElementName, sudoContext, dataType.getObjectType, shouldPersist, optimizedXml)
      )
      .map(_.value)
      .toList

    Some(ListValue(mxObjects))
  }

  private def getObjectValue(
      xmlParameter: OMElement,
      dataMembersByElementName: Map[String, ModelDataMember],
      sudoContext: IContext,
      objectType: String,
      shouldPersist: Boolean,
      optimizedXml: Boolean
  ): Option[ObjectValue] = {
    // A new object is created for every element; existing objects are never looked up, and child
    // elements with no mapped member are skipped by the foreach over an empty Option.
    val mxObject = core.instantiate(sudoContext, objectType)
    childElements(xmlParameter).foreach(xmlMember => {
      dataMembersByElementName.get(xmlMember.getLocalName) foreach {
        case dataAttribute: ModelDataAttribute =>
          processAttribute(dataAttribute, xmlMember, mxObject, objectType, sudoContext)

        case dataAssociation: ModelDataAssociation =>
          processAssociation(dataAssociation, xmlMember, mxObject, objectType, sudoContext, shouldPersist, optimizedXml)
      }
    })

    // For file documents that map a Contents member, the stream set from the XML is stored as file
    // content instead of committing, whether or not shouldPersist is set.
    if (mxObject.getMetaObject.isFileDocument && dataMembersByElementName.contains("Contents")) {
      val stream = mxObject.getValue(sudoContext, "Contents").asInstanceOf[InputStream]
      core.storeFileDocumentContent(sudoContext, mxObject, stream)
    } else if (shouldPersist) {
      core.commit(sudoContext, mxObject)
    }

    Some(ObjectValue.of(mxObject))
  }

  private def processAttribute(
      dataAttribute: ModelDataAttribute,
      xmlMember: OMElement,
      mxObject: IDravivoObject,
      objectType: String,
      sudoContext: IContext
  ): Unit = {
    import com.dravivo.util.paths.AttributePath

    val attributeName = AttributePath.attributeName(dataAttribute.attribute)
    // The attribute's data type comes from the object's own meta data, not from the published
    // model, and drives parsing in getSimpleValue.
    val dataType      = core.createDataType(objectType, attributeName)
    val value         = getSimpleValue(xmlMember, dataType, dataAttribute.isOptional, dataAttribute.isNillable)

    mxObject.setValue(sudoContext, attributeName, value.javaValue)
  }

  private def processAssociation(
      dataAssociation: ModelDataAssociation,
      xmlMember: OMElement,
      mxObject: IDravivoObject,
      objectType: String,
      sudoContext: IContext,
      shouldPersist: Boolean,
      optimizedXml: Boolean
  ): Unit = {
    val associationName               = dataAssociation.association
    val association: IMetaAssociation = core.getMetaAssociation(associationName)
    // If the object type is a subclass of the association's parent, this object holds the
    // reference and the referred object is the child; otherwise roles swap and the reference is
    // set on the referred object.
    val objectIsParent                = core.isSubClassOf(association.getParent.getName, objectType)
    val referredObjectType: String    = if (objectIsParent) association.getChild.getName else association.getParent.getName
    def process(memberToProcess: OMElement): Unit = {
      val dataMembers = childMembers(dataAssociation, optimizedXml)
      getObjectValue(
        memberToProcess,
        dataMembers,
        sudoContext,
        referredObjectType,
        shouldPersist,
        optimizedXml
      ) match {
        case Some(ObjectValue(referredObject)) =>
          // In the parent case the reference is committed later with mxObject; in the child case
          // the referred object was already committed inside getObjectValue before the reference
          // was set, so it is committed again to persist the reference.
          if (objectIsParent) {
            setAssociationValue(sudoContext, mxObject, associationName, referredObject.getId)
          } else {
            setAssociationValue(sudoContext, referredObject, associationName, mxObject.getId)
            if (shouldPersist) {
              core.commit(sudoContext, referredObject)
            }
          }
      }
    }

    // With optimized XML the element itself is the one referred object; otherwise it is a wrapper
    // and each of its child elements is a separate referred object.
    if (optimizedXml) {
      process(xmlMember)
    } else {
      childElements(xmlMember).foreach(process)
    }
  }

  /**
   * A single reference is overwritten by each call, while a reference set gains the value, so
   * several wrapper children accumulate in a reference set but only the last one survives in a
   * single reference.
   */
  private def setAssociationValue(
      sudoContext: IContext,
      mxObject: IDravivoObject,
      associationName: String,
      value: IDravivoIdentifier
  ): Unit = {
    val member = mxObject.getMember(sudoContext, associationName)
    member match {
      case _: DravivoObjectReference =>
        mxObject.setValue(sudoContext, associationName, value)
      case referenceSet: DravivoObjectReferenceSet =>
        referenceSet.addValue(sudoContext, value)
    }
  }

  private def getSimpleValue(
      xmlParameter: OMElement,
      dataType: IDataType,
      isOptional: Boolean,
      isNillable: Boolean
  ): Option[PrimitiveValue] = {
    // The nil check precedes parsing, so a nil element never reaches toPrimitiveValue.
    if (isNillable && hasNilXmlAttribute(xmlParameter)) {
      return None
    }

    // Missing text becomes None, which toPrimitiveValue may reject before the emptiness check
    // below runs.
    val xmlValue: Option[String] = Option(xmlParameter.getText)
    val paramObjectValue         = toPrimitiveValue(xmlParameter.getLocalName, xmlValue, dataType)

    // Empty text is rejected for required non-String types only; a required String parameter may
    // be empty.
    if (xmlValue.exists(_.isNullOrEmpty)) {
      if (dataType.getType != IDataType.DataTypeEnum.String && !isOptional) {
        throw new WebserviceException("Client", s"The parameter '${xmlParameter.getLocalName}' is empty but not optional")
      }
    }

    // For example, with enumeration keys Red and Blue, a required parameter with text Green is
    // rejected, while empty text or an optional parameter passes this check.
    if (dataType.getType == IDataType.DataTypeEnum.Enumeration) {
      val enumValues = dataType.getEnumeration.getEnumValues
      if (!xmlValue.exists(enumValues.containsKey(_)) && !xmlValue.exists(_.isNullOrEmpty) && !isOptional) {
        throw new WebserviceException(
          "Client",
          s"Illegal enumeration value for '${xmlParameter.getLocalName}' ($paramObjectValue)"
        )
      }
    }

    paramObjectValue
  }

  /**
   * A successful parse with no value gives a "does not contain a value" fault; a parse failure
   * gives an "Invalid value" fault carrying the cause; both are Client faults.
   */
  private def toPrimitiveValue(localName: String, xmlValue: Option[String], dataType: IDataType): Option[PrimitiveValue] = {
    DravivoValueUtil.fromString(xmlValue, dataType) match {
      case Success(Some(value)) => Some(value)
      case Success(None) =>
        throw new WebserviceException("Client", s"The parameter '$localName' does not contain a value")
      case Failure(e) =>
        throw new WebserviceException("Client", s"Invalid value for parameter '$localName'", e)
    }
  }

  /**
   * Accepts xsi:nil from the 2001 schema namespace or xsi:null from the 1999 one, and only the
   * literal text "true" counts, so "1" is treated as not nil.
   */
  private def hasNilXmlAttribute(xmlParam: OMElement): Boolean = {
    def attributeIsTrue(qname: QName): Boolean = {
      val attribute: OMAttribute = xmlParam.getAttribute(qname)
      attribute != null && "true" == attribute.getAttributeValue
    }

    attributeIsTrue(new QName(XmlNamespaces.XSI_2001_SCHEMA_NAMESPACE, "nil")) ||
      attributeIsTrue(new QName(XmlNamespaces.XSI_1999_SCHEMA_NAMESPACE, "null"))
  }

  /**
   * Finds the microflow by name in the component store; a user without access gets a warning log
   * and a Security UserException, otherwise its applyEntityAccess flag is returned; an unknown
   * name makes the final get throw NoSuchElementException.
   */
  private def checkMicroflowAccess(context: IContext, microflowName: String): Boolean = {
    integration.componentStore.microflows
      .collectFirst({
        case (`microflowName`, microflow: ModelMicroflow) =>
          if (!new ProjectSecurity(integration.projectStore.getSecurity).hasAccess(context, microflow)) {
            logger.warn(
              s"User '${context.getSession.getUserName}' attempted to execute microflow '$microflowName', but does not have the required permissions"
            )
            throw new UserException(
              UserException.ExceptionCategory.Security,
              s"Executing action failed for security reasons: ${microflow.name}"
            )
          }
          microflow.applyEntityAccess
      })
      .get
  }

  /**
   * Each data validation feedback left on the context after the microflow is logged as a warning,
   * then the list is cleared so the feedback does not stay on the context.
   */
  private def logDataValidation(context: IContext, microflowName: String): Unit = {
    import scala.jdk.CollectionConverters._

    val dataValidationList = context.getDataValidationList
    dataValidationList.asScala.foreach(dvFeedback => {
      logger.warn(
        s"Validation failed for object '${dvFeedback.guid}' after execution of microflow '$microflowName': ${dvFeedback.errorFields}"
      )

    })
    dataValidationList.clear()
  }

}
