/*
 * Builds the SoapRequestInfo for one web service call action by turning its request header
 * handling and request body handling into message part objects. build creates the header part
 * first and then the body part, and wraps both in the result. Simple, advanced, mapping and custom
 * handling each select a different part class, and any other handling kind yields a Failure
 * instead of an exception. Every part and the final SoapRequestInfo receive the same mutable
 * namespaces map instance.
 */
package com.dravivo.integration.webservices.call

import com.dravivo.basis.component.LocalComponent
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.microflows.{ _ }
import com.dravivo.integration.model.webservices.ModelOperationInfo
import com.dravivo.integration.webservices.call.messageparts._
import com.dravivo.languages.LanguageParserUtil
import com.dravivo.modules.microflowengine.MicroflowUtil

import scala.collection.mutable
import scala.collection.immutable._
import scala.jdk.CollectionConverters._
import scala.util.{ Failure, Success, Try }

class SoapRequestInfoBuilder(integration: InternalIntegration, operationInfo: ModelOperationInfo, webserviceAction: ModelWebServiceCallAction) {
	/**
	 * Used only to parse argument expressions and template arguments into executable expressions.
	 */
	private val component: LocalComponent = integration.component

	/**
	 * Starts empty and is created once per builder; the same reference is passed to the simple,
	 * mapping and advanced parts and to the SoapRequestInfo.
	 */
	val namespaces: mutable.Map[String,String] = mutable.Map()

	def build(): Try[SoapRequestInfo] = {
		// flatMap means the body part is only built when the header part succeeded; a header
		// Failure is returned unchanged and the body handling is never inspected.
		this.createHeaderPart(webserviceAction, operationInfo.requestHeaderElementName, operationInfo)
			.flatMap (head => this.createBodyPart(webserviceAction, operationInfo.requestBodyElementName, operationInfo)
				.map {body => new SoapRequestInfo(namespaces, head, body)}
			)
	}

	private def createHeaderPart(webserviceAction: ModelWebServiceCallAction, headerElementName: String, operationInfo: ModelOperationInfo): Try[MessageRequestPart] = {
		webserviceAction.requestHeaderHandling match {
			case simpleRequestHandling: ModelSimpleRequestHandling =>
				Success(this.createSimpleHeaderPart(simpleRequestHandling, headerElementName, operationInfo))
			case advancedRequestHandling: ModelAdvancedRequestHandling =>
				Success(this.createAdvancedMessagePart(advancedRequestHandling, headerElementName))
			case mappingRequestHandling: ModelMappingRequestHandling =>
				// Mapping handling ignores the element name and operation encoding; only the
				// mapping and its argument variable name are used.
				Success(new MappingRequestPart(integration, mappingRequestHandling.mappingArgumentVariableName, mappingRequestHandling.mapping, namespaces))
			case customRequestHandling: ModelCustomRequestHandling =>
				val headerTemplate = customRequestHandling.template
				// Template arguments are converted to a Java collection for MicroflowUtil, while
				// the template text is passed through unparsed.
				val customSoapHeaderParameters = MicroflowUtil.createMicroflowExpressionsFromTemplate(component, headerTemplate.arguments.asJava)
				Success(new CustomMessageRequestPart(integration, headerTemplate.text, customSoapHeaderParameters))		
			// Returning a Failure keeps build's Try chain intact instead of throwing out of it.
			case _ => Failure( new com.dravivo.systemwideinterfaces.DravivoRuntimeException("unknown request handling type"))
		}
	}
	
	private def getParameterMappings(simpleRequestHandling: ModelSimpleRequestHandling): ListMap[String, SimpleMessageExpression] = {
		// Only checked mappings are kept, in their original order, keyed by parameter path; with
		// duplicate paths the later mapping's value wins. For example, checked "a/x", unchecked
		// "a/z" and checked "a/y" give keys "a/x" then "a/y".
		ListMap.empty[String, SimpleMessageExpression] ++ simpleRequestHandling.parameterMappings.filter(p=>p.isChecked).map { mapping =>
			val expression = LanguageParserUtil.parseMxExpression(component, mapping.argument)
			val tuple: (String, SimpleMessageExpression) = (mapping.parameterPath, new SimpleMessageExpression(expression, mapping))
			tuple
		}
	}
	
	private def createSimpleHeaderPart(simpleHandling: ModelSimpleRequestHandling, headerElementName: String, operationInfo: ModelOperationInfo): SimpleHeaderPart = {
		val headerParameterMappings = this.getParameterMappings(simpleHandling)
		// The encoding entry maps the element name to its XSD type. For example,
		// "Hdr" gives Map("Hdr" -> partXsdType). Any failed condition leaves the map empty.
		val partEncodings = if (operationInfo.requestHeaderEncoded && (headerElementName != null) && (operationInfo.requestHeaderPartEncoding.partXsdType != null))
				Map(headerElementName -> operationInfo.requestHeaderPartEncoding.partXsdType)
			else Map[String,String]()
		
		new SimpleHeaderPart(integration, headerParameterMappings, headerElementName, partEncodings, simpleHandling.nullValueOption, namespaces)
	}

	private def createBodyPart(webserviceAction: ModelWebServiceCallAction, bodyElementName: String, operationInfo: ModelOperationInfo): Try[MessageRequestPart] = {
		webserviceAction.requestBodyHandling match {
			case simpleHandling: ModelSimpleRequestHandling =>
				Success(this.createSimpleBodyPart(simpleHandling, bodyElementName, operationInfo))
			case complexHandling: ModelAdvancedRequestHandling =>
				Success(this.createAdvancedMessagePart(complexHandling, bodyElementName))
			case mappingRequestHandling: ModelMappingRequestHandling =>
				Success(new MappingRequestPart(integration, mappingRequestHandling.mappingArgumentVariableName, mappingRequestHandling.mapping, namespaces))
			// The body element name is not passed to the custom part; the template text alone
			// defines the body content.
			case customRequestHandling: ModelCustomRequestHandling =>
				val bodyTemplate = customRequestHandling.template
				val customSoapBodyParameters = MicroflowUtil.createMicroflowExpressionsFromTemplate(component, bodyTemplate.arguments.asJava)
				Success(new CustomMessageRequestPart(integration, bodyTemplate.text, customSoapBodyParameters))
			case _ => Failure(new RuntimeException("unknown request handling type"))
		}
	}
	
	private def createSimpleBodyPart(simpleHandling: ModelSimpleRequestHandling, bodyElementName: String, operationInfo: ModelOperationInfo): MessageRequestPart = {
		val parameterMappings = this.getParameterMappings(simpleHandling)
		val partEncodings = if(operationInfo.requestBodyEncoded)
				// All listed part encodings are included without null checks, unlike the header
				// case; toMap keeps the last entry when two encodings share a part name.
				operationInfo.requestBodyPartEncodings.map(e => e.partName -> e.partXsdType).toMap
			else Map.empty[String,String]
		
		new SimpleBodyPart(integration, parameterMappings, bodyElementName, partEncodings, simpleHandling.nullValueOption, namespaces)
	}

	private def createAdvancedMessagePart(complexHandling: ModelAdvancedRequestHandling, elementName: String): AdvancedMessagePart = {
		// Unchecked mappings are skipped. A mapping with a non-empty mapping value becomes an XML
		// subpart, and only the other mappings have their argument parsed as an expression.
		val parts = complexHandling.parameterMappings.filter(pm => pm.isChecked).map { pm =>
			if (pm.mapping.nonEmpty) {
				new AdvancedMessageXMLSubpart(integration, pm.mappingArgumentVariableName, pm.mapping, true, namespaces)
			} else {
				val expression = LanguageParserUtil.parseMxExpression(component, pm.argument)
				new AdvancedMessageMappingSubpart(integration, expression, pm, complexHandling.nullValueOption, namespaces)
			}
		}
		// toList fixes the subparts in the order of the checked parameter mappings.
		new AdvancedMessagePart(parts.toList, elementName, namespaces)
	}
}
