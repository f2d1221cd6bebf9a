/*
 * Keeps a registry of Java user actions and microflows and builds runnable UserAction instances
 * from them on request. Class-based actions get a reflective instantiator that picks a public
 * constructor matching the call arguments and inserts the IContext where the constructor asks for
 * one. Function-based actions are wrapped in an anonymous UserAction. Microflows are installed as
 * one whole map and only read afterwards, for parameter lists and for instantiation.
 */
package com.dravivo.basis.actionmanagement

import java.util.Locale

import com.dravivo.basis.actionmanagement.ActionRegistry.{DoubleClass, FloatClass, IntClass, JDoubleClass, JFloatClass, JIntClass, UserActionInstantiator}
import com.dravivo.basis.conf.MxRuntimeConfiguration
import com.dravivo.basis.objectmanagement.SchemeFactory
import com.dravivo.basis.util.DataType
import com.dravivo.basis.value.DravivoValue
import com.dravivo.core.CoreRuntimeException
import com.dravivo.core.actionmanagement.IActionRegistrator
import com.dravivo.core.actionmanagement.internal.ActionHandler
import com.dravivo.logging.{ILogManager, ILogNode}
import com.dravivo.modules.microflowengine.microflowstructure.MicroflowStructure
import com.dravivo.systemwideinterfaces.core.{IContext, IDataType, UserAction}
import org.json.JSONObject
import com.dravivo.basis.actionmanagement.IActionRegistry.MicroflowInstantiator
import org.apache.commons.lang3.ClassUtils
import org.osgi.service.component.annotations.{Activate, Component, Reference}

import scala.collection.immutable.ListMap

@Component(
  service = Array(classOf[IActionRegistrator], classOf[IActionRegistry])
)
class ActionRegistry @Activate() (
    @Reference logManager: ILogManager,
    @Reference schemeFactory: SchemeFactory,
    @Reference configuration: MxRuntimeConfiguration
) extends IActionRegistry with IActionRegistrator {

  /**
   * Keys are normalized names lowercased with Locale.ENGLISH, so registering a second action under
   * an equal name replaces the first.
   */
  private val userActions = collection.mutable.Map.empty[String, UserActionInstantiator]
  private val logger: ILogNode = logManager.getLogNode("Core")

  /**
   * Replaced as a whole by register(microflows) and looked up by exact, case-sensitive name.
   */
  private var microflows: Map[String, (MicroflowStructure, MicroflowInstantiator)] = Map.empty

  /**
   * A null argument fits only a non-primitive type, a Long fits int or Integer, and a BigDecimal
   * fits float, double or their boxes. Anything else goes to ClassUtils.isAssignable with
   * autoboxing enabled, so an Integer argument fits an int parameter.
   */
  private def typesMatch(argTypes: Array[Class[_]], parameters: Array[AnyRef]): Boolean =
    argTypes.length == parameters.length && argTypes
      .lazyZip(parameters)
      .forall {
        case (c, null)                                                     => !c.isPrimitive
        case (IntClass | JIntClass, _: java.lang.Long)                     => true
        case (FloatClass | JFloatClass, _: java.math.BigDecimal)           => true
        case (DoubleClass | JDoubleClass, _: java.math.BigDecimal)         => true
        case (paramType, param: AnyRef)                                    => ClassUtils.isAssignable(param.getClass, paramType, true)
      }

  /**
   * Constructors are tried in getConstructors order, and the first one accepted wins. One is
   * accepted if it takes the arguments as given, or after its IContext parameters are ignored. For
   * example, a constructor (IContext, Long) called with [5L] fails the first test on length (2 vs
   * 1) but passes the second, and gets [context, 5L].
   */
  private[actionmanagement] def instantiatorFor(userActionClass: Class[_ <: UserAction[_]]) : UserActionInstantiator =
    (context: IContext, params: Array[AnyRef]) => {
      val contextClass = classOf[IContext]
      val constructors = userActionClass.getConstructors
      val (constructor, parametersWithContext) = constructors
        .collectFirst {
          case co if typesMatch(co.getParameterTypes, params) =>
            (co, params)
          case co if typesMatch(co.getParameterTypes.filterNot(cParam => cParam == contextClass), params) =>
            val parameterIterator = params.iterator
            (co, co.getParameterTypes.map(cParam => if (cParam == contextClass) context else parameterIterator.next))
        }
        .getOrElse {
          // Runtime argument classes are logged, with "null" for null entries, before the
          // exception is thrown.
          logger.debug(s"Couldn't find suitable constructor for action class '${userActionClass.getSimpleName}'. " +
            s"Parameters are '${params.map(Option(_).fold("null")(_.getClass.toString)).mkString(", ")}'.")
          throw new CoreRuntimeException(
            s"No suitable constructors found for action class '${userActionClass.getSimpleName}'."
          )
        }
      // Conversions mirror the widened cases accepted by typesMatch, so newInstance receives the
      // declared types. A Long 7 becomes Integer 7 by intValue narrowing, and a BigDecimal 1.5
      // becomes Float 1.5f.
      try {
        // Convert numeric parameters to the constructor's parameter types
        val adaptedParams = constructor.getParameterTypes
          .zip(parametersWithContext)
          .map {
            case (IntClass | JIntClass, param: java.lang.Long) =>
              Integer.valueOf(param.intValue())
            case (FloatClass | JFloatClass, param: java.math.BigDecimal) =>
              java.lang.Float.valueOf(param.floatValue())
            case (DoubleClass | JDoubleClass, param: java.math.BigDecimal) =>
              java.lang.Double.valueOf(param.doubleValue())
            case (_, param) => param
          }
        constructor.newInstance(adaptedParams: _*).asInstanceOf[UserAction[AnyRef]]
      } catch {
        // Any reflective failure, including an exception thrown inside the constructor, is
        // rethrown wrapped with the action's simple name.
        case e : Exception => throw new CoreRuntimeException(s"An error occurred while instantiating action " +
          s"'${userActionClass.getSimpleName}'", e);
      }
    }

  /**
   * The function runs only when executeAction is called, not when the action is created. It
   * receives the action's own context and the captured parameters.
   */
  private def lambdaUserActionFor(userAction: (IContext, Array[AnyRef]) => Any): UserActionInstantiator =
    (ctx: IContext, params: Array[AnyRef]) =>
      new UserAction[AnyRef](ctx) {
        override def executeAction(): AnyRef =
          userAction(getContext, params) match {
            case result: AnyRef => result
            case null           => null
          }
      }

  /**
   * The fully qualified class name is normalized in register before being used as the key.
   */
  override def registerUserAction(userActionClass: Class[_ <: UserAction[_ <: AnyRef]]): Unit =
    register(userActionClass.getName, instantiatorFor(userActionClass))

  override def registerUserAction(actionName: String, userAction: (IContext, Array[AnyRef]) => Any): Unit =
    register(actionName, lambdaUserActionFor(userAction))

  override def createUserAction(
      context: IContext,
      actionName: String,
      params: Array[AnyRef]
  ): Option[UserAction[AnyRef]] = {
    // The lookup key is only lowercased, while the meta info records the name exactly as the
    // caller passed it.
    userActions.get(actionName.toLowerCase(Locale.ENGLISH)).map { instantiator =>
      val userAction = instantiator(context, params)
      userAction.setMetaInfo(
        new JSONObject().put("type", "JavaAction").put("name", actionName)
      )
      userAction
    }
  }

  override def bundleComponentLoaded(): Unit = {}

  private def register(
      actionName: String,
      userActionInitiator: UserActionInstantiator
  ): Unit = {
    // Names go through ActionHandler.convertToActionName first, then are lowercased.
    val name = ActionHandler.convertToActionName(actionName).toLowerCase(Locale.ENGLISH)
    userActions += (name -> userActionInitiator)
    logger.debug(s"Registered action '$name'")
  }

  override def register(microflows: Map[String, (MicroflowStructure, MicroflowInstantiator)]): Unit = {
    this.microflows = microflows
  }

  /**
   * An unknown microflow yields an empty ListMap. Otherwise, input parameters keep their declared
   * order, and enumeration types are resolved through schemeFactory.
   */
  override def microflowParameters(actionName: String): ListMap[String, IDataType] =
    microflows.get(actionName).map { case (structure, _) => structure }.toSeq
      .flatMap(microflowStructure =>
        microflowStructure.inputParameters.map(parameter =>
          parameter.name -> DataType(parameter.dataType, schemeFactory.getEnumeration(_))))
      .to(ListMap)

  override def createMicroflowAction(
      context: IContext,
      microflowName: String,
      params: Map[String, DravivoValue]
  ): Option[UserAction[AnyRef]] = {
    // Returns None for an unregistered name, without calling any instantiator.
    for ((_, microflowInstantiator) <- microflows.get(microflowName))
      yield microflowInstantiator(context, params)
  }

}

object ActionRegistry {
  private type UserActionInstantiator = (IContext, Array[AnyRef]) => UserAction[AnyRef]
  /**
   * Primitive and boxed classes are both kept so the patterns above match either declared form.
   */
  private val DoubleClass = classOf[scala.Double]
  private val JDoubleClass = classOf[java.lang.Double].asInstanceOf[Class[Double]]
  private val FloatClass = classOf[scala.Float]
  private val JFloatClass = classOf[java.lang.Float].asInstanceOf[Class[Float]]
  private val IntClass = classOf[scala.Int]
  private val JIntClass = classOf[java.lang.Integer]
}
