/*
 * Turns an incoming HTTP request against a set of published OData services into the request URI
 * paired with a parsed ODataPath or ODataChange, wrapped in HttpResponse and Try. apply builds a
 * packrat parser over the services and hands it to parse. parse first resolves the resource path,
 * then branches on the HTTP method: PATCH, POST and DELETE become change operations, and other
 * methods parse the query string. A query-segment path reads further query parameters from a
 * text/plain POST body and merges them after the URI's own. Unparsable input ends as an
 * ODataWrongPath carrying a 400 or 404 response, or as a Failure holding an ODataException.
 */
package com.dravivo.integration.odata.publish

import java.io.InputStream
import java.nio.charset.Charset

import akka.http.scaladsl.model.{MediaTypes, StatusCodes, Uri}
import akka.http.scaladsl.model.Uri.Query
import cats.data.NonEmptyList
import com.dravivo.integration.data.odata.HttpResponse
import com.dravivo.integration.data.odata.HttpResponse.HttpResponse
import com.dravivo.http.HttpHeaders._
import com.dravivo.integration.data.odata.{ODataException, RequestUtil, StatusErrorResponse}
import com.dravivo.integration.data.odata.RequestUtil.getCannotProcessUriMessage
import com.dravivo.integration.model.odata._
import com.dravivo.integration.model.services.ModelHttpMethod._
import com.dravivo.integration.odata.publish.uriparser.HttpRequestExtension.Extension
import com.dravivo.integration.odata.publish.uriparser.ODataUriPackratParser
import com.dravivo.logging.ILogNode
import org.apache.commons.io.IOUtils
import spray.json._

import scala.util.{Failure, Success, Try}

object ODataPathParser {

    /**
     * A resolved entity path; count is passed through unchanged into ODataQueryPath for non-change
     * requests.
     */
    case class ODataEntities(service: PublishedODataService, resourcePath: NonEmptyList[ResourcePathStep], count: Boolean) extends ODataPath

    /**
     * A path that named a service but cannot be served; it carries the error response to send,
     * while still identifying the service.
     */
    case class ODataWrongPath(service: PublishedODataService, statusErrorResponse: StatusErrorResponse) extends ODataPath

    /**
     * A fresh parser is built on every call from the given services list.
     */
    def apply(services: List[PublishedODataService], request: HttpRequest, logger: ILogNode): HttpResponse[Try[(Uri, ODataPath)]] = {
        val parser = new ODataUriPackratParser(services)

        parse(request, parser, logger)
    }

    private def parse(request: HttpRequest, parser: ODataUriPackratParser, logger: ILogNode): HttpResponse[Try[(Uri, ODataPath)]] = {
        // The string form from RequestUtil is what the parser consumes; the original Uri is still
        // used for logging and in every result.
        val requestUri = RequestUtil.getRequestUri(request.uri)
        val path = parsePath(requestUri, parser, logger, request.uri)
        path match {
            case Some(ODataEntities(service, resourcePath, count)) =>
                request.method match {
                    case PATCH  => handlePatch(service, request, resourcePath, logger)
                    case POST   => handlePost(service, request, resourcePath, logger)
                    case DELETE => handleDelete(service, request, resourcePath, logger)
                    // Any other method, such as GET, is treated as a read and has its query
                    // options parsed.
                    case _      => parseODataQuery(request.uri, parser, service, resourcePath, count, logger)
                }
            case Some(ODataQuerySegmentPath(service, resourcePathStep)) =>
                parseQuerySegment(request, service, parser, NonEmptyList.one(resourcePathStep))
            // Other path kinds, including the ODataWrongPath produced by parsePath's retry, are
            // returned as they are.
            case Some(otherwise) =>
                HttpResponse(Success((request.uri, otherwise)))
            case None =>
                logger.debug(s"Resource '${request.uri.path.reverse.head}' not found.")
                HttpResponse(Failure[(Uri, ODataPath)](ODataException(StatusErrorResponse.notFound)))
        }
    }

    /**
     * Expressed as a partially applied handleChange; PATCH matches only a step with a key
     * predicate, and it yields Left because the operation still needs the JSON body and Prefer
     * value.
     */
    private def handlePatch: (PublishedODataService, HttpRequest, NonEmptyList[ResourcePathStep], ILogNode) => HttpResponse[Try[(Uri, ODataChange)]] =
        handleChange(
            _,
            _,
            _,
            _, {
                case ResourcePathStep(_, key: KeyPredicate) =>
                    Left { (json, preferReturn) =>
                        Patch(ResourceKey(key), json, preferReturn)
                    }
            }
        )

    private def handlePost: (PublishedODataService, HttpRequest, NonEmptyList[ResourcePathStep], ILogNode) => HttpResponse[Try[(Uri, ODataChange)]] =
        handleChange(
            _,
            _,
            _,
            _, {
                // POST matches only a step with no key predicate, and the Post constructor is used
                // as the body-taking function.
                case ResourcePathStep(_, EmptyExp) =>
                    Left(Post)
            }
        )

    private def handleDelete: (PublishedODataService, HttpRequest, NonEmptyList[ResourcePathStep], ILogNode) => HttpResponse[Try[(Uri, ODataChange)]] =
        handleChange(
            _,
            _,
            _,
            _, {
                // DELETE needs no body, so it yields Right with a finished operation.
                case ResourcePathStep(_, key: KeyPredicate) =>
                    Right(Delete(ResourceKey(key)))
            }
        )

    private def handleChange(
        service: PublishedODataService,
        request: HttpRequest,
        resourcePath: NonEmptyList[ResourcePathStep],
        logger: ILogNode,
        f: PartialFunction[ResourcePathStep, Either[(JsValue, PreferReturn) => ChangeOperation, ChangeOperation]]
    ): HttpResponse[Try[(Uri, ODataChange)]] =
        (resourcePath.tail.isEmpty, f.lift(resourcePath.head)) match { // both head and lift are safe here!
            case (true, Some(Left(changeOperation))) =>
                // The body is read lazily; invalid JSON surfaces as a Failure carrying a 400
                // ODataException from parseBody.
                HttpResponse.fromBody { inputStream: InputStream =>
                    parseBody(inputStream, request.charset, logger)
                        .map { json =>
                            changeOperation(json, preferReturn(request))
                        }.map { op =>
                            ODataChange(service, resourcePath.head.name, op) // head is safe here!
                        }.map { change =>
                            request.uri -> change
                        }
                }
            case (true, Some(Right(changeOperation))) =>
                HttpResponse(Success(request.uri -> ODataChange(service, resourcePath.head.name, changeOperation))) // head is safe here!
            case _ => notFound
        }

    private def notFound: HttpResponse[Failure[Nothing]] = HttpResponse(Failure(ODataException(StatusErrorResponse.notFound)))

    private def parseODataQuery(
        uri: Uri,
        parser: ODataUriPackratParser,
        service: PublishedODataService,
        resourcePath: NonEmptyList[ResourcePathStep],
        count: Boolean,
        logger: ILogNode
    ): HttpResponse[Try[(Uri, ODataPath)]] =
        // The query is flattened to a Map, so repeated keys collapse to a single entry before
        // parsing.
        HttpResponse(parser.parseODataQuery(service, uri.query().toMap).map { queryOperations =>
            ODataQueryPath(service, resourcePath, count, queryOperations)
        } recover {
            // Any parse failure becomes a Success holding a 400 ODataWrongPath, so the caller gets
            // an error response rather than an exception.
            case ex =>
                logger.debug(ex)
                ODataWrongPath(service, StatusErrorResponse(StatusCodes.BadRequest, RequestUtil.getCannotProcessUriMessage(uri)))
        } map (uri -> _)
        )

    private def parseQuerySegment(
        request: HttpRequest,
        service: PublishedODataService,
        parser: ODataUriPackratParser,
        step: NonEmptyList[ResourcePathStep]
    ): HttpResponse[Try[(Uri, ODataPath)]] =
        // Content type is checked before the method, so a GET without text/plain gets 400 rather
        // than 405.
        QuerySegmentRequestValidator.validate(request) match {
            case Left(error) => HttpResponse(Failure[(Uri, ODataPath)](ODataException(error)))
            case Right(_) => HttpResponse.fromBody { inputStream: InputStream =>
                val requestBody = scala.io.Source.fromInputStream(inputStream).mkString
                // The body is parsed as URL-encoded query syntax; malformed encoding is caught
                // here rather than thrown.
                val remainingPartFromBody = Try(Query(requestBody))
                remainingPartFromBody match {
                    case Failure(_) =>
                        val combinedUri =
                            // Used only in the error message: a URI query "a=1" and body "b=%"
                            // give "a=1&b=%", and empty parts are dropped, so a URI without a
                            // query gives just the body.
                            request.uri.queryString().toSeq.appended(requestBody).filter(_.nonEmpty).mkString("&")
                        Success(request.uri -> ODataWrongPath(
                            service,
                            StatusErrorResponse(StatusCodes.BadRequest, getCannotProcessUriMessage(request.uri, Some(combinedUri)))
                        ))
                    case Success(queryFromBody) =>
                        // the query parameters of the URI come before those from the body
                        val combinedQuery = request.uri.query().foldRight(queryFromBody) { (pair, q) => pair +: q }
                        val combinedUri = request.uri.withQuery(combinedQuery)

                        // The merged URI replaces the request's URI, so it is the URI returned
                        // alongside the path.
                        Success(parseCombinedQuery(request.copy(uri = combinedUri), service, parser, step))
                }
            }
        }

    private def parseCombinedQuery(
        request: HttpRequest,
        service: PublishedODataService,
        parser: ODataUriPackratParser,
        step: NonEmptyList[ResourcePathStep]
    ): (Uri, ODataPath) =
        // Paths reached this way always get count = false.
        parser.parseODataQuery(service, request.uri.query().toMap) match {
            case Failure(_) =>
                val message = getCannotProcessUriMessage(request.uri)
                request.uri -> ODataWrongPath(service, StatusErrorResponse(StatusCodes.BadRequest, message))
            case Success(queryOperations) =>
                request.uri -> ODataQueryPath(service, step, count = false, queryOperations)
        }

    /**
     * On failure, drops the last segment and retries; if a shorter prefix parses, the result
     * becomes a 404 ODataWrongPath for that prefix's service, e.g. "svc/Orders/bogus" fails but
     * "svc/Orders" parses. Recursion stops once no '/' remains, yielding None.
     */
    private def parsePath(path: String, parser: ODataUriPackratParser, logger: ILogNode, uri: Uri): Option[ODataPath] =
        parser.parseODataResource(path) match {
            case Success(x) => Some(x)
            case Failure(ex) =>
                if (path.contains('/')) {
                    logger.debug("Retrying parsing without last part path")
                    val newPath = path.substring(0, path.lastIndexOf('/'))
                    parsePath(newPath, parser, logger, uri).map(p =>
                        ODataWrongPath(p.service, StatusErrorResponse.notFound))
                } else {
                    logger.debug(ex)
                    None
                }
        }

    private def preferReturn(request: HttpRequest): PreferReturn =
        // Representation is chosen only when the Prefer check matches; otherwise Minimal is used.
        if (request.headers.getFirst(Prefer).contains("return=representation")) PreferReturn.Representation else PreferReturn.Minimal

    sealed private[this] trait QuerySegmentRequestValidator {

        private def validateContentType(request: HttpRequest): Either[StatusErrorResponse, Unit] =
            Either.cond(
                request.headers.getFirst(`Content-Type`).contains(MediaTypes.`text/plain`.toString()),
                (),
                StatusErrorResponse(StatusCodes.BadRequest, "The Content-Type for the $query request must be `text/plain`")
            )

        private def validateHttpVerb(request: HttpRequest): Either[StatusErrorResponse, Unit] =
            Either.cond(
                request.method == POST,
                (),
                StatusErrorResponse(StatusCodes.MethodNotAllowed, s"Method not allowed '/$$query'.", allowedMethods = Seq(POST))
            )

        def validate(request: HttpRequest): Either[StatusErrorResponse, Unit] =
            // The Either comprehension stops at the first Left, so only one error is ever
            // reported.
            for {
                _ <- validateContentType(request)
                _ <- validateHttpVerb(request)
            } yield ()
    }
    /**
     * Singleton instance used by parseQuerySegment.
     */
    private[this] object QuerySegmentRequestValidator extends QuerySegmentRequestValidator

    /**
     * Reads the whole stream with the request charset and logs it at trace level. Try.recoverWith
     * catches the rethrown exception, so bad JSON ends as a Failure holding a 400 "Invalid JSON"
     * ODataException with the cause attached.
     */
    private[this] def parseBody(inputStream: InputStream, charset: Charset, logger: ILogNode): Try[JsValue] = {
        val s = IOUtils.toString(inputStream, charset)
        logger.trace(s"Request body:\n$s")
        Try {
            s.parseJson
        } recoverWith {
            case ex: Exception => throw ODataException(StatusErrorResponse(StatusCodes.BadRequest, "Invalid JSON"), ex)
        }
    }
}
