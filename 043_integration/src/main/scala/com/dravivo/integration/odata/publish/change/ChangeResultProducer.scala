/*
 * Turns an OData change request (a POST, PATCH or DELETE on an entity set) into an HTTP response
 * by applying the change to a core object. `produce` looks up the entity's insert, update or
 * delete mode, which either refuses the method or supplies an optional microflow name. For deletes
 * and updates the object is first looked up by key; for updates and inserts the validated body
 * properties are copied onto it. The core then commits or deletes the object, or the microflow
 * runs in a transaction with the object as its parameter. The response carries either no body or,
 * when the client asks for a representation, the serialized entity.
 */
package com.dravivo.integration.odata.publish.change

import java.io.StringWriter

import akka.http.scaladsl.model.StatusCodes.{Created, NoContent, OK}
import cats.data.Validated.{Invalid, Valid}
import com.dravivo.basis.action.Context
import com.dravivo.basis.value.{ObjectValue, StringValue}
import com.dravivo.http.HttpHeaders
import com.dravivo.integration.data.odata.HttpResponse
import com.dravivo.integration.data.odata.HttpResponse.HttpResponse
import com.dravivo.integration.data.odata.{ErrorDetail, OData4Version}
import com.dravivo.integration.data.odata.change.RetrieveResourceImpl
import com.dravivo.integration.data.odata.query.{Expand, ODataQuery}
import com.dravivo.integration.data.odata.representation.{ContextUrl, ODataResponseContext}
import com.dravivo.integration.data.odata.serialization.ODataSerialization
import com.dravivo.integration.internal.InternalIntegration
import com.dravivo.integration.model.odata.SimpleKey.{IntegerKey, StringKey}
import com.dravivo.integration.model.odata._
import com.dravivo.integration.model.rest.{ModelCallMicroflowToChange, ModelChangeMode, ModelChangeNotSupported}
import com.dravivo.integration.model.services.ModelHttpMethod
import com.dravivo.integration.odata.publish.ODataAccept._
import com.dravivo.integration.odata.publish.query.{RestResultProducer, Source}
import com.dravivo.integration.odata.publish.representation.FeedSerialization
import com.dravivo.integration.odata.publish.uriparser.HttpRequestExtension._
import com.dravivo.integration.odata.publish.{ActionParameters, HttpRequest, ODataModule}
import com.dravivo.integration.rest.publish._
import com.dravivo.integration.util.DravivoValueUtil._
import com.dravivo.integration.util.UriUtil
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import spray.json.{JsObject, JsValue}

object ChangeResultProducer {
  def apply(request: HttpRequest, oDataChange: ODataChange, oDataModule: ODataModule, integration: InternalIntegration, logger: ILogNode)
           (implicit retrieveResource: RetrieveResourceImpl): RestResultProducer =
    new ChangeResultProducer(request, oDataChange, oDataModule, integration, logger, retrieveResource)
}

/**
 * Applies a POST, PATCH or DELETE on a published entity set in the caller's context, as the entity's change mode says:
 * in the database, through the change microflow (which gets the object and does the commit or delete), or not at all.
 */
class ChangeResultProducer(request: HttpRequest, change: ODataChange, oDataModule: ODataModule, integration: InternalIntegration,
                           logger: ILogNode, retrieveResource: RetrieveResourceImpl) extends RestResultProducer {

  private val service = change.service
  private val entity = service.getEntityByEntitySetName(change.entitySetName)
  /**
   * The response format, taken from the Accept header for the service's OData version; every error
   * and value response below reuses it.
   */
  private val accept = Some(request.headers.accept(service.model.oDataVersion))
  /**
   * The version from the request's OData-Version header, used for serialization and for the
   * context URL.
   */
  private val oDataVersion = OData4Version(request.headers.getFirst(HttpHeaders.`OData-Version`))
  private lazy val serialization = ODataSerialization(service, oDataVersion, logger)
  /**
   * The application root URL (configured, or taken from the request's server) followed by
   * 'odata/'; Location, OData-EntityId and the context URL are all built on it.
   */
  private lazy val baseUri = UriUtil.concat(request.rootUrl(integration.core), "odata/")

  override def produce(context: Context): HttpResponse[ResponseType] = HttpResponse[ResponseType](change.operation match {
    // With a microflow, the microflow receives the object and does the delete; without one, the
    // core deletes it directly. On success the answer is 204 with the serialization's extra
    // headers.
    case Delete(key) => withMode(entity.model.deleteMode, ModelHttpMethod.DELETE) { microflow =>
      retrieve(context, key) { obj =>
        microflow.fold[scala.Any](integration.core.delete(context, obj))(runMicroflow(context, _, obj))
        ValueResponse(None, HttpHeaders(serialization.extraHeaders: _*), NoContent)
      }
    }
    // A patch needs the existing object, so a key that is not found gives a not-found response
    // before the body is examined.
    case op @ Patch(key, _, _) => withMode(entity.model.updateMode, ModelHttpMethod.PATCH) { microflow =>
      retrieve(context, key)(obj => store(context, microflow, obj, op, created = false))
    }
    case op: Post => withMode(entity.model.insertMode, ModelHttpMethod.POST) { microflow =>
      // `store` takes the object by name, so instantiate runs only once the body has passed the
      // key and validation checks.
      store(context, microflow, integration.core.instantiate(context, entity.internalName), op, created = true)
    }
  })

  /**
   * A not-supported mode answers method-not-allowed and lists only GET as allowed. The microflow
   * mode passes the microflow's name, and any other mode passes None, meaning the core changes the
   * object itself.
   */
  private def withMode(mode: ModelChangeMode, method: ModelHttpMethod)(f: Option[String] => ResponseType): ResponseType = mode match {
    case _: ModelChangeNotSupported =>
      logger.debug(s"Method '$method' is not supported on '${change.entitySetName}'.")
      MethodNotAllowedResponse(request.uri.path.toString, accept, List(ModelHttpMethod.GET))
    case m: ModelCallMicroflowToChange => f(Some(m.microflow))
    case _ => f(None)
  }

  private def retrieve(context: Context, key: ResourceKey)(f: IDravivoObject => ResponseType): ResponseType =
    // Looks the object up by key; when it is absent the answer is a not-found response and f never
    // runs.
    retrieveResource(context, entity, key).fold[ResponseType](ResourceNotFoundResponse(accept))(f)

  /** Only the properties the body holds are set; the object is created only once they are all valid. */
  private def store(context: Context, microflow: Option[String], obj: => IDravivoObject, op: ChangeOperationWithBody, created: Boolean): ResponseType =
    // Only a JSON object is accepted as a body; any other JSON value gets a bad-request response.
    op.body match {
      case body: JsObject =>
        val given = body.fields.keySet
        // Finds the key properties present in the body. For example, with key Code and body
        // {"Code":5,"Name":"x"} this yields {Code}, and an operation that cannot set keys then
        // answers unprocessable with one error for each such property.
        val keys = entity.members.filter(_.model.isKey).map(_.exposedName).filter(given)
        if (!op.supportsSettingKey && keys.nonEmpty)
          UnprocessableResponse("Key properties cannot be changed", keys.toList.map(k => ErrorDetail(Some(k), "Invalid value")), accept)
        else new ActionParameters(integration.core).toDravivoObjectProperties(entity, entity.exposedName, body) match {
          case Invalid(details) => UnprocessableResponse("Invalid entity", details.toList, accept)
          case Valid(values) =>
            // Maps internal names to exposed names, so that a converted value is set only if its
            // exposed name was in the body; attributes missing from the body keep their current
            // values.
            val exposed = entity.attributes.map(a => a.internalName -> a.exposedName).toMap
            // Evaluates the by-name object here, after validation, so an insert creates its object
            // only for a valid body.
            val target = obj
            values.filter { case (name, _) => exposed.get(name).exists(given) }
              .foreach { case (name, value) => target.setValue(context, name, value.javaValue) }
            // Without a microflow the core commits the object; with one, the microflow receives
            // the object and the commit is left to it.
            microflow.fold[scala.Any](integration.core.commit(context, target))(runMicroflow(context, _, target))
            result(context, target, op.preferReturn, created)
        }
      case _: JsValue => BadRequestResponse("Expected a JSON object", accept)
    }

  private def runMicroflow(context: Context, microflow: String, obj: IDravivoObject): Unit = {
    // Each input parameter whose object type is this entity receives the changed object;
    // parameters of any other type are not passed.
    val parameters = integration.microflowEngine.getMicroflowInputParameterTypes(microflow).collect {
      case (name, dataType) if dataType.getObjectType == entity.internalName => name -> Some(ObjectValue(obj))
    }
    // The .get makes a failed execution throw here instead of producing a response.
    integration.executeMicroflow(context, microflow, parameters, withTransaction = true).get
  }

  private def result(context: Context, obj: IDravivoObject, preferReturn: PreferReturn, created: Boolean): ResponseType = {
    val location = s"${baseUri}${service.model.path.stripPrefix("/").stripSuffix("/")}/${entity.model.path}(${keyText(context, obj)})"
    // A Location header is added only for a created object.
    val headers = HttpHeaders(serialization.extraHeaders ++ Option.when(created)("Location" -> location): _*)
    preferReturn match {
      // Serializes the object as a single entry with no filter, select or expand, through a
      // one-element source, and answers 201 if it was created or 200 if not.
      case PreferReturn.Representation =>
        val query = ODataQuery(entity, "", "", Nil, Expand.empty, Nil, None, None, isCount = false, isEntry = true,
          isInlineCount = false, resourcePathHasNavigation = false, publishAssociations = service.model.publishAssociations)
        val responseContext = ODataResponseContext(baseUri, service.model.path, accept.metadata, ContextUrl(_, query, oDataVersion))
        val writer = new StringWriter
        new FeedSerialization(integration, logger, oDataModule, service, serialization)
          .generate(context, responseContext, query, Source.from(integration, context, Iterator(Right(obj)), entity), writer, -1)
        ValueResponse(Some(StringValue(writer.toString)),
          headers.set(HttpHeaders.`Content-Type`, serialization.contentType(query).toString), if (created) Created else OK)
      case _ =>
        // The minimal return is 204 with no body; a created object also gets OData-EntityId, which
        // holds the same URL as Location.
        ValueResponse(None, if (created) headers.set("OData-EntityId", location) else headers, NoContent)
    }
  }

  private def keyText(context: IContext, obj: IDravivoObject): String = {
    // A numeric value becomes an integer key through longValue, which drops any fraction; any
    // other value becomes a string key. Both are rendered by SimpleKey's show.
    def simple(attribute: DataAttribute): String = SimpleKey.show.show(obj.getValue[AnyRef](context, attribute.internalName) match {
      case n: java.lang.Number => IntegerKey(n.longValue)
      case v => StringKey(String.valueOf(v))
    })
    entity.keyMembers match {
      // An entity with no key attributes uses the object's id as its key.
      case Left(_) => obj.getId.toLong.toString
      case Right(Seq(attribute)) => simple(attribute)
      // For a composite key, writes exposed-name=value pairs joined by commas, e.g.
      // Code=1,Year=2020.
      case Right(attributes) => attributes.map(a => s"${a.exposedName}=${simple(a)}").mkString(",")
    }
  }

}
