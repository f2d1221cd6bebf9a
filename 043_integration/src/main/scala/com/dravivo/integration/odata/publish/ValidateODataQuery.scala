/*
 * Rejects count requests on entity sets marked non-countable, turning a parsed query and its
 * service into an optional HTTP error response, where None lets the query proceed.
 */
package com.dravivo.integration.odata.publish

import akka.http.scaladsl.model.StatusCodes
import com.dravivo.integration.data.odata.StatusErrorResponse
import com.dravivo.integration.data.odata.query.ODataQuery
import com.dravivo.integration.model.odata.PublishedODataService
import com.dravivo.integration.model.rest.ModelPublishedODataVersion

object ValidateODataQuery {

    type Validator = (ODataQuery, PublishedODataService) => Option[StatusErrorResponse]

    /**
     * List order decides which error is returned when a query trips both checks, so a query
     * flagged as both count and inline count gets the 404.
     */
    private val validators: List[Validator] = List(nonCountableCountQuery, nonCountableInlineCount)

    // The first validator that reports an error wins
    def apply(query: ODataQuery, service: PublishedODataService): Option[StatusErrorResponse] =
        // Every validator runs because map is eager, and reduceLeft throws on an empty list, so
        // this list must keep at least one entry.
        validators.map(_(query, service)).reduceLeft(_ orElse _)

    private def nonCountableCountQuery: Validator = (query, _) =>
        Option.when(!query.entity.model.queryOptions.countable && query.isCount) {
            StatusErrorResponse(StatusCodes.NotFound,
                "/$count is not supported, because this entity set is non-countable")
        }

    private def nonCountableInlineCount: Validator = {
        def countParameterName(service: PublishedODataService): String =
            // For an OData 3 service the message names "$inlinecount", while any other version,
            // e.g. OData 4, gets "$count is not supported…".
            if (service.model.oDataVersion == ModelPublishedODataVersion.ODATA3) "$inlinecount" else "$count"

        (query, service) =>
            // An inline count is rejected with 400 Bad Request, unlike the 404 that a bare /$count
            // path gets.
            Option.when(!query.entity.model.queryOptions.countable && query.isInlineCount) {
                StatusErrorResponse(StatusCodes.BadRequest,
                    countParameterName(service) + " is not supported, because this entity set is non-countable")
            }
    }
}
