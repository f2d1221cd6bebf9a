/*
 * Builds runnable microflows from structures compiled out of the component's model store. reload
 * empties the shared name-to-structure map, fills it with one optimized structure per model
 * microflow, and registers an action for each. The createMicroflow overloads look a name up in
 * that map and build a MicroflowImpl through constructMicroflow. They then fill its scope either
 * by parameter name, with type checking, or from an unnamed sequence matched by type. Unknown
 * names are logged as errors and yield null, or an empty map for parameter types.
 */
package com.dravivo.modules.microflowengine.internal

import com.dravivo.basis.actionmanagement.IActionRegistry
import com.dravivo.basis.component.{InternalCore, LocalComponent}
import com.dravivo.basis.util.DataType
import com.dravivo.basis.value._
import com.dravivo.logging.ILogNode
import com.dravivo.modelstorage.ComponentModelStore
import com.dravivo.modules.microflowengine.MicroflowEngineModule
import com.dravivo.modules.microflowengine.actions.impl.{
  MicroflowActionBuilder,
  MicroflowActionRegistry
}
import com.dravivo.modules.microflowengine.microflow.impl.MicroflowImpl
import com.dravivo.modules.microflowengine.microflowstructure._
import com.dravivo.systemwideinterfaces.core.IDataType.DataTypeEnum
import com.dravivo.systemwideinterfaces.core.{
  IContext,
  IDataType,
  IDravivoObject
}

import scala.jdk.CollectionConverters._
import scala.collection.mutable

class MicroflowEngineModuleImpl(
    private[this] val component: LocalComponent,
    private[this] val registry: MicroflowActionRegistry)
    extends MicroflowEngineModule {

  val core: InternalCore = component.core
  val modelStore: ComponentModelStore = component.store
  val logger: ILogNode = core.getLogger("MicroflowEngine")

  val microflowActionBuilder: MicroflowActionBuilder =
    new MicroflowActionBuilder(this, component, registry)
  val microflowStructureFactory = new MicroflowStructureFactory(
    microflowActionBuilder)
  /**
   * Shared by every lookup below; reload clears and refills it, and putMicroflowStructure writes
   * into it directly, so entries added that way are lost on the next reload.
   */
  val microflowStructures =
    mutable.Map[String, MicroflowStructure]()

  override def reload(actionRegistry: IActionRegistry): Unit = {
    if (logger.isDebugEnabled)
      logger.debug("Initializing microflow structures")
    // Clearing first means a microflow removed from the model no longer resolves once reload has
    // run.
    microflowStructures.clear()

    for ((name, modelMicroflow) ← modelStore.microflows) {
      val microflowStructure =
        microflowStructureFactory.createMicroflowStructure(
          name,
          modelMicroflow.objectCollection)
      // A new optimizer is built per microflow, and the optimized structure, not the factory
      // output, is what gets stored and registered.
      val optimizedMicroflowStructure =
        new MicroflowStructureOptimizer(component)
          .optimizeStructure(microflowStructure)
      microflowStructures += name -> optimizedMicroflowStructure
    }

    // Each microflow is registered as an action that runs it in a transaction
    actionRegistry register microflowStructures.map {
      case (name, structure) ⇒
        // Each entry pairs the structure with a function that builds a fresh microflow by name
        // each time it is called.
        name -> (structure, (context: IContext,
                             params: Map[String, DravivoValue]) ⇒
          createMicroflow(context, name, executeInTransaction = true, params))
    }.toMap
    if (logger.isDebugEnabled)
      logger.debug("Microflow structures successfully initialized")
  }

  def createMicroflow(
      context: IContext,
      microflowName: String,
      executeInTransaction: Boolean,
      params: Map[String, DravivoValue]): MicroflowImpl = {
    def addParameters(microflow: MicroflowImpl): MicroflowImpl = {
      // This only runs after constructMicroflow found the name, so the map lookup cannot miss.
      // Parameters absent from params get DravivoValue.empty, and extra keys in params are ignored.
      microflowStructures(microflowName).inputParameters foreach { param ⇒
        val paramValue = params.getOrElse(param.name, DravivoValue.empty)
        val dataType = core.createDataType(param.dataType)

        // For enumeration types the incoming value is used as a key into the enumeration's values
        // and the result is rewrapped; every other type passes through unchanged.
        val parsedParamValue = dataType.getType match {
          case DataTypeEnum.Enumeration ⇒
            DravivoValue(
              dataType.getEnumeration.getEnumValues.get(paramValue.get))
          case _ ⇒ paramValue
        }

        // The check runs on the value as received, before enumeration parsing. On a mismatch the
        // message describes what arrived: the object's entity type, a fixed phrase for a non-empty
        // list, "null value" for the empty value, or else the runtime class of the wrapped value.
        if (!valueCanBeUsedAs(paramValue, dataType)) {
          val paramValueType = paramValue match {
            case ObjectValue(obj) ⇒ obj.getType
            case ListValue(l) if !l.isEmpty ⇒ "list with these kinds of objects"
            case RefSetValue(l) if !l.isEmpty ⇒ "list with these kinds of objects"
            case DravivoValue.empty ⇒ "null value"
            case _ ⇒ paramValue.get.getClass.toString
          }

          throw new IllegalArgumentException(
            s"The parameter '${param.name}' ($dataType) of microflow $microflowName does not expect a $paramValueType")
        }
        microflow.getScope.setVariable(param.name, parsedParamValue)
      }
      microflow
    }

    val microflow =
      constructMicroflow(context, microflowName, executeInTransaction)
    microflow
      .map(addParameters)
      .getOrElse(logErrorAndReturn(microflowName))
  }

  def createMicroflow(
      context: IContext,
      microflowName: String,
      executeInTransaction: Boolean,
      params: Seq[DravivoValue]): MicroflowImpl = {
    // Unnamed parameters are assigned to the input parameters whose type fits them
    def addParameters(microflow: MicroflowImpl): MicroflowImpl = {
      params.foreach(param ⇒ {
        param match {
          // A list goes to every list-typed parameter whose element check passes, not just the
          // first one.
          case list: ListValue ⇒
            setMicroflowVariableForList(
              microflow,
              microflowStructures(microflowName).inputParameters,
              list)

          case v ⇒
            // The entity name comes straight from an object, or from the object retrieved for an
            // identifier. If retrieval gives null, or the value is of another kind, the parameter
            // is silently skipped.
            val entityName: Option[String] = v match {
              case ObjectValue(obj) ⇒
                Some(obj.getType)
              case IdentifierValue(identifier) ⇒
                Option(core.retrieveId(context, identifier)).map(_.getType)
              case _ ⇒
                None
            }

            entityName.foreach(
              setMicroflowVariableForEntity(
                microflow,
                microflowStructures(microflowName).inputParameters,
                param,
                _))
        }

      })
      microflow
    }

    val microflow =
      constructMicroflow(context, microflowName, executeInTransaction)
    microflow
      .map(addParameters)
      .getOrElse(logErrorAndReturn(microflowName))
  }

  /**
   * Objects must target an object type whose meta object they subclass. List and reference-set
   * values fail against non-list types. Each element of a ListValue is checked against an object
   * type built from the list's object type. A RefSetValue against a list type, and every other
   * value, falls through to true.
   */
  private[microflowengine] def valueCanBeUsedAs(
      value: DravivoValue,
      dataType: IDataType): Boolean = value match {
    case ObjectValue(mxObject) ⇒
      dataType.isDravivoObject && mxObject.getMetaObject.isSubClassOf(
        core.getMetaObject(dataType.getObjectType))
    case _: ListValue if !dataType.isList ⇒ false
    case _: RefSetValue if !dataType.isList ⇒ false
    case ListValue(os) ⇒
      val dataTypeOfElement = DataType.forObject(dataType.getObjectType)
      os.asScala forall (o ⇒
        valueCanBeUsedAs(ObjectValue(o), dataTypeOfElement))
    case _ ⇒ true
  }

  private def setMicroflowVariableForList(
      microflow: MicroflowImpl,
      inputParameters: List[MicroflowStructureInputParameter],
      list: ListValue): Unit = {
    // Null elements never disqualify a list, because Option(null).forall gives true. So a list of
    // [null, x] fits any list parameter whose type check accepts x.
    inputParameters foreach (
        param ⇒ {
          val expectedDataType = core.createDataType(param.dataType)
          if (expectedDataType.isList) {
            def hasExpectedType(dravivoObject: IDravivoObject): Boolean =
              core.isSubClassOf(expectedDataType.getObjectType,
                                dravivoObject.getType)

            if (list.value.asScala.forall(o ⇒
                  Option(o).forall(hasExpectedType)))
              setMicroflowVariable(microflow, param.name, list)
          }
        })
  }

  private def setMicroflowVariableForEntity(
      microflow: MicroflowImpl,
      inputParameters: List[MicroflowStructureInputParameter],
      paramValue: DravivoValue,
      entityName: String): Unit = {
    // Every non-list parameter whose object type passes isSubClassOf with the entity name receives
    // the value. For example, with unnamed params [a, b], both of entity E, and two parameters
    // typed E, a fills both and b is ignored, because setMicroflowVariable keeps values that are
    // already set.
    inputParameters foreach (
        param ⇒ {
          val expectedDataType = core.createDataType(param.dataType)
          if (core.isSubClassOf(expectedDataType.getObjectType, entityName))
            if (!expectedDataType.isList)
              setMicroflowVariable(microflow, param.name, paramValue)
        })
  }

  // A variable that is already set keeps its value
  private def setMicroflowVariable(microflow: MicroflowImpl,
                                   name: String,
                                   value: DravivoValue): Unit = {
    if (microflow.getScope.getVariable(name).isEmpty)
      microflow.getScope.setVariable(name, value)
  }

  private def constructMicroflow(
      context: IContext,
      microflowName: String,
      executeInTransaction: java.lang.Boolean): Option[MicroflowImpl] = {
    // The concurrency flag, the when-locked action and the message key are copied from the
    // structure; the transaction flag comes from the caller.
    def newMicroflow(microflowStructure: MicroflowStructure): MicroflowImpl = {
      val microflow = new MicroflowImpl(
        component,
        context,
        microflowStructure,
        executeInTransaction,
        microflowStructure.isConcurrentExecutionAllowed)
      microflow setActionName microflowName
      microflow setWhenLockedActionName microflowStructure.whenLockedMicroflow
      microflow setI18NWhenLockedMessageKey microflowStructure.i18nWhenLockedMessageKey
      microflow
    }

    // An unknown name gives None here, which both createMicroflow overloads turn into a logged
    // error and a null result.
    microflowStructures.get(microflowName).map { microflowStructure ⇒
      newMicroflow(microflowStructure)
    }
  }

  def getMicroflowInputParameterTypes(
      microflowName: String): Map[String, IDataType] = {

    val microflowStructure = microflowStructures.get(microflowName)
    def collectTypes(structure: MicroflowStructure) =
      structure.inputParameters.map(param ⇒
        param.name → core.createDataType(param.dataType)).toMap
    val paramTypesByName = microflowStructure map collectTypes

    // Unlike the other lookups, an unknown name still logs the error but returns an empty map
    // instead of null.
    paramTypesByName getOrElse logErrorAndReturn(
      microflowName,
      Some(Map.empty[String, IDataType]))
  }

  /**
   * The Null lower bound lets orNull return null when no fallback is given; the error is logged
   * even when a fallback is supplied.
   */
  private def logErrorAndReturn[T >: Null](microflowName: String,
                                           value: Option[T] = None): T = {
    logger.error(s"Microflow '$microflowName' could not be found")
    value.orNull
  }

  def getMicroflowReturnType(microflowName: String): IDataType = {
    val microflowStructure = microflowStructures.get(microflowName)

    val returnType = microflowStructure.map(ms ⇒ {
      core.createDataType(ms.returnType)
    })

    // Returns null after logging if the name is unknown.
    returnType getOrElse logErrorAndReturn(microflowName)
  }

  def getMicroflowStructure(
      microflowName: String): MicroflowStructure = {
    // Returns null for an unknown name without logging, unlike the other lookups.
    microflowStructures.get(microflowName).orNull
  }

  def putMicroflowStructure(
      microflowName: String,
      microflowStructure: MicroflowStructure): Unit = {
    // Replaces any structure already stored under the name; nothing is registered as an action
    // here.
    microflowStructures.put(microflowName, microflowStructure)
  }

  def getMicroflowStructureFactory: MicroflowStructureFactory =
    microflowStructureFactory

}
