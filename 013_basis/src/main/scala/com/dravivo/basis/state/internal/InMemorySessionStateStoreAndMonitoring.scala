/*
 * Keeps each session's objects in memory behind actors: the store hands out InMemorySessionState
 * views backed by one object cache, whose operations become messages to a CacheSystem actor.
 * CacheSystem holds one Cacher child per session id, creates it on the first Store, and forwards
 * session requests to it, or answers with an empty default when none exists. Stores and removals
 * are fire-and-forget, while fetches, id lists and statistics use ask and block the caller in
 * Waiter.awaitResult for up to 60 seconds, falling back to an empty or null value on timeout.
 * Statistics go to a StatisticsCalculator child, which queries each Cacher in a snapshot of the
 * session map. Deleting a session sends RemoveCache, which stops that Cacher and drops it from the
 * map.
 */
package com.dravivo.basis.state.internal

import java.util.UUID
import java.util.concurrent.TimeoutException

import akka.actor._
import akka.pattern.ask
import akka.util.Timeout
import com.google.common.collect.Lists
import com.dravivo.basis.cache.{CacheStatistics, CacheSessionStatistics, MxObjectCache}
import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.log.LogManagerConstants
import scala.jdk.CollectionConverters._
import com.dravivo.basis.state.SessionStateMonitoring.{SessionStatistics, StateStatistics}
import com.dravivo.basis.state.{InMemorySessionState, State, SessionStateMonitoring, SessionStateStore}
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}

import scala.concurrent._
import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}

class InMemorySessionStateStoreAndMonitoring(val component: LocalComponent, system: ActorSystem)
  extends SessionStateStore with SessionStateMonitoring {

  private[dravivo] val mxObjectCache: MxObjectCache with Waiter = new MxObjectCache with Waiter {
    // A single CacheSystem actor is created per store instance, and every session's requests go
    // through it.
    private val cacheSystem = system.actorOf(Props(classOf[CacheSystem], component.core.getLogger(LogManagerConstants.CACHING)))

    override implicit val timeout = Timeout(60.seconds)

    def store(sessionId: UUID, mxObject: IDravivoObject) {
      require(sessionId != null, "sessionId should not be null")
      cacheSystem ! CacheSystem.Store(sessionId, mxObject)
    }

    def fetchMany(sessionId: UUID, mxIds: java.util.List[IDravivoIdentifier]): java.util.List[IDravivoObject] = {
      require(sessionId != null, "sessionId should not be null")
      require(mxIds != null, "mxId should not be null")
      // The Java list is copied into a Scala Seq so the message carries no reference to the
      // caller's mutable list.
      val future = cacheSystem ? CacheSystem.FetchMany(sessionId, mxIds.asScala.toSeq)
      // An empty list comes back when the session has no Cacher, when the ask times out, or when
      // none of the ids are cached. Ids that are not found are dropped rather than returned as
      // null, so for ids [a, b, c] with only a and c stored the result is [a, c] and positions no
      // longer match the input.
      awaitResult(future,
        result => result.asInstanceOf[CacheSystem.FetchManyResponse].mxObjects.getOrElse(Lists.newArrayList[IDravivoObject]()),
        Lists.newArrayList[IDravivoObject]())
    }

    def fetch(sessionId: UUID, mxId: IDravivoIdentifier): IDravivoObject = {
      require(sessionId != null, "sessionId should not be null")
      require(mxId != null, "mxId should not be null")
      val future = cacheSystem ? CacheSystem.Fetch(sessionId, mxId)
      // Null means the object is not cached, the session has no Cacher, or the ask timed out;
      // callers cannot tell these apart.
      awaitResult(future,
        result => result.asInstanceOf[CacheSystem.FetchResponse].mxObject.orNull,
        null)
    }

    def remove(sessionId: UUID, mxId: IDravivoIdentifier) {
      require(sessionId != null, "sessionId should not be null")
      require(mxId != null, "mxId should not be null")
      cacheSystem ! CacheSystem.Remove(sessionId, mxId)
    }

    def removeCache(sessionId: UUID) {
      require(sessionId != null, "sessionId should not be null")
      cacheSystem ! CacheSystem.RemoveCache(sessionId)
    }

    def getMxIds(sessionId: UUID): java.util.List[IDravivoIdentifier] = {
      require(sessionId != null, "sessionId should not be null")
      val future = cacheSystem ? CacheSystem.GetMxIds(sessionId)
      awaitResult(future,
        response => response.asInstanceOf[CacheSystem.GetMxIdsResponse].mxIds.getOrElse(Lists.newArrayList[IDravivoIdentifier]()),
        Lists.newArrayList[IDravivoIdentifier]())
    }

    def calculateStatistics(): CacheStatistics = {
      val future = cacheSystem ? CacheSystem.GetCacheStatistics
      awaitResult(future,
        stats => stats.asInstanceOf[CacheStatistics],
        new CacheStatistics(0))
    }

    def getSessionStatistics: Map[String, CacheSessionStatistics] = {
      val future = cacheSystem ? CacheSystem.GetSessionCacheStatistics
      awaitResult(future,
        stats => stats.asInstanceOf[Map[String, CacheSessionStatistics]],
        Map.empty)
    }
  }

  override def getSessionStatistics: Map[String, SessionStatistics] =
    mxObjectCache.getSessionStatistics.view.mapValues(SessionStateMonitoring.toSessionStatistics).toMap

  override def calculateStatistics: StateStatistics =
    SessionStateMonitoring.toStateStatistics(mxObjectCache.calculateStatistics())

  /**
   * No actor is touched here; each call wraps the shared cache in a new view, and a session's
   * Cacher only appears once something is stored.
   */
  override def load(sessionId: UUID): InMemorySessionState = new InMemorySessionState(sessionId, mxObjectCache)

  override def delete(sessionId: UUID): Unit =
    mxObjectCache.removeCache(sessionId)

  override def save(state: State) {
    // Do nothing; objects are stored as they are added to the session
  }
}

private[internal] class CacheSystem(logger: ILogNode) extends Actor {
  import com.dravivo.basis.state.internal.CacheSystem._

  /**
   * Only read and replaced inside receive, so actor message handling serialises every access to
   * it.
   */
  var cachersBySession = Map.empty[UUID, ActorRef]
  val statisticsCalculator = context.actorOf(Props(classOf[StatisticsCalculator], logger))

  def receive = {
    case storeMsg: Store =>
      storeObject(storeMsg)
    case fetchMsg: Fetch =>
      forwardOrElse(fetchMsg, FetchResponse(None))
    case fetchManyMsg: FetchMany =>
      forwardOrElse(fetchManyMsg, FetchManyResponse(None))
    case removeMsg: Remove =>
      // A Remove for a session without a Cacher is silently dropped, since no reply is expected.
      findCacher(removeMsg.sessionId) foreach { _ forward removeMsg }
    case removeCacheMsg: RemoveCache =>
      findCacher(removeCacheMsg.sessionId) foreach {
        cacher => {
          cacher forward removeCacheMsg
          // The entry is dropped at once while the Cacher stops asynchronously, so a Store for the
          // same session that arrives soon after tries to reuse the child name still held by the
          // stopping actor.
          cachersBySession -= removeCacheMsg.sessionId
        }
      }
    case getMxIdsMsg: GetMxIds =>
      forwardOrElse(getMxIdsMsg, GetMxIdsResponse(None))
    case GetCacheStatistics =>
      // The immutable map is passed as a snapshot, and forward keeps the original asker as sender
      // so the calculator replies to it directly.
      statisticsCalculator forward CacheSystem.GetCacheStatistics(cachersBySession)
    case GetSessionCacheStatistics =>
      statisticsCalculator forward CacheSystem.GetSessionCacheStatistics(cachersBySession)
    case x: Any =>
      logger.warn(s"$self received unknown message $x".format(self, x))
  }

  /**
   * Forwarding keeps the original asker as sender, so the Cacher answers the blocked ask itself;
   * without a Cacher the None default is turned into an empty or null result by the caller.
   */
  private def forwardOrElse(request: SessionRequest, defaultResponse : SessionResponse) {
    findCacher(request.sessionId) match {
      case Some(cacher) => cacher forward request
      case None => sender ! defaultResponse
    }
  }

  private def storeObject(store: Store) {
    def cacherForSession(sessionId: UUID): ActorRef = if (cachersBySession contains sessionId) {
      cachersBySession(sessionId)
    } else {
      // Child names must be unique among siblings, which is why reusing "cacher_" plus the id
      // before the old child has terminated throws InvalidActorNameException.
      val cacherForSession = context.actorOf(Props(new Cacher(sessionId, logger)), "cacher_" + sessionId)
      cachersBySession += (sessionId -> cacherForSession)
      cacherForSession
    }

    try {
      cacherForSession(store.sessionId) forward store
    }
    catch {
      // The object from this Store is lost; only the error is logged.
      case e: InvalidActorNameException => {
        logger.error(s"Received a Store request for session '${store.sessionId}' after remove request of the session. " +
          "Please check no object changes are performed after logging out the session.", e)
      }
    }
  }

  private def findCacher(sessionId: UUID): Option[ActorRef] =
    cachersBySession.get(sessionId)
}

private[internal] object CacheSystem {
  /**
   * Every request carrying a sessionId can be routed by forwardOrElse to that session's Cacher.
   */
  sealed trait SessionRequest {
    def sessionId: UUID
  }

  case class Store(sessionId: UUID, obj: IDravivoObject) extends SessionRequest
  case class Fetch(sessionId: UUID, id: IDravivoIdentifier) extends SessionRequest
  case class FetchMany(sessionId: UUID, ids: Seq[IDravivoIdentifier]) extends SessionRequest

  trait SessionResponse

  case class FetchResponse(mxObject: Option[IDravivoObject]) extends SessionResponse
  case class FetchManyResponse(mxObjects: Option[java.util.List[IDravivoObject]]) extends SessionResponse

  case class Remove(sessionId: UUID, id: IDravivoIdentifier) extends SessionRequest
  case class RemoveCache(sessionId: UUID) extends SessionRequest

  case class GetMxIds(sessionId: UUID) extends SessionRequest
  case class GetMxIdsResponse(mxIds: Option[java.util.List[IDravivoIdentifier]]) extends SessionResponse

  case class GetCacheStatistics(cachers: Map[UUID, ActorRef])
  case class GetSessionCacheStatistics(cachers: Map[UUID, ActorRef])
}

/**
 * Blocks its own thread while asking each Cacher in turn, so one slow or stopped Cacher can delay
 * a statistics reply by up to the 60-second timeout.
 */
private[internal] class StatisticsCalculator(logger: ILogNode) extends Actor with Waiter {
  import com.dravivo.basis.state.internal.CacheSystem._

  override implicit val timeout = Timeout(60.seconds)

  def receive = {
    case GetCacheStatistics(cachers) => sender ! getCacheStatistics(cachers)
    case GetSessionCacheStatistics(cachers) => sender ! getStatisticsPerSession(cachers)
    case x: Any => logger.warn(s"received unknown message $x")
  }

  def getCacheStatistics(cachers: Map[UUID, ActorRef]): CacheStatistics = {
    // Yielding a plain Int gives an Iterable rather than a Map or Set, so equal sizes are not
    // collapsed; sessions holding 3 and 5 objects give CacheStatistics(8).
    val statistics = for ((id, cacher) <- cachers)
    yield getIdentifiersForSession(id, cacher).size
    new CacheStatistics(statistics.sum)
  }

  def getStatisticsPerSession(cachers: Map[UUID, ActorRef]): Map[String, CacheSessionStatistics] =
    cachers map { case (id, cacher) =>
      val identifiers = getIdentifiersForSession(id, cacher)
      // Keys are the session UUIDs in string form, one entry per Cacher in the snapshot.
      id.toString -> new CacheSessionStatistics (
        identifiers.asScala.toList,
        identifiers.size
      )
    }

  def getIdentifiersForSession(id: UUID, cacher: ActorRef): java.util.List[IDravivoIdentifier] = {
    // A Cacher that has already stopped never replies, so its session counts as empty once the
    // timeout elapses.
    val future = cacher ? GetMxIds(id)
    awaitResult(future,
      response => response.asInstanceOf[GetMxIdsResponse].mxIds.getOrElse(Lists.newArrayList[IDravivoIdentifier]()),
      Lists.newArrayList[IDravivoIdentifier]())
  }
}

// Stores the objects for a single session. A new one is created for every session that's added
// to the cache system, and killed when the session is removed from the cache system.
private[internal] class Cacher(sessionId: UUID, logger: ILogNode) extends Actor {
  import com.dravivo.basis.state.internal.CacheSystem._

  /**
   * Keyed by the object's own id, so storing a second object with the same id replaces the first.
   */
  val mxObjectCache = new collection.mutable.HashMap[IDravivoIdentifier, IDravivoObject]

  def receive = {
    // Only ever called by the session the cacher belongs to
    case storeMsg: Store =>
      mxObjectCache.put(storeMsg.obj.getId, storeMsg.obj)

    case fetchMsg: Fetch =>
      sender ! FetchResponse(mxObjectCache.get(fetchMsg.id))

    case fetchManyMsg: FetchMany =>
      // Missing ids are flattened away, and the remaining objects keep the order of the requested
      // ids.
      sender ! FetchManyResponse(Option(getObjects(fetchManyMsg.ids).flatten.asJava))

    case removeMsg: Remove =>
      mxObjectCache.remove(removeMsg.id)

    // This is only send to prevent memory leaks. When a session is removed, we should have no objects left in the cache.
    case removeCacheMsg: RemoveCache =>
      // Stopping the actor discards its map, and every object in it, with it.
      context.stop(self)

    case getMxIdsMsg: GetMxIds =>
      // The keys are copied into a new list, so later stores do not change the reply.
      sender ! GetMxIdsResponse(Option(mxObjectCache.keySet.toList.asJava))

    case x: Any =>
      logger.warn(s"$self received unknown message $x")
  }

  private def getObjects(ids: Seq[IDravivoIdentifier]): Seq[Option[IDravivoObject]] =
    for (id <- ids) yield mxObjectCache.get(id)
}

private[internal] trait Waiter {
  /**
   * Overridden by both users with the same 60 seconds; it bounds each ask as well as the wait in
   * awaitResult.
   */
  implicit val timeout = Timeout(60.seconds)

  // Returns timeoutValue when the answer does not arrive in time; other failures are rethrown
  def awaitResult[T](future: Future[Any], convertValue: Any => T, timeoutValue: T): T =
    Try(Await.result(future, timeout.duration)) match {
      // convertValue runs outside the Try, so a failed cast on an unexpected reply propagates to
      // the caller.
      case Success(any) => convertValue(any)
      case Failure(ex: TimeoutException) => timeoutValue
      case Failure(otherEx) => throw otherEx
    }
}
