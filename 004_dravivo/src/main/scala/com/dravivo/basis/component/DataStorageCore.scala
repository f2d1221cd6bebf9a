/*
 * Gives InternalCore retrieval of objects by identifier, singly or as a list, each synchronous or
 * asynchronous. Each call builds a RetrieveIdAction or RetrieveIdListAction from cm and the
 * context cast to Context. It then runs the action synchronously through doExecuteSync with the
 * flag set to true, or asynchronously. List results come back as Scala lists and are copied into a
 * new java.util.ArrayList for Java callers.
 */
package com.dravivo.basis.component

import java.util
import java.util.concurrent.{Future => JavaFuture}

import com.dravivo.basis.action.Context
import com.dravivo.basis.action.user.{RetrieveIdAction, RetrieveIdListAction}
import com.dravivo.basis.connectionbus.requests.MetaAssociationSchema
import com.dravivo.basis.connectionbus.requests.RetrievalSchema
import com.dravivo.core.CoreException
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import com.dravivo.systemwideinterfaces.core.IDravivoObject

import scala.collection.Map
import scala.jdk.CollectionConverters.ListHasAsScala
import scala.jdk.CollectionConverters.MapHasAsScala
import scala.jdk.CollectionConverters.SeqHasAsJava
import scala.jdk.FutureConverters.FutureOps

private[component] trait DataStorageCore { this: InternalCore =>

  override def retrieveId(context: IContext, id: IDravivoIdentifier): IDravivoObject = {
    require(context != null, "Context should not be null")
    require(id != null, "Ids should not be null")
    doExecuteSync(new RetrieveIdAction(cm, context.asInstanceOf[Context], id), true)
  }
  
  override def retrieveIdAsync(context: IContext, id: IDravivoIdentifier): JavaFuture[IDravivoObject] = {
    require(context != null, "Context should not be null")
    require(id != null, "Ids should not be null")
    doExecuteAsync(new RetrieveIdAction(cm, context.asInstanceOf[Context], id))
  }

  @throws[CoreException]
  override def retrieveIdList(context: IContext, ids: util.List[IDravivoIdentifier]): util.List[IDravivoObject] = {
    // The Java id list is copied into an immutable Scala List before the action gets it.
    val result = doExecuteSync(createRetrieveIdListAction(context.asInstanceOf[Context], ids.asScala.toList), true)
    new util.ArrayList[IDravivoObject](result.asJava)
  }

  @throws[CoreException]
  override def retrieveIdList(
    context: IContext,
    ids: util.List[IDravivoIdentifier],
    amount: Int,
    offset: Int,
    sort: util.Map[String, String]
  ): util.List[IDravivoObject] = {
    // Sort keys map to sort values as given; the wrapped Java map is copied to an immutable Map
    // inside createRetrieveIdListAction.
    val result = doExecuteSync(createRetrieveIdListAction(context.asInstanceOf[Context], ids.asScala.toList, amount, offset, sort.asScala), true)
    new util.ArrayList[IDravivoObject](result.asJava)
  }

  /**
   * Unlike the other async methods, this one calls actionManager.executeAsync directly. It
   * converts the Scala future with asJava and maps the list to an ArrayList with thenApply. The
   * final cast to a Java Future only succeeds if that stage also implements Future.
   */
  override def retrieveIdListAsync(context: IContext, ids: util.List[IDravivoIdentifier]): JavaFuture[util.List[IDravivoObject]] = 
    actionManager
      .executeAsync(
        createRetrieveIdListAction(context.asInstanceOf[Context], ids.asScala.toList) // scala list expected
        , true
      )
      .asJava
      .thenApply(list => new util.ArrayList[IDravivoObject](list.asJava))
      .asInstanceOf[JavaFuture[util.List[IDravivoObject]]]

  def createMetaAssociationSchema(metaAssociationName: String, retrievalSchema: RetrievalSchema): MetaAssociationSchema =
    cm
      .connectionBus
      .createMetaAssociationSchema(metaAssociationName, retrievalSchema)
  
  /**
   * The defaults are amount -1, offset -1 and no sorting; the two-argument retrieveIdList and
   * retrieveIdListAsync rely on them.
   */
  private def createRetrieveIdListAction(
      context: Context
    , ids: List[IDravivoIdentifier]
    , amount: Int = -1
    , offset: Int = -1
    , sort: Map[String, String] = Map.empty
  ): RetrieveIdListAction = {
    require(context != null, "Context should not be null")
    require(ids != null, "Ids should not be null")
    require(sort != null, "Sort should not be null")
    new RetrieveIdListAction(cm, context, ids, amount, offset, sort.toMap)
  }

}
