package com.dravivo.modules.microflowengine.actions.impl

import org.osgi.service.component.annotations.Component

import com.dravivo.microflows.{MicroflowAction, MicroflowActionFactory}
import com.dravivo.model.microflows._
import org.osgi.service.component.annotations.Reference
import org.osgi.service.component.annotations.ReferenceCardinality

/**
 * Registry for microflow actions.
 *
 *
 */
@Component(
  service = Array(classOf[MicroflowActionRegistry])
)
class MicroflowActionRegistry {

  private var map: Map[Class[_ <: ModelMicroflowAction], ModelMicroflowAction => MicroflowAction] = Map()

  @Reference(
    cardinality = ReferenceCardinality.MULTIPLE
  )
  /**
   * OSGi calls this once for each MicroflowActionFactory service, because the cardinality is
   * MULTIPLE.
   */
  def addMicroflowActionFactory(factory: MicroflowActionFactory): Unit = {
    registerMicroflowActionFactory(factory)
  }

  /**
   * Registers all microflow actions in the specified factory.
   *
   * @param factory
   *          A microflow action factory.
   */
  def registerMicroflowActionFactory(factory: MicroflowActionFactory): Unit = {
    factory.supported foreach { clazz =>
      { registerMicroflowActionClass(clazz, modelAction => factory.create(modelAction)) }
    }
  }

  /**
   * Registers a microflow action.
   *
   * @param clazz
   *          A microflow action class.
   * @param factory
   *          A factory used to create the microflow action defined by the specified class.
   */
  private def registerMicroflowActionClass(clazz: Class[_ <: ModelMicroflowAction], factory: ModelMicroflowAction => MicroflowAction): Unit = {
    require(clazz != null, "clazz should not be null.")
    // A class can be registered only once. A second factory supporting the same class makes
    // require throw IllegalArgumentException.
    require(!map.contains(clazz), "MicroflowActionRegistry already contains a class '%s'.".format(clazz.getName))

    map += ((clazz, factory))
  }

  /**
   * Create a new instance of the specified microflow action class. The instance is initialized with the action
   * configuration found in the specified model action activity.
   *
   * @param modelActionActivity
   *          A model microflow action activity.
   * @return A new initialized microflow action instance.
   */
  def createMicroflowAction(modelActionActivity: ModelActionActivity): MicroflowAction = {
    val action = modelActionActivity.action
    // An anonymous subclass of a model action is looked up by its direct superclass, because
    // lookups use the exact class. Only one level is unwrapped.
    val actionClass = if (action.getClass.isAnonymousClass) action.getClass.getSuperclass.asInstanceOf[Class[_ <: ModelMicroflowAction]] else action.getClass

    // An action whose class was never registered fails here with IllegalArgumentException.
    require(map.contains(actionClass), s"MicroflowActionRegistry does not contain class '${actionClass.getName}'.")

    val factory = map(actionClass)
    val microflowAction = factory(action)
    // Error handling and caption come from the model, after the factory has built the action.
    microflowAction.initialize(action.errorHandlingType, modelActionActivity.caption)
    microflowAction
  }

}
