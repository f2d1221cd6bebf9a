/*
 * Statement text plus its parameters, execution type and whether it is optional.
 */
package com.dravivo.basis.connectionbus.modelsynchronization

trait SQLCommand {
  def getValue: String
  def getParameters: Iterable[Any]
  def executionType: ExecutionType
  def isOptional: Boolean
}
