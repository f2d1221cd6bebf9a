package com.dravivo.modules.microflowengine

import com.dravivo.basis.actionmanagement.IActionRegistry
import com.dravivo.basis.value.DravivoValue
import com.dravivo.modules.microflowengine.microflow.Microflow
import com.dravivo.modules.microflowengine.microflowstructure.{MicroflowStructure, MicroflowStructureFactory}
import com.dravivo.systemwideinterfaces.core.{IContext, IDataType}

/**
  * Represents the interface for microflow module
  *
  *
  */
trait MicroflowEngineModule {

  /**
    * Loads the microflow engine module
    *
    * @param actionRegistry the actionRegistry to use
    */
  def reload(actionRegistry: IActionRegistry)

  /**
    * Creates new microflow using a given context
    *
    * @param context              the context to use
    * @param microflowName        the microflow to create
    * @param executeInTransaction indicates whether microflow should be executed in transaction
    * @param params               microflow parameters
    * @return created microflow
    */
  def createMicroflow(
           context: IContext,
           microflowName: String,
           executeInTransaction: Boolean,
           params: Map[String, DravivoValue]): Microflow

  /**
    * Creates new microflow using a given context
    *
    * @param context              the context to use
    * @param microflowName        the microflow to create
    * @param executeInTransaction indicates whether microflow should be executed in transaction
    * @param params               microflow parameters
    * @return created microflow
    */
  def createMicroflow(
           context: IContext,
           microflowName: String,
           executeInTransaction: Boolean,
           params: Seq[DravivoValue]): Microflow

  /**
    * @param microflowName the microflow
    * @return map of microflow parameters, the key is parameter name and value is parameter data type
    */
  def getMicroflowInputParameterTypes(microflowName: String): Map[String, IDataType]

  /**
    * @param microflowName the microflow
    * @return the data type of return value
    */
  def getMicroflowReturnType(microflowName: String): IDataType

  /**
    * @param microflowName the name of the microflow structure
    * @return micro flow structure
    */
  def getMicroflowStructure(microflowName: String): MicroflowStructure

  /**
    * Add a new micro flow structure
    *
    * @param microflowName      the name of the microflow
    * @param microflowStructure the microflow structure to add
    */
  def putMicroflowStructure(microflowName: String, microflowStructure: MicroflowStructure)

  /**
    * @return factory which is used to create micro flow structures
    */
  def getMicroflowStructureFactory: MicroflowStructureFactory

}
