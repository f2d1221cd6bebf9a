package com.dravivo.integration.data.odata

import com.dravivo.basis.action.Context
import com.dravivo.basis.connectionbus.data.DataTable
import com.dravivo.basis.connectionbus.handler.RemoteKeyMapping
import com.dravivo.datastorage.model.Model.ModelEntityType
import com.dravivo.datastorage.query.QueryDef
import com.dravivo.integration.data.internal.InternalIntegrationData
import com.dravivo.integration.data.odata.querySchema.SchemaEntity
import com.dravivo.integration.data.odata.reader._
import com.dravivo.integration.data.odata.transformer.{LocalToRemoteIdentifierImpl, LocalToRemoteOql, RemoteToLocalFeed, ValueExprToLiteral}

/**
  * Module that wraps all data retrieval from remote OData services
  */
class ConsumedODataModule(integrationData: InternalIntegrationData,
                          oDataServiceRepository: ODataServiceRepository) {
  // for tracing the processing of requests
  lazy private val logger = integrationData.core.getLogger(LogNodes.ODataConsume)

  private val oDataEntities: Map[String, ODataEntity] = integrationData.model.oDataEntitiesByEntityTypeName
  private val remoteKeyMapping = integrationData.remoteKeyMapping

  // convert concrete syntax into abstract syntax
  protected def oqlToODataAst(queryDef: QueryDef, schemaEntity: SchemaEntity, entityType: ModelEntityType) =
    // A new converter is built on every call. It returns the count decision together with the
    // OData query.
    new OqlToODataAst(oDataEntities).apply(queryDef, schemaEntity, entityType)

  // convert local query to remote query
  protected val toRemoteQueryDef: QueryDef => QueryDef = {
    val toLiteral = new ValueExprToLiteral
    val toRemoteIdentifier = new LocalToRemoteIdentifierImpl(remoteKeyMapping, oDataEntities)
    val toODataOql = new LocalToRemoteOql(oDataEntities)

    // Each stage gets the output of the one before it, so the order decides what each stage sees:
    // literals first, then remote identifiers, then OData OQL.
    toLiteral andThen toRemoteIdentifier andThen toODataOql
  }

  // Handle an incoming query
  def handle(context: Context, entityType: ModelEntityType, queryDef: QueryDef): DataTable = {
    logger.trace(s"Start processing request for external entity '${entityType.name()}'")

    val service = integrationData.model.oDataServicesByEntityTypeName(entityType.name())

    // Built from the local queryDef, so result columns keep their local names even though the
    // remote query uses remote identifiers.
    val schemaEntity = SchemaEntity(integrationData, queryDef, integrationData.core.getMetaObject(entityType.name()))
    val remoteQueryDef = toRemoteQueryDef(queryDef)
    val (countQuery, oDataQuery) = oqlToODataAst(remoteQueryDef, schemaEntity, entityType)

    // retrieve the data from the remote OData source
    val remoteFeed = oDataServiceRepository.retrieveFeed(context, service, oDataQuery).get

    // determine a schema to convert the results
    val schema = countQuery match {
      // This match and the one below must stay in step, because the schema has to describe the
      // rows the feed produces.
      case DoCount(name) => CountDataTableSchema(schemaEntity, name)
      case DoNotCount => FeedDataTableSchema(schemaEntity)
    }

    // convert the remote feed to a local feed by translating all identifiers
    val feedTags = countQuery match {
      case DoCount(name) => countFeedToLocalFeed(name, remoteFeed)
      // Only entity results have their remote keys translated. A count result carries no keys.
      case DoNotCount => remoteToLocalFeed(entityType, remoteKeyMapping)(remoteFeed)
    }

    // create the data table from the feed!
    val table = new FeedDataTable(schema, feedTags)
    logger.trace(s"Finished processing request for external entity '${entityType.name()}'")

    table
  }

  private def countFeedToLocalFeed(name: String, remoteFeed: Vector[FeedTag]): Vector[FeedTag] = {
    // The first FeedCount wins. If none is present, the count cell is empty rather than zero.
    val result = remoteFeed.collectFirst { case FeedCount(n) => n }
    // A count always yields exactly one row with one column holding the number as text, e.g. 42
    // becomes "42".
    Vector(FeedEntry(Vector(EntryValueProperty(name, result.map(_.toString)))))
  }

  private def remoteToLocalFeed(entityType: ModelEntityType, remoteKeyMapping: RemoteKeyMapping) =
    new RemoteToLocalFeed(integrationData, remoteKeyMapping, oDataEntities(entityType.name()))
}
