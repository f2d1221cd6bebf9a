/*
 * Runs actions, microflows and expressions for the component and answers questions about action
 * parameters and return types. Execution requests are checked with require and turned into a core
 * action, either by the microflow engine, by the action factory or by the caller. The action is
 * then handed to actionManager, and toJava converts the Scala Future it returns into a
 * java.util.concurrent.Future for Java-facing callers. Microflow lookups use cm.store, while Java
 * action details come from the project store's component store. Methods that catch exceptions
 * raised while creating or submitting an action rewrap them as CoreException.
 */
package com.dravivo.basis.component

import scala.language.postfixOps

import com.dravivo.basis.action.Context
import com.dravivo.basis.actionmanagement.{InternalMicroflowCallBuilder, InternalUserActionCallBuilder, MicroflowCallBuilderImpl, UserActionCallBuilderImpl}
import com.dravivo.basis.conf.Tokens
import com.dravivo.basis.value.DravivoValue
import com.dravivo.core.CoreException
import com.dravivo.languages.LanguageParserUtil
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IContext, ICoreAction, IDataType, UserAction}

import scala.jdk.CollectionConverters._
import scala.jdk.FutureConverters._
import scala.concurrent.Future
import scala.concurrent.duration.FiniteDuration

private[component] trait ExecutionCore {
  this: InternalCore =>

  override def addUserAction(userActionClass: Class[_ <: UserAction[_ <: AnyRef]]): Unit = cm.actionRegistry.registerUserAction(userActionClass)


  def registerUserAction(actionName: String, userAction: (IContext, Array[AnyRef]) => Any): Unit = {
    cm.actionRegistry.registerUserAction(actionName, userAction)
  }

  def registerPeriodicAction(actionName: String, initialDelay: FiniteDuration, period: FiniteDuration, userAction: IContext => Unit): Unit = {
    cm.runtime.registerPeriodicAction(
      actionName,
      initialDelay,
      period,
      userAction)
  }

  override def evaluateExpression(context: IContext, variables: java.util.Map[String, Object], expression: String): Object = {
    val mxExpression = LanguageParserUtil.parseMxExpression(component = cm, expression = expression)
    // Each variable value is wrapped as a DravivoValue under its unchanged key.
    val mxVariables = variables.asScala.map { case (k, v) => k -> DravivoValue(v) }
    // get unwraps the result, so an empty or failed evaluation throws instead of returning null.
    mxExpression.evaluate(context = context, variables = mxVariables).get
  }

  /**
   * The context is cast to Context, so any other IContext implementation fails with
   * ClassCastException; the resolved token result is unwrapped through value.
   */
  override def resolveTokens(context: IContext, text: String): Object = Tokens.resolveTokens(cm, context.asInstanceOf[Context], text).value

  override def getMicroflowNames: java.util.Set[String] = cm.store.microflows.keySet.asJava

  /**
   * Microflows are checked first, so a name present both as a microflow and as a Java action gets
   * the microflow's parameter types. An unknown name yields a new empty mutable HashMap rather
   * than null.
   */
  override def getInputParameters(actionName: String): java.util.Map[String, IDataType] = {
    if (cm.store.microflows.contains(actionName)) {
      cm.microflowEngine.getMicroflowInputParameterTypes(actionName).asJava
    } else if (cm.store.javaActions.contains(actionName)) {
      getJavaActionInputParameters(actionName)
    } else {
      new java.util.HashMap[String, IDataType]()
    }
  }

  private def getJavaActionInputParameters(actionName: String): java.util.Map[String, IDataType] = {
    import com.dravivo.model.javaactions.{ModelJavaAction, ModelJavaActionParameter}

    // Only entries matching ModelJavaActionParameter are kept, and toMap keeps the last type when
    // two parameters share a name. A missing action gives an empty map.
    val parameters = retrieveModelJavaAction(actionName) map { action: ModelJavaAction =>
      action.actionParameters collect {
        case parameter: ModelJavaActionParameter => parameter.name -> createDataType(parameter.`type`)
      } toMap
    }

    parameters.getOrElse(Map.empty).asJava
  }

  /**
   * Java actions are looked up in projectStore.getComponentStore, not in cm.store, which
   * getInputParameters uses for its membership test.
   */
  def retrieveModelJavaAction(name: String): Option[com.dravivo.model.javaactions.ModelJavaAction] =
    cm.projectStore.getComponentStore.javaActions.get(name)

  override def getReturnType(actionName: String): IDataType = {
    if (cm.store.microflows.contains(actionName)) {
      cm.microflowEngine.getMicroflowReturnType(actionName)
    } else {
      // Any name that is not a microflow is tried as a Java action; if none is found, orNull
      // returns null instead of throwing.
      retrieveModelJavaAction(actionName) map (action => createDataType(action.returnType)) orNull
    }
  }

  override def microflowCall(name: String): InternalMicroflowCallBuilder = MicroflowCallBuilderImpl(this, cm.actionManager, cm.microflowEngine, cm.queueManager, name)

  override def userActionCall(name: String): InternalUserActionCallBuilder = UserActionCallBuilderImpl(this, cm.actionManager, cm.customActionFactory, cm.queueManager, name)

  override def execute[R](action: ICoreAction[R]): java.util.concurrent.Future[R] = {
    require(action != null, "Action should not be null")
    require(action.getContext != null, "Context should not be null")
    doExecuteAsync(action)
  }

  @throws[CoreException]
  override def executeAsync[R](context: IContext, microflowName: String, executeInTransaction: Boolean, params: java.util.Map[String, AnyRef]): java.util.concurrent.Future[R] = {
    // A null params map is treated as empty; otherwise DravivoValue.asScalaMap converts the Java
    // map.
    val parameters: Map[String, DravivoValue] = Option(params).fold(Map.empty[String, DravivoValue])(DravivoValue.asScalaMap)
    toJava(executeMicroflowAsync[R](context, microflowName, executeInTransaction, parameters))
  }

  override def executeSync[R](action: ICoreAction[R]): R = {
    require(action != null, "Action should not be null")
    require(action.getContext != null, "Context should not be null")
    // Passes withEvents as true and returns the action's result directly instead of a future.
    doExecuteSync(action, true)
  }

  override def executeVoid[R](action: ICoreAction[R]): Unit = {
    require(action != null, "Action should not be null")
    require(action.getContext != null, "Context should not be null")
    // The future is registered with actionManager.addFuture instead of being returned, so callers
    // cannot observe completion or failure from here.
    actionManager.addFuture(doExecuteAsync(action))
  }

  @throws[CoreException]
  def executeAsyncScala[R](action: ICoreAction[R]): Future[R] = {
    // Only exceptions thrown while submitting are wrapped in CoreException; a failure inside the
    // returned Future stays in that Future.
    try {
      actionManager.executeAsync(action, true)
    } catch {
      case e: Exception => throw new CoreException(e)
    }
  }

  def executeMicroflowAsync[R](context: IContext, microflowName: String, executeInTransaction: Boolean, params: Map[String, DravivoValue]): Future[R] = {
    require(microflowName != null, "Action should not be null")
    require(context != null, "Context should not be null")
    try {
      val action = this.cm.microflowEngine.createMicroflow(context, microflowName, executeInTransaction, params)
      // The cast to Future[R] is unchecked because of erasure, so a result of another type
      // surfaces only where the caller uses it.
      actionManager.executeAsync(action, true).asInstanceOf[Future[R]]
    } catch {
      case e: Exception => throw new CoreException(e)
    }
  }

  @throws[CoreException]
  override protected def executeAsyncVarargs[R](context: IContext, actionName: String, params: Array[AnyRef]): java.util.concurrent.Future[R] = {
    require(actionName != null, "Action should not be null")
    require(context != null, "Context should not be null")
    try {
      // The type argument R is erased, so the pattern only checks for UserAction. None or any
      // other action raises DravivoRuntimeException, which the catch below rewraps as
      // CoreException.
      actionFactory.createUserAction(context, actionName, params) match {
        case Some(action: UserAction[R]) => toJava(actionManager.executeAsync(action, true))
        case _ => throw new DravivoRuntimeException(s"Can not find user action with name '$actionName'")
      }
    } catch {
      case e: Exception => throw new CoreException(e)
    }
  }

  /**
   * The params varargs are forwarded unchanged with : _* so they reach executeSync as separate
   * arguments.
   */
  protected def doExecuteSync[R](action: ICoreAction[R], withEvents: Boolean, params: AnyRef*): R = this.actionManager.executeSync(action, withEvents, params: _*)

  protected def doExecuteAsync[R](action: ICoreAction[R], params: AnyRef*): java.util.concurrent.Future[R] = {
    // The flag is fixed at true, the same value the sync path passes as withEvents.
    toJava(actionManager.executeAsync(action, true, params: _*))
  }

  // the CompletionStage returned by asJava is a CompletableFuture, hence the cast
  private def toJava[A](future: Future[A]): java.util.concurrent.Future[A] =
    future.asJava.asInstanceOf[java.util.concurrent.Future[A]]
}
