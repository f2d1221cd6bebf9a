/*
 * Query handler registered as "odata" that finds the single entity type a query selects, passes it
 * to ConsumedODataModule, and wraps the resulting table in FeedDataQueryResult. Remote feeds are
 * fetched through an HTTP feed provider combined with retrying calls.
 */
package com.dravivo.integration.data.odata

import com.dravivo.basis.action.Context
import com.dravivo.basis.connectionbus.data.DataQueryResult
import com.dravivo.basis.connectionbus.handler.DataSourceQueryHandler
import com.dravivo.datastorage.ExecutionContext
import com.dravivo.datastorage.query.QueryDef
import com.dravivo.integration.data.internal.InternalIntegrationData

import scala.concurrent.duration.Deadline

class ODataGetRequestHandler(integrationData: InternalIntegrationData)
    extends DataSourceQueryHandler {

  private val requestFactory = new HttpServiceProvidesFeed(integrationData)
  private val oDataServiceRepository = new ODataServiceRepositoryImpl(
    requestFactory,
    new CallWithRetryImpl)
  /**
   * Built on the first handle call.
   */
  private lazy val module =
    new ConsumedODataModule(integrationData, oDataServiceRepository)

  override def name = "odata"
  override def handle(deadline: Option[Deadline],
                      executionContext: ExecutionContext,
                      queryDef: QueryDef): DataQueryResult = {
    // A query without a single resolvable table fails here, before any remote call.
    val entityType = FindEntityType(queryDef).getOrElse(throw entityTypeNotFound)

    // The underlying context must be a Context, or the cast throws ClassCastException.
    FeedDataQueryResult(
      module.handle(executionContext.underlyingContext.asInstanceOf[Context],
                    entityType,
                    queryDef))
  }

  private def entityTypeNotFound =
    new IllegalArgumentException(
      "Received a 'select' query that does not have a single table")

}
