package com.dravivo.integration.data.odata.transformer

import com.dravivo.basis.connectionbus.handler.RemoteKeyMapping
import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.oqltree._
import com.dravivo.datastorage.query.QueryDef
import com.dravivo.integration.data.internal.InternalIntegrationData
import com.dravivo.integration.data.odata.ODataEntity
import com.dravivo.integration.data.odata.reader._
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

/** A remote key in a query: the $filter condition that selects the remote object. */
case class RemoteKeyFilter(condition: String)

object QueryRewrite {
  /** Rewrites the expressions of a SELECT top-down: where `f` applies, its result is kept as it is. */
  def apply(queryDef: QueryDef)(f: PartialFunction[ValueExpr, ValueExpr]): QueryDef = queryDef match {
    case q: SelectQuery =>
      def go(e: ValueExpr): ValueExpr = f.applyOrElse(e, (x: ValueExpr) => x match {
        case BinaryExpr(o, l, r) => BinaryExpr(o, go(l), go(r))
        case FunctionCall(n, as) => FunctionCall(n, as.map(go))
        case other               => other
      })
      q.copy(select = q.select.map(i => i.copy(expr = go(i.expr))), where = q.where.map(go), orderBy = q.orderBy.map(o => o.copy(expr = go(o.expr))))
    case other => other
  }
}

/** Replaces parameters by their values. */
class ValueExprToLiteral extends (QueryDef => QueryDef) {
  override def apply(queryDef: QueryDef): QueryDef = QueryRewrite(queryDef) { case Parameter(_, value) => Literal(value) }
}

/** Replaces comparisons of the local id by the remote key of the object; an id with no remote object matches nothing. */
class LocalToRemoteIdentifierImpl(remoteKeyMapping: RemoteKeyMapping, oDataEntities: Map[String, ODataEntity]) extends (QueryDef => QueryDef) {
  private def key(id: Any) = RemoteKeyFilter(remoteKeyMapping.toRemoteKey(id match {
    case i: IDravivoIdentifier => i.toLong
    case n: java.lang.Number   => n.longValue
    case s                     => s.toString.toLong
  }).getOrElse("false"))

  override def apply(queryDef: QueryDef): QueryDef = QueryRewrite(queryDef) {
    case BinaryExpr("=", AttributeRef(Seq(Model.IdAttributeName)), Literal(id))  => Literal(key(id))
    case BinaryExpr(op, AttributeRef(Seq(Model.IdAttributeName)), Literal(id)) if op == "!=" || op == "<>" =>
      FunctionCall("not", Seq(Literal(key(id))))
  }
}

/** Replaces local attribute and association names by the remote property and navigation property names. */
class LocalToRemoteOql(oDataEntities: Map[String, ODataEntity]) extends (QueryDef => QueryDef) {
  private def remotePath(entity: ODataEntity, path: Seq[String]): Seq[String] = path match {
    case Seq(name, rest @ _*) if entity.associations.contains(name) =>
      val (navigation, target) = entity.associations(name)
      navigation +: oDataEntities.get(target).fold(rest)(remotePath(_, rest))
    case Seq(name, rest @ _*) => entity.attributes.getOrElse(name, name) +: rest
    case Seq()                => Nil
  }

  override def apply(queryDef: QueryDef): QueryDef = queryDef match {
    case q: SelectQuery => QueryRewrite(q) { case AttributeRef(path) => AttributeRef(remotePath(oDataEntities(q.from), path)) }
    case other          => other
  }
}

/** Gives the entries of a remote feed local names and local ids, expanded entries included. */
class RemoteToLocalFeed(integrationData: InternalIntegrationData, remoteKeyMapping: RemoteKeyMapping, oDataEntity: ODataEntity)
    extends (Vector[FeedTag] => Vector[FeedTag]) {
  private def local(entity: ODataEntity, entry: FeedEntry): FeedEntry = {
    val properties = entry.values.collect { case EntryValueProperty(n, v) => n -> v }.toMap
    val id = remoteKeyMapping.toLocalId(entity.entityName, entity.keyFilter(properties))
    val attributes = entity.attributes.map(_.swap)
    val associations = entity.associations.map { case (name, (navigation, target)) => navigation -> (name, target) }
    FeedEntry(EntryValueProperty(Model.IdAttributeName, Some(id.toString)) +: entry.values.collect {
      case EntryValueProperty(n, v) if attributes.contains(n) => EntryValueProperty(attributes(n), v)
      case EntryValueNavigation(n, es) if associations.contains(n) =>
        val (name, target) = associations(n)
        EntryValueNavigation(name, integrationData.model.oDataEntitiesByEntityTypeName.get(target).fold(es)(t => es.map(local(t, _))))
    })
  }

  override def apply(feed: Vector[FeedTag]): Vector[FeedTag] = feed.map {
    case e: FeedEntry => local(oDataEntity, e)
    case other        => other
  }
}
