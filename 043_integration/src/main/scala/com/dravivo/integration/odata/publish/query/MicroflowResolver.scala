/*
 * Runs a read microflow for an OData query and turns its output into either a count or an iterator
 * of Source records. Input parameters are built from the microflow's declared parameter types: a
 * converted HttpRequest object and a fresh local ODataResponse object. After execution, a list
 * result becomes Sources for the query's entity. If an ODataResponse was passed, the microflow
 * fills it in and it supplies the total count.
 */
package com.dravivo.integration.odata.publish.query

import com.dravivo.basis.util.DataType
import com.dravivo.basis.value.{ListValue, DravivoValue, ObjectValue}
import com.dravivo.integration.data.odata.query.ODataQuery
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.constants.SystemModuleConstants
import com.dravivo.integration.odata.publish.HttpRequest
import com.dravivo.integration.odata.publish.uriparser.HttpRequestExtension
import com.dravivo.systemwideinterfaces.core.{IContext, IDataType, IDravivoObject}

import scala.jdk.CollectionConverters.ListHasAsScala

class MicroflowResolver(integration: InternalIntegration) {

	/**
	 * The handler receives the total count, which is -1 when the microflow takes no ODataResponse
	 * parameter, together with the result iterator.
	 */
	type IteratorHandler[T] = (Long, Iterator[Source]) => T

	/*
	 * Execute the microflow to get the count.
	 */
	def count(context: IContext, readMicroflow: String, request: HttpRequest, query: ODataQuery): Long = {
		executeMicroflow(context, readMicroflow, request, query) match {
			case (Some(odataResponse), _) => odataResponse.count
			// Without an ODataResponse parameter, the count is the number of returned objects;
			// length consumes the iterator, so the rows themselves are not kept.
			case (None, result)           => result.length
			case _                        => -1L
		}
	}

	/*
	 * Execute the microflow to get the microflow results.
	 */
	def query[T](context: IContext, readMicroflowName: String, request: HttpRequest, query: ODataQuery)(iteratorHandler: IteratorHandler[T]): T = {
		val (odataResponse, result) = executeMicroflow(context, readMicroflowName, request, query)
		// With no ODataResponse parameter the handler gets -1 and no total from the microflow.
		val count = odataResponse.fold(-1L)(_.count)
		iteratorHandler(count, result)
	}

	private def executeMicroflow(context: IContext, readMicroflow: String, request: HttpRequest, query: ODataQuery): (Option[ODataResponse], Iterator[Source]) = {
		val parameters = microflowParameters(context, readMicroflow, request)

		def isODataResponse(dravivoObject: IDravivoObject): Boolean = dravivoObject.getType == SystemModuleConstants.ODATA_RESPONSE

		// The ODataResponse object passed in as a parameter, as filled in by the microflow
		def odataResponse: Option[ODataResponse] = parameters.collectFirst {
			case (_, Some(ObjectValue(dravivoObject))) if isODataResponse(dravivoObject) =>
				ODataResponse.from(dravivoObject, context)
		}

		def toSourceIterator(iterator: Iterator[IDravivoObject]): Iterator[Source] = {
			// Each object is wrapped in Right before it is turned into Sources for the queried
			// entity.
			Source.from(integration, context, iterator.map(Right(_)), query.entity)
		}

		integration.executeMicroflow(context, readMicroflow, parameters, true).get match {
			case Some(listValue: ListValue) =>
				(odataResponse, toSourceIterator(listValue.value.asScala.iterator))
			// A result that is not a list yields no rows, but the ODataResponse count is still
			// reported.
			case _ =>
				(odataResponse, Iterator.empty)
		}
	}

	private def microflowParameters(context: IContext, readMicroflow: String, request: HttpRequest): Map[String, Option[DravivoValue]] =
		// Only parameters typed as HttpRequest or ODataResponse objects get an entry; collect
		// drops every other parameter from the map.
		integration.microflowEngine.getMicroflowInputParameterTypes(readMicroflow).collect {
			case (name, dt: DataType) if dt.dataTypeEnum == IDataType.DataTypeEnum.Object && dt.objectType.contains(SystemModuleConstants.HTTP_REQUEST) =>
				name -> Some(ObjectValue(HttpRequestExtension.Extension(request).toHttpRequestObject(integration.core, context, "")))
			case (name, dt: DataType) if dt.dataTypeEnum == IDataType.DataTypeEnum.Object && dt.objectType.contains(SystemModuleConstants.ODATA_RESPONSE) =>
				name -> Some(ObjectValue(newODataResponseObject(context)))
		}

	private def newODataResponseObject(context: IContext): IDravivoObject = {
		integration.core.instantiateLocal(context, SystemModuleConstants.ODATA_RESPONSE, true)
	}

}
