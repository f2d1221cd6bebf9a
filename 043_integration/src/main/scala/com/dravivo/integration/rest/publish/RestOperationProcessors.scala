/*
 * Finds the first published operation whose path pattern and HTTP method match the request, and
 * obtains a context for it: a system context when the service lists no authentication types, else
 * one from the authenticated session. Path, query, header and body parameters are converted to
 * microflow values, the microflow runs, and its result becomes the answer. Authentication, role,
 * parameter and microflow failures become error responses. Value responses also receive CORS
 * headers and the headers of the HttpResponse object from authentication.
 */
package com.dravivo.integration.rest.publish

import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets.UTF_8
import java.util.Date

import akka.http.scaladsl.model.StatusCodes.{Forbidden, PaymentRequired}
import com.dravivo.basis.action.Context
import com.dravivo.basis.value._
import com.dravivo.http.HttpHeaders.RichMxRuntimeRequest
import com.dravivo.integration.authentication._
import com.dravivo.integration.data.odata.StatusErrorResponse
import com.dravivo.integration.data.odata.serialization.DateTimeOffsetParser
import com.dravivo.integration.http.HttpMicroflowParameterBundle
import com.dravivo.integration.importer.ImportParameter
import com.dravivo.integration.importer.json.JsonImporter
import com.dravivo.integration.importer.xml.XmlImporter
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.HandlerName
import com.dravivo.integration.model.internal.ProjectSecurity
import com.dravivo.integration.model.rest.ModelRestAuthenticationType.SESSION
import com.dravivo.integration.model.rest.ModelRestOperationParameterType._
import com.dravivo.integration.model.rest.{ModelPublishedRestService, ModelPublishedRestServiceOperation, ModelRestOperationParameter}
import com.dravivo.integration.model.session.{AutoLogoutSession, NoLogoutSession}
import com.dravivo.integration.rest.publish.microflowresulthandling.RestMicroflowResultHandler
import com.dravivo.integration.requesthandlers.SetRequestResponse
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.IDataType
import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum

import scala.util.matching.Regex
import scala.util.{Failure, Success, Try, Using}

/**
 * Runs the operation whose path and method match: authenticates as the service says (no authentication types: system
 * context), checks the service's roles, passes path, query, header and body parameters (the body through the operation's
 * import mapping) and the HttpRequest/HttpResponse objects to the microflow, and answers with its result.
 */
class RestOperationProcessors(handlerName: HandlerName, integration: InternalIntegration, logNode: ILogNode)
  extends RestProcessors(handlerName, integration) {

  override def process(remainingPath: String, createRequestType: Regex.Match => RequestType,
                       setRequestResponse: SetRequestResponse): Option[ProcessorResponse] =
    // A path match whose method differs does not end the search. So a GET and a POST on
    // "orders/{id}" can both exist, and the method decides between them. createRequestType runs
    // for every path match, including the ones that are then discarded.
    operations.iterator.flatMap(op => op.regex.findFirstMatchIn(remainingPath).map(op -> createRequestType(_)))
      .collectFirst { case (op, requestType) if op.operation.httpMethod.name == requestType.method =>
        val response = withContext(op.service, requestType, setRequestResponse)(run(op.operation, requestType, _))
        val headers = cors(op.service, requestType.request)
        ProcessorResponse(response match {
          // CORS headers are set over the response's own headers, replacing those with the same
          // name. Non-value responses pass unchanged.
          case v: ValueResponse if headers.nonEmpty => v.copy(headers = headers.foldLeft(v.headers) { case (h, (k, v)) => h.set(k, v) })
          case r => r
        }, Some(op.requestPath))
      }

  private def withContext(service: ModelPublishedRestService, requestType: RequestType, setRequestResponse: SetRequestResponse)
                         (f: Context => ResponseType): ResponseType = {
    val request = requestType.request
    // With no authentication types, the microflow runs in a fresh system context and no role check
    // is made.
    if (service.authenticationTypes.isEmpty) {
      val context = integration.core.createSystemContext()
      setRequestResponse(context)
      f(context)
    } else new Authenticator(integration, logNode, setRequestResponse, service.allowedUserRoles, service.authenticationTypes,
      requestType.session, RestMicroflowDefinition(service)).authenticate(request) match {
      case (Authorized(session, authenticationType), bundle) =>
        // SESSION authentication wraps the session in NoLogoutSession, and any other type in
        // AutoLogoutSession. Using.resource closes the wrapper when the block ends or throws.
        Using.resource(if (authenticationType == SESSION) NoLogoutSession(session) else AutoLogoutSession(session, integration.core)) { s =>
          val context = s.createContext()
          setRequestResponse(context)
          val response =
            // The role check runs after successful authentication. A user with none of the
            // service's roles gets 403 with a logged warning, and the microflow does not run.
            if (new ProjectSecurity(integration.projectStore.getSecurity).hasAccess(context, service.allowedUserRoles)) f(context)
            else {
              logNode.warn(s"User '${session.getUserName}' tried accessing service '${service.path}' but has no user roles for this service.")
              InvalidResponse(StatusErrorResponse(Forbidden, "Forbidden."), request.accept)
            }
          (response, bundle.flatMap(_.httpResponse)) match {
            // Only value responses receive the headers of the authentication bundle's HttpResponse
            // object.
            case (v: ValueResponse, Some(h)) => v.copy(headers = h.headers.overrideWith(v.headers))
            case (r, _) => r
          }
        }
      case (AuthenticationFailed(response), _) => response
      case (Unauthorized(message), _) => UnauthorizedResponse(message, request.accept, request.getHttpServletRequest.getServerName)
      case (NeedPayment(message), _) => InvalidResponse(StatusErrorResponse(PaymentRequired, message), request.accept)
      case (Error(message), _) => InternalServerErrorResponse(message, request.accept)
    }
  }

  private def run(operation: ModelPublishedRestServiceOperation, requestType: RequestType, context: Context): ResponseType = {
    val request = requestType.request
    val microflow = operation.microflow
    val types = integration.microflowEngine.getMicroflowInputParameterTypes(microflow)
    // RequestType.body is lazy, so the bytes read here for the bundle are reused by body() below.
    val bundle = HttpMicroflowParameterBundle(integration, context, microflow, request, new String(requestType.body, UTF_8))
    // Operation parameters that the microflow does not declare are dropped. Each remaining
    // parameter becomes Right(name -> value) or Left(error response).
    val values = operation.parameters.filter(p => types.contains(p.microflowParameter)).map { p =>
      val dataType = types(p.microflowParameter)
      p.parameterType match {
        case PATH => primitive(p, dataType, requestType.pathParameter(p.name), requestType)
        case QUERY => primitive(p, dataType, Option(request.getParameter(p.name)), requestType)
        case HEADER => primitive(p, dataType, Option(request.getHeader(p.name)), requestType)
        // Any parameter type other than PATH, QUERY and HEADER is treated as the body. An
        // exception from the import becomes 400 carrying its message.
        case _ => Try(body(operation, dataType, requestType, context)).toEither
          .map(p.microflowParameter -> _).left.map(e => BadRequestResponse(s"Invalid request body: ${e.getMessage}", request.accept))
      }
    }
    // The first Left, in parameter order, is the answer; the microflow runs only when every
    // parameter converted.
    values.collectFirst { case Left(response) => response }.getOrElse {
      // The bundle's parameters come after, so with equal names they replace the operation's
      // values.
      val parameters = values.collect { case Right(v) => v }.toMap ++ bundle.parameters
      integration.executeMicroflow(context, microflow, parameters, withTransaction = true) match {
        case Success(result) =>
          RestMicroflowResultHandler(integration.microflowEngine.getMicroflowReturnType(microflow), result, request, bundle.httpResponse,
            context, integration, integration.model.exportMappings.get(operation.exportMapping))
        case Failure(e) =>
          logNode.error(s"An exception occurred while executing microflow '$microflow' of operation '${operation.path}'.", e)
          InternalServerErrorResponse("An error occurred.", request.accept)
      }
    }
  }

  private def primitive(p: ModelRestOperationParameter, dataType: IDataType, raw: Option[String],
                        requestType: RequestType): Either[ResponseType, (String, Option[DravivoValue])] =
    // A missing or empty value gives Right(name -> None), so "?count=" passes an empty value
    // rather than being rejected.
    raw.filter(_.nonEmpty).fold[Either[ResponseType, (String, Option[DravivoValue])]](Right(p.microflowParameter -> None)) { s =>
      // For example, "TRUE" gives BooleanValue(true), while "yes" throws. For an Integer, "12"
      // gives LongValue(12), while "1.5" throws. Every exception here becomes a 400 naming the
      // parameter.
      Try[DravivoValue](dataType.getType match {
        case DataTypeEnum.Boolean => BooleanValue(s.toBoolean)
        case DataTypeEnum.Integer | DataTypeEnum.Long => LongValue(s.toLong)
        case DataTypeEnum.Decimal => DecimalValue(BigDecimal(s))
        case DataTypeEnum.Datetime => DateTimeValue(new Date(DateTimeOffsetParser.parse(s).get))
        case _ => StringValue(s)
      }).toEither.map(v => p.microflowParameter -> Some(v))
        .left.map(_ => BadRequestResponse(s"Invalid value for parameter '${p.name}'.", requestType.request.accept))
    }

  /** A String parameter gets the body as text; an object or list gets what the import mapping makes of it (JSON or XML by Content-Type). */
  private def body(operation: ModelPublishedRestServiceOperation, dataType: IDataType, requestType: RequestType, context: Context): Option[DravivoValue] =
    dataType.getType match {
      case DataTypeEnum.String => Some(StringValue(new String(requestType.body, UTF_8)))
      // The object case needs both a non-empty import mapping name and a non-empty body; otherwise
      // it falls to None.
      case DataTypeEnum.Object if Option(operation.importMapping).exists(_.nonEmpty) && requestType.body.nonEmpty =>
        val parameter = ImportParameter(integration.model.importMappings(operation.importMapping), EmptyValue,
          Option(operation.objectHandlingBackup), operation.commit)
        val input = new ByteArrayInputStream(requestType.body)
        val objects =
          // A Content-Type containing "xml" anywhere, such as "text/xml", selects the XML
          // importer. Anything else, including no header, goes to JSON. get rethrows import
          // failures, and the Try in run turns them into 400.
          if (Option(requestType.request.getHeader("Content-Type")).exists(_.contains("xml"))) new XmlImporter(integration, context).importStream(input, parameter).get
          else new JsonImporter(integration, context).importStream(input, parameter).get
        // A non-list parameter gets the first imported object, or None when nothing was imported.
        if (dataType.isList) Some(ListValue(objects)) else objects.headOption.map(ObjectValue.of(_))
      case _ => None
    }
}
