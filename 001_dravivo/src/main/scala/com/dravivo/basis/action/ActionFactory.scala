package com.dravivo.basis.action

import com.dravivo.basis.action.user._
import com.dravivo.basis.action.user.commithandling.EmptyAutoCommitAdministration
import com.dravivo.basis.actionmanagement.IActionRegistry
import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.connectionbus.requests.types.GetRequest
import com.dravivo.basis.connectionbus.requests.RetrievalSchema
import com.dravivo.basis.objectmanagement.{DravivoObject, SchemeManager}
import com.dravivo.core.CoreRuntimeException
import com.dravivo.core.action.user.LoginAction
import com.dravivo.core.actionmanagement.CoreAction
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema
import com.dravivo.systemwideinterfaces.core._
import org.json.JSONObject

import java.lang.reflect.Constructor
import java.util

import com.dravivo.modelstorage.ComponentModelStore
import com.dravivo.model.javaactions._
import java.util.function.Consumer

import scala.collection.JavaConverters._

object ActionFactory {

  /**
   * block is by-name, so it is evaluated anew on every execute, and the action always returns
   * null.
   */
  def createAction(context: IContext, block: => Unit): CoreAction[Void] = {
    new CoreAction[Void](context) {
      override def execute: Void = {
        block
        null
      }
    }
  }

  // Overload: Java 8 lambda's are compatible with java.lang.Runnable
  def createAction(context: IContext, block: Runnable): CoreAction[Void] = createAction(context, block.run())

  /**
   * The function receives the action's own context at execute time, not necessarily the one passed
   * here if the action's context is changed before running.
   */
  def createAction[R](context: IContext, block: IContext => R): CoreAction[R] =
    new CoreAction[R](context) {
      override def execute: R = block(getContext)
    }

  // Overload: Java 8 lambda's are compatible with java.util.function.Consumer
  def createAction(context: IContext, block: Consumer[IContext]): CoreAction[Void] =
    new CoreAction[Void](context) {
      override def execute: Void = {
        // getContext is read when execute runs, not when the action is created.
        block.accept(getContext)
        null
      }
    }

}

class ActionFactory(component: LocalComponent, actionRegistry: IActionRegistry) {
  val logger = component.core.getLogger("ActionManager")
  val modelStore: ComponentModelStore = component.store

  /**
   * Creates a new password authenticate action
   * @param context is the current context
   * @param user the user for which to test the password
   * @param password the password of the user
   */
  def createAuthenticateAction(context: Context, user: IUser, password: String): AuthenticateAction = {

    require(context != null, "Context should not be null")
    require(user != null, "User should not be null")
    require(password != null, "Password should not be null")

    new AuthenticateAction(context, user, password)
  }

  /**
   * Creates an action to login
   */
  def createLoginAction(params: java.util.Map[String, _ <: Object]): LoginAction = {
    // The login always runs in a fresh system context of the main component, not in any caller
    // context.
    new LoginAction(component.runtime.getMainComponent.core.createSystemContext, params)
  }

  /**
   * Creates a new CoreAction for the microflow/javaaction in the given context
   * identified by the given name, which is either a fully qualified JavaAction
   * or a microflow name.
   */
  def createUserAction(context: IContext, name: String, params: Array[Object]): ICoreAction[_] = {
    // A microflow with this name wins over a Java action of the same name.
    if (modelStore.getMicroflows().containsKey(name)) {
      component.microflowEngine.createMicroflow(context, name, true, params);
    } else {
      createJavaAction(context, name, params);
    }
  }

  def createJavaAction(context: IContext, name: String, objects: Array[Object]): UserAction[_] = {
    val actionClass = actionRegistry.getUserActionClass(name)
    createActionForClass(context, actionClass, name, objects)
  }

  /**
   * Only the first public constructor is used, so an action class must expose exactly the
   * constructor that matches the parameters passed in. If getConstructors returns an empty array,
   * the lookup below throws outside the try and is not wrapped.
   */
  private def createActionForClass(context: IContext, actionClass: java.lang.Class[_], actionName: String, params: Array[AnyRef]): UserAction[_] = {

    val constructors: Array[Constructor[_]] = actionClass.getConstructors
    // zip stops at the shorter side. Extra params beyond the constructor's arity are silently
    // dropped; too few params makes newInstance fail, and that failure is wrapped below.
    val paramsByType: Array[(Class[_], AnyRef)] = constructors(0).getParameterTypes.zip(params)

    // Only widening conversions are applied: Integer to Double or Long, and Long to Double. For
    // example, Integer 3 for a Double parameter becomes 3.0. Any other mismatch is passed through
    // unchanged and surfaces as an instantiation error.
    val parsedParams: Array[AnyRef] = paramsByType map {
      case (pType: Class[_], i: java.lang.Integer) if pType == classOf[java.lang.Double] => Double.box(i.doubleValue)
      case (pType: Class[_], i: java.lang.Integer) if pType == classOf[java.lang.Long] => Long.box(i.longValue)
      case (pType: Class[_], l: java.lang.Long) if pType == classOf[java.lang.Double] => Double.box(l.doubleValue)
      case (_, anyval) => anyval // assuming matching types here...
    }

    // Every exception from construction or setMetaInfo is rethrown as a CoreRuntimeException
    // naming the class's simple name, with the cause kept.
    try {
      val action: UserAction[_] = constructors(0).newInstance(parsedParams: _*).asInstanceOf[UserAction[_]]

      // put action type in metaInfo
      action.setMetaInfo(new JSONObject().put("type", "JavaAction").put("name", actionName))
      action
    } catch {
      case e: Exception =>
        throw new CoreRuntimeException(
          String.format("An error occurred while instantiating action '%s'",
          actionClass.getSimpleName), e)
    }
  }

  def getJavaActionInputParameters(actionName: String): java.util.Map[String, IDataType] = {

    // An unknown action name yields an empty map. Only the error logged by retrieveModelJavaAction
    // signals it.
    val javaAction = retrieveModelJavaAction(actionName)
    def makeNameDataTypeTuple(param: ModelJavaActionParameter) =
      param.getName -> component.core.createDataType(param.getType)

    val nameDataTypeTuples = javaAction map { action =>
      action.getActionParameters.asScala map (_.asInstanceOf[ModelJavaActionParameter]) map makeNameDataTypeTuple
    }
    // If two parameters share a name, toMap keeps the last one.
    mapAsJavaMap(nameDataTypeTuples map (_.toMap) getOrElse Map.empty[String, IDataType])
  }

  /**
   * Returns null, not an exception, when the Java action is unknown.
   */
  def getJavaActionReturnType(actionName: String): IDataType = {
    val javaAction = retrieveModelJavaAction(actionName)
    javaAction map { action =>
      component.core.createDataType(action.getReturnType)
    } orNull
  }

  /**
   * A missing action is logged at error level on every lookup and reported as None.
   */
  def retrieveModelJavaAction(name: String): Option[ModelJavaAction] = {
    modelStore.getJavaActions.asScala.get(name) orElse {
      logger.error(String.format("Java action with name '%s' not found.", name))
      None
    }
  }

  /**
   * Create one or more CommitActions that are responsible for committing the given
   * list of DravivoObjects to the database.
   */
  def createCommitActions(
    mxObjects: List[IDravivoObject],
    queryTimeout: Int,
    autoCommittingObjects: Set[IDravivoObject])(implicit context: Context): Iterable[CommitAction] = {

    require(context != null, "Context should not be null")
    require(mxObjects != null, "MxObjects should not be null")

    // The Set union removes objects passed both explicitly and as auto-committing, so each object
    // is committed once; the original list order is not kept.
    val objectsToCommit = (mxObjects.toSet ++ autoCommittingObjects).toList

    // Only explicitly passed objects set the current identifier. With an empty mxObjects list,
    // head would throw, yet commit actions are still built for the auto-committing objects.
    if (mxObjects.nonEmpty)
      context.setCurrentIdentifier(mxObjects.head.getId)

    // One CommitAction per entity type. For example, mxObjects A1, A2, B1 with auto-committing
    // {A2, C1} gives A:[A1,A2], B:[B1], C:[C1]. groupBy gives no ordering between types.
    for ((objectType, objects) <- objectsToCommit groupBy { mxObject => mxObject.getType }) yield {

      val commitAction = new CommitAction(component, context, objects, queryTimeout, context.autoCommitAdministration(), autoCommittingObjects.map(_.getId()))
      // Auto-committing objects are excluded from the event objects, even if also passed
      // explicitly. In the example above, the event objects are A:[A1], B:[B1], C:[].
      commitAction.setEventObjects(((objects.toSet: Set[IDravivoObject]) -- autoCommittingObjects).toList.asJava)
      commitAction
    }
  }

  def createAutoCommitEntriesCommitAction(queryTimeout: Int, autoCommitEntries: List[IDravivoObject])(implicit context: Context): CommitAction = {
    // No auto-commit administration and no auto-committing ids are passed, so this action tracks
    // no further auto-commits for these entries.
    new CommitAction(component, context, autoCommitEntries, queryTimeout, EmptyAutoCommitAdministration, Set.empty)
  }

  /**
   * Creates a new create action
   * @param context is the current context
   * @param entityName the entity of which an instance should be created
   * @param schemeManager the scheme class to use in new objects
   */
  def createCreateAction(context: Context, entityName: String, schemeManager: SchemeManager): CreateAction = {

    require(context != null, "Context should not be null")
    require(entityName != null, "Entity name should not be null")

    new CreateAction(context, entityName, schemeManager)
  }

  /**
   * Creates a new local create action
   */
  def createCreateLocalAction(context: Context, entityName: String, schemeManager: SchemeManager, evictOtherInstancesFromState: Boolean): CreateLocalAction = {

    require(context != null, "Context should not be null")
    require(entityName != null, "Entity name should not be null")

    new CreateLocalAction(context, entityName, schemeManager, evictOtherInstancesFromState)
  }


  def createChangeAction(component: LocalComponent, context: Context, mxObject: IDravivoObject, changes: scala.collection.Map[String, String]): ChangeAction = {

    require(context != null, "Context should not be null")
    require(mxObject != null, "MxObject should not be null")
    require(changes != null, "Changes should not be null")

    // The changed object becomes the context's current identifier before the action is built.
    context.setCurrentIdentifier(mxObject.getId)

    // The object must be a DravivoObject; any other IDravivoObject implementation fails here with a
    // ClassCastException.
    val changeAction = new ChangeAction(component, context, mxObject.asInstanceOf[DravivoObject], changes.toMap)
    changeAction.setEventObjects(List(mxObject).asJava)
    changeAction
  }

  def createRollbackAction(context: Context, mxObject: IDravivoObject): RollbackAction = {
    require(context != null, "Context should not be null")
    require(mxObject != null, "MxObject should not be null")

    context.setCurrentIdentifier(mxObject.getId)

    val rollbackAction = new RollbackAction(context, mxObject, component.core)
    rollbackAction.setEventObjects(List(mxObject).asJava)
    rollbackAction
  }

  def createDeleteActions(context: IContext, mxObjects: List[IDravivoObject], useDeleteBehavior: Boolean): Iterable[DeleteAction] =
    // A query timeout of 0 is passed when none is given.
    createDeleteActions(context, mxObjects, useDeleteBehavior, 0)

  def createDeleteActions(context: IContext, mxObjects: List[IDravivoObject],
    useDeleteBehavior: Boolean, queryTimeout: Int): Iterable[DeleteAction] = {
    require(context != null, "Context should not be null")
    require(mxObjects != null, "MxObjects should not be null")

    // head is only taken when the list is non-empty. An empty list yields no delete actions.
    if (mxObjects.size > 0) {
      context.setCurrentIdentifier(mxObjects.head.getId)
    }

    // One DeleteAction per entity type, with all of that type's objects as event objects.
    for ((objectType, objects) <- mxObjects groupBy { mxObject => mxObject.getType }) yield {
      val deleteAction = new DeleteAction(context, objects, useDeleteBehavior, queryTimeout)
      deleteAction.setEventObjects(objects.asJava)
      deleteAction
    }
  }

  /**
   * Creates a new retrieve id action
   * @param context is the current context
   * @param id is the identifier to retrieve an object for
   */
  def createRetrieveIdAction(context: Context, id: IDravivoIdentifier): RetrieveIdAction = {

    require(context != null, "Context should not be null")
    require(id != null, "Id should not be null")

    new RetrieveIdAction(component, context, id)
  }

  /**
   * Creates a new retrieve id list action
   * @param context is the current context
   * @param ids are the identifiers to retrieve objects for
   */
  def createRetrieveIdListAction(
    context: Context,
    ids: List[IDravivoIdentifier],
    amount: Int,
    offset: Int,
    sort: scala.collection.Map[String, String]): RetrieveIdListAction = {

    require(context != null, "Context should not be null")
    require(ids != null, "Ids should not be null")
    require(sort != null, "Sort should not be null")

    new RetrieveIdListAction(component, context, ids, amount, offset, sort.toMap)
  }

  /**
   * Creates a new retrieve by path action
   * @param context is the current context
   * @param mxObject is the object to start the retrieval from
   * @param path is the xpath statement to retrieval the objects with
   */
  def createRetrieveByPathAction(context: Context, mxObject: IDravivoObject, path: String, entity: String, isSelfReferenceChild: Boolean): RetrieveByPathAction = {

    // No null checks are done here, unlike the other factories. A null entity becomes None.
    new RetrieveByPathAction(context, mxObject, path, Option(entity), isSelfReferenceChild)
  }

  /**
   * Creates a new XPath retrieve action
   * @param context is the current context
   * @param xpath is the xpath statement to retrieval the objects with
   * @param amount is the max number of objects to retrieve
   * @param offset is the offset in the retrieval
   * @param sort are the criteria to sort on
   * @param depth is the depth for objects to be retrieved
   */
  def createRetrieveXPathAction(
    context: Context,
    xpath: String,
    variables: java.util.Map[String, Object],
    amount: Int,
    offset: Int,
    sort: java.util.Map[String, String],
    depth: Int,
    timeout: Int): RetrieveXPathAction = {

    require(context != null, "Context should not be null")
    require(xpath != null, "XPath should not be null")
    require(sort != null, "Sort should not be null")

    new RetrieveXPathAction(context, xpath, variables, amount, offset, sort, depth, timeout)
  }

  /**
   * Creates a new raw XPath retrieve action
   */
  def createRetrieveXPathRawAction(
    context: Context,
    xpath: String,
    variables: java.util.Map[String, Object],
    amount: Int,
    offset: Int,
    sort: java.util.Map[String, String],
    depth: Int): RetrieveXPathRawAction = {

    require(context != null, "Context should not be null")
    require(xpath != null, "XPath should not be null")
    require(sort != null, "Sort should not be null")

    new RetrieveXPathRawAction(context, xpath, variables, amount, offset, sort, depth, 0)
  }

  def createRetrieveXPathSchemaRawAction(
    context: Context,
    xpath: String,
    shouldRetrieveCount: Boolean,
    retrievalSchema: RetrievalSchema,
    offset: Int,
    amount: Int,
    sort: util.Map[String, String]): RetrieveXPathSchemaRawAction = {
    require(context != null, "Context should not be null")
    require(xpath != null, "XPath should not be null")
    require(sort != null, "Sort should not be null")

    new RetrieveXPathSchemaRawAction(
      context, xpath, java.util.Collections.emptyMap(), shouldRetrieveCount, false, retrievalSchema, offset, amount, sort
    )
  }

  def createRetrieveXPathSchemaRawAction(
    context: Context,
    xpath: String,
    shouldRetrieveCount: Boolean,
    retrievalSchema: RetrievalSchema): RetrieveXPathSchemaRawAction = {

    require(context != null, "Context should not be null")
    require(xpath != null, "XPath should not be null")
    require(retrievalSchema != null, "Retrieval schema should not be null")

    new RetrieveXPathSchemaRawAction(context, xpath, java.util.Collections.emptyMap(), shouldRetrieveCount, false, retrievalSchema)
  }

  def createRetrieveXPathSchemaAction(
    context: Context,
    xpath: String,
    variables: util.Map[String, Object],
    shouldRetrieveCount: Boolean,
    retrievalSchema: RetrievalSchema,
    offset: Int,
    amount: Int,
    sort: util.Map[String, String]): RetrieveXPathSchemaAction = {

    require(context != null, "Context should not be null")
    require(xpath != null, "XPath should not be null")
    require(sort != null, "Sort should not be null")

    new RetrieveXPathSchemaAction(context, xpath, variables, shouldRetrieveCount, false, retrievalSchema, offset, amount, sort)
  }

  def createRetrieveXPathSchemaAction(
    context: Context,
    xpath: String,
    variables: java.util.Map[String, Object],
    retrievalSchema: RetrievalSchema,
    shouldRetrieveCount: Boolean,
    disableSecurity: Boolean): RetrieveXPathSchemaAction = {

    require(context != null, "Context should not be null")
    require(xpath != null, "XPath should not be null")
    require(retrievalSchema != null, "Retrieval schema should not be null")

    new RetrieveXPathSchemaAction(context, xpath, variables, retrievalSchema, shouldRetrieveCount, disableSecurity)
  }

  /**
   * Creates a new OQL retrieve action
   * @param context is the current context
   * @param oqlQuery is the oql query to retrieve the objects with
   * @param amount is the max number of items to retrieve
   * @param offset the offset in the retrieval
   */
  def createRetrieveOQLDataTableAction(context: Context, oqlQuery: String, amount: Int, offset: Int): RetrieveOQLDataTableAction = {

    require(context != null, "Context should not be null")
    require(oqlQuery != null, "Oql query should not be null")

    new RetrieveOQLDataTableAction(context, oqlQuery, amount, offset)
  }

  def createRetrieveOQLDataTableAction(context: Context, oqlRequest: GetRequest): RetrieveOQLDataTableAction = {
    require(context != null, "Context should not be null")
    require(oqlRequest != null, "Oql request should not be null")

    new RetrieveOQLDataTableAction(context, oqlRequest)
  }

  def createRetrieveXPathAggregateActionDecimal(context: Context, xpath: String) = {
    require(context != null, "Context should not be null")
    require(xpath != null, "XPath should not be null")

    new RetrieveXPathAggregateActionDecimal(context, xpath, component.connectionBus)
  }

  def createRetrieveXPathAggregateActionLong(context: Context, xpath: String) = {
    require(context != null, "Context should not be null")
    require(xpath != null, "XPath should not be null")

    new RetrieveXPathAggregateActionLong(context, xpath, component.connectionBus)
  }

  def createRetrieveXPathAggregateActionDouble(context: Context, xpath: String) = {
    require(context != null, "Context should not be null")
    require(xpath != null, "XPath should not be null")

    new RetrieveXPathAggregateActionDouble(context, xpath, component.connectionBus)
  }

  def createRetrieveXPathAggregateActionSchema(context: Context, xpath: String, retrievalSchema: IRetrievalSchema, disableSecurity: Boolean) = {
    require(context != null, "Context should not be null")
    require(xpath != null, "XPath should not be null")
    require(retrievalSchema != null, "Retrieval schema should not be null")

    new RetrieveXPathAggregateSchemaAction(context, xpath, retrievalSchema, disableSecurity)
  }
}
