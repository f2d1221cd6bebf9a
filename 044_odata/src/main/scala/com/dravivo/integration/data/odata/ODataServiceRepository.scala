package com.dravivo.integration.data.odata

import java.io.IOException

import com.dravivo.basis.action.Context
import com.dravivo.basis.connectionbus.data.{DataQueryResult, DataTable}
import com.dravivo.datastorage.model.Model.ModelEntityType
import com.dravivo.datastorage.oqltree.SelectQuery
import com.dravivo.datastorage.query.QueryDef
import com.dravivo.integration.data.odata.reader.{FeedNextLink, FeedTag}
import com.dravivo.integration.model.rest.ModelConsumedODataService

import scala.annotation.tailrec
import scala.util.{Failure, Success, Try}

/** Reads feeds from consumed OData services. */
trait ODataServiceRepository {
  def retrieveFeed(context: Context, service: ModelConsumedODataService, query: ODataGetQuery): Try[Vector[FeedTag]]
}

/** Reads all pages of a feed, following the service's next links; each request is retried as `callWithRetry` decides. */
class ODataServiceRepositoryImpl(requestFactory: HttpServiceProvidesFeed, callWithRetry: CallWithRetryImpl) extends ODataServiceRepository {
  override def retrieveFeed(context: Context, service: ModelConsumedODataService, query: ODataGetQuery): Try[Vector[FeedTag]] = {
    @tailrec def pages(url: String, read: Vector[FeedTag]): Try[Vector[FeedTag]] =
      callWithRetry(requestFactory(context, service, url)) match {
        case Success(page) =>
          val feed = read ++ page.filterNot(_.isInstanceOf[FeedNextLink])
          page.collectFirst { case FeedNextLink(next) => next } match {
            case Some(next) => pages(next, feed)
            case None       => Success(feed)
          }
        case Failure(e) => Failure(e)
      }
    Try(requestFactory.serviceUrl(service)).flatMap(root => pages(root.stripSuffix("/") + "/" + query.uri, Vector.empty))
  }
}

/** Runs a call again, after a growing pause, when it fails with an I/O error; at most `attempts` times in all. */
class CallWithRetryImpl(attempts: Int = 3, pauseMillis: Long = 500) {
  def apply[T](call: => T): Try[T] = {
    @tailrec def attempt(n: Int): Try[T] = Try(call) match {
      case Failure(_: IOException) if n < attempts => Thread.sleep(pauseMillis * n); attempt(n + 1)
      case result                                  => result
    }
    attempt(1)
  }
}

/** The entity a query reads, when it reads a single one. */
object FindEntityType {
  private case class EntityType(entityName: String) extends ModelEntityType {
    override def name(): String = entityName
  }

  def apply(queryDef: QueryDef): Option[ModelEntityType] = queryDef match {
    case q: SelectQuery => Some(EntityType(q.from))
    case _              => None
  }
}

case class FeedDataQueryResult(result: DataTable) extends DataQueryResult {
  override val aggregateQueriesResult: Seq[Seq[Object]] = Nil
}
