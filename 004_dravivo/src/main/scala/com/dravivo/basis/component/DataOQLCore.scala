/*
 * Gives InternalCore its OQL entry points: it builds text get requests, either empty or filled
 * from a model data set's OQL query, and retrieves data tables. Each retrieval wraps the query
 * text or a prepared request in a RetrieveOQLDataTableAction. The synchronous methods run that
 * action through doExecuteSync with the flag set to true and cast the result to DataTable. The
 * asynchronous methods hand the same action to doExecuteAsync and return a Java Future.
 */
package com.dravivo.basis.component

import java.util.concurrent.Future

import com.dravivo.basis.action.Context
import com.dravivo.basis.action.user.RetrieveOQLDataTableAction
import com.dravivo.basis.connectionbus.data.DataTable
import com.dravivo.basis.connectionbus.requests.types.{GetRequest, OQLTextGetRequest}
import com.dravivo.core.CoreException
import com.dravivo.model.datasets.{ModelDataSet, ModelOqlDataSetSource}
import com.dravivo.systemwideinterfaces.connectionbus.data.{IDataTable => DataTableInterface}
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.{IGetRequest, IOQLTextGetRequest}
import com.dravivo.systemwideinterfaces.core.IContext

private[component] trait DataOQLCore { this: InternalCore =>

  override def createOQLTextGetRequest() = cm.connectionBus.createOQLTextGetRequest
  
  override def createOQLTextGetRequestFromDataSet(dataSetQualifiedName: String): IOQLTextGetRequest = {
    require(dataSetQualifiedName != null, "DataSet qualified name should not be null")
    // The first '.' must have at least one character before it: "Mod.Set" passes, while ".Set" and
    // "ModSet" fail.
    require(dataSetQualifiedName.indexOf('.') >= 1, "DataSet qualified name has invalid format. It must include module and data set names separated by '.' character.")
    runtime
      .getModelProjectStore
      .getProject
      .modules
      .iterator
      .flatMap {
        // The module iterator is lazy, so nextOption stops the search at the first data set in any
        // module whose qualified name matches exactly.
        _.documents[ModelDataSet]
          .withFilter {
            _.qualifiedName == dataSetQualifiedName
          }
          .map {
            _.source
          }
      }
      .nextOption
    match {
      // Only an OQL-sourced data set yields a request, and its query text is copied into a fresh
      // request.
      case Some(mdss: ModelOqlDataSetSource) =>
        val request = createOQLTextGetRequest()
        request.setQuery(mdss.query)
        request
      // A data set that exists but has a non-OQL source is rejected with a different message than
      // one that is not found.
      case Some(mdss) => throw new IllegalArgumentException(s"OQL cannot be extracted from Java action source, defined in the '$dataSetQualifiedName' DataSet.")
      case None => throw new IllegalArgumentException(s"DataSet with qualified name '$dataSetQualifiedName' does not exist.")
    }
  }

  @throws[CoreException]
  override def retrieveOQLDataTable(context: IContext, oqlQuery: String, amount: Int, offset: Int): DataTable = {
    require(context != null, "Context isn't set")
    require(oqlQuery != null, "oqlQuery should be != null")
    val action = new RetrieveOQLDataTableAction(context.asInstanceOf[Context], oqlQuery, amount, offset)
    doExecuteSync(action, true).asInstanceOf[DataTable]
  }

  override def retrieveOQLDataTable(context: IContext, request: IGetRequest): DataTable = {
    require(context != null, "Context should not be null")
    require(request != null, "Request should not be null")
    // A request that is not a GetRequest fails this cast with ClassCastException.
    val action = new RetrieveOQLDataTableAction(context.asInstanceOf[Context], request.asInstanceOf[GetRequest])
    doExecuteSync(action, true).asInstanceOf[DataTable]
  }

  /**
   * Passes -1 for both amount and offset, the same defaults createRetrieveIdListAction uses.
   */
  @throws[CoreException]
  override def retrieveOQLDataTable(context: IContext, oqlQuery: String): DataTable = retrieveOQLDataTable(context, oqlQuery, -1, -1)

  override def retrieveOQLDataTableAsync(context: IContext, oqlQuery: String): Future[DataTableInterface] = retrieveOQLDataTableAsync(context, oqlQuery, -1, -1)

  override def retrieveOQLDataTableAsync(context: IContext, request: IGetRequest): Future[DataTableInterface] = {
    require(context != null, "Context should not be null")
    require(request != null, "request should not be null")
    doExecuteAsync(new RetrieveOQLDataTableAction(context.asInstanceOf[Context], request.asInstanceOf[GetRequest]))
  }

  override def retrieveOQLDataTableAsync(context: IContext, oqlQuery: String, amount: Int, offset: Int): Future[DataTableInterface] = {
    require(context != null, "Context should not be null")
    require(oqlQuery != null, "Oql query should not be null")
    doExecuteAsync(new RetrieveOQLDataTableAction(context.asInstanceOf[Context], oqlQuery, amount, offset))
  }

}
