/*
 * Implements object creation, change and deletion by building an action object (create, local
 * create, create with id, change, delete) and handing it to the action manager. Synchronous calls
 * go through executeInTransactionSync or executeSync and return the action's result, while async
 * calls go through doExecuteAsync and return Futures. All state is borrowed from the InternalCore
 * it is mixed into: cm for the scheme manager, connection bus and project store, actionManager,
 * and timeZoneSettings. Each IContext is cast to the concrete Context, so any other implementation
 * fails with a ClassCastException.
 */
package com.dravivo.basis.component

import java.util.concurrent.Future

import com.dravivo.basis.action.Context
import com.dravivo.basis.action.user.{CreateAction, CreateLocalAction, CreateWithIdAction, DeleteAction, ChangeAction}
import com.dravivo.basis.objectmanagement.DravivoObject
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}

import scala.jdk.CollectionConverters._

private[component] trait ObjectManagementCore {
  // The self-type means this trait can only be mixed into an InternalCore, which supplies cm,
  // actionManager, timeZoneSettings and doExecuteAsync.
  this: InternalCore =>

  override def getAllDravivoObjects: java.lang.Iterable[IDravivoObject] = cm.schemeManager.getAllDravivoObjects.asJava

  override def instantiate(context: IContext, objectType: String): IDravivoObject = {
    require(context != null, "Context should not be null")
    require(objectType != null, "Object type should not be null")
    // The new object is the result of the transaction, and withEvents = true lets the action
    // manager fire the create events.
    actionManager.executeInTransactionSync(new CreateAction(context.asInstanceOf[Context], objectType, cm.schemeManager, timeZoneSettings), withEvents = true)
  }

  override def instantiateAsync(context: IContext, objectType: String): Future[IDravivoObject] = {
    require(context != null, "Context should not be null")
    require(objectType != null, "Object type should not be null")
    // Returns immediately. The Future completes with the created object once the action runs.
    doExecuteAsync(new CreateAction(context.asInstanceOf[Context], objectType, cm.schemeManager, timeZoneSettings))
  }

  override def change(context: IContext, obj: IDravivoObject, changes: java.util.Map[String, String]): Boolean = {
    // The interface overload fixes assumeAccessForNonExistingObjects to false.
    change(context, obj, changes, assumeAccessForNonExistingObjects = false)
  }

  def change(context: IContext, obj: IDravivoObject, changes: java.util.Map[String, String], assumeAccessForNonExistingObjects: Boolean): Boolean = {
    // Uses executeSync, not the transactional variant, and casts the action's untyped result to
    // java.lang.Boolean.
    actionManager.executeSync(createChangeAction(context.asInstanceOf[Context], obj, changes, assumeAccessForNonExistingObjects), true).asInstanceOf[java.lang.Boolean]
  }

  override def changeAsync(context: IContext, obj: IDravivoObject, changes: java.util.Map[String, String]): Future[java.lang.Boolean] = {
    doExecuteAsync(createChangeAction(context.asInstanceOf[Context], obj, changes))
  }

  /**
   * The interface entry point always enables delete behavior.
   */
  override protected def deleteVarargs(context: IContext, queryTimeout: Int, objects: Array[IDravivoObject]): Boolean = {
    deleteVarargs(context, queryTimeout, true, objects)
  }

  private def deleteVarargs(context: IContext, queryTimeout: Int, useDeleteBehavior: Boolean, objects: Array[IDravivoObject]): Boolean = {
    require(context != null, "Context should not be null")
    // Security is checked for every object before any delete action is built or executed.
    objects.foreach {
      DeleteAction.validateSecurity(this, context, _)
    }
    val actions: Iterable[DeleteAction] = DeleteAction.createDeleteActions(context, objects.toList, useDeleteBehavior, queryTimeout)
    // The non-short-circuit & runs every action even after one has failed. The result is true only
    // if each action returned true, and a null result counts as false through Option.contains. For
    // example, results true, null, true give false. An empty action list gives true.
    actions.foldLeft(true) { (result, action) =>
      result & Option(actionManager.executeInTransactionSync(action, true)).contains(true)
    }
  }

  override def delete(context: IContext, objectList: java.util.List[IDravivoObject]): Boolean = {
    // The Java list is spread into the varargs overload.
    delete(context, objectList.asScala.toSeq: _*)
  }

  override def delete(context: IContext, objectList: java.util.List[IDravivoObject], useDeleteBehavior: Boolean): Boolean = {
    // A queryTimeout of 0 is passed for this overload.
    deleteVarargs(context, 0, useDeleteBehavior, objectList.asScala.toArray)
  }

  override def deleteAsync(context: IContext, mxObject: IDravivoObject, useDeleteBehavior: Boolean): java.util.List[Future[Boolean]] = {
    require(context != null, "Context should not be null")
    require(mxObject != null, "Object should not be null")
    // One Future is returned per delete action built, which need not match the number of objects
    // passed in.
    val actions: Iterable[DeleteAction] = DeleteAction.createDeleteActions(context, mxObject :: Nil, useDeleteBehavior, 0)
    actions.map(action => doExecuteAsync(action)).toList.asJava
  }

  override def deleteAsync(context: IContext, objects: java.util.List[IDravivoObject], useDeleteBehavior: Boolean): java.util.List[Future[Boolean]] = {
    require(context != null, "Context should not be null")
    require(objects != null, "List should not be null")
    val actions: Iterable[DeleteAction] = DeleteAction.createDeleteActions(context, objects.asScala.toList, useDeleteBehavior, 0)
    actions.map(action => doExecuteAsync(action)).toList.asJava
  }

  override def deleteWithoutEvents(context: IContext, objects: java.util.List[IDravivoObject], useDeleteBehavior: Boolean): Boolean = {
    require(context != null, "Context should not be null")
    val actions: Iterable[DeleteAction] = DeleteAction.createDeleteActions(context, objects.asScala.toList, useDeleteBehavior, 0)
    // Same aggregation as deleteVarargs, but with withEvents = false, so the actions run without
    // events.
    actions.foldLeft(true) { (result, action) =>
      result & Option(actionManager.executeInTransactionSync(action, false)).contains(true)
    }
  }

  def deleteByXPath(entityType: IMetaObject): DeleteByXPathBuilder = {
    // Only builds the builder and deletes nothing yet. It gets the action manager, connection bus
    // and component store it needs for that later work.
    new DeleteByXPathBuilder(actionManager, cm.connectionBus, cm.projectStore.getComponentStore, entityType)
  }

  def instantiateLocal(context: IContext, objectType: String, evictOtherInstancesFromState: Boolean): IDravivoObject = {
    require(context != null, "Context should not be null")
    require(objectType != null, "Object type should not be null")
    val action: CreateLocalAction = new CreateLocalAction(context.asInstanceOf[Context], objectType, cm.schemeManager, evictOtherInstancesFromState, timeZoneSettings)
    // evictOtherInstancesFromState is handed to CreateLocalAction unchanged.
    actionManager.executeInTransactionSync(action, withEvents = true)
  }

  def instantiateWithId(context: IContext, identifier: IDravivoIdentifier): Unit = {
    require(context != null, "Context should not be null")
    require(identifier != null, "Identifier should not be null")
    val action: CreateWithIdAction = new CreateWithIdAction(context.asInstanceOf[Context], cm.schemeManager, identifier, timeZoneSettings)
    // The created object is discarded. Callers already know its identifier.
    actionManager.executeInTransactionSync(action, withEvents = true)
  }

  private def createChangeAction(context: Context, mxObject: IDravivoObject, changes: java.util.Map[String, String], assumeAccessForNonExistingObjects: Boolean = false): ChangeAction = {
    require(context != null, "Context should not be null")
    require(mxObject != null, "MxObject should not be null")
    require(changes != null, "Changes should not be null")
    // This mutates the caller's context: its current identifier becomes the changed object's id
    // before the action exists.
    context.setCurrentIdentifier(mxObject.getId)
    val action = new ChangeAction(cm, context, mxObject.asInstanceOf[DravivoObject], changes.asScala.toMap, assumeAccessForNonExistingObjects)
    // The changed object is the only event object.
    action.setEventObjects(List(mxObject).asJava)
    action
  }

}
