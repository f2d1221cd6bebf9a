package com.dravivo.basis.connectionbus.modelsynchronization

import com.dravivo.basis.connectionbus.modelsynchronization.DatabaseSynchronizationInformation.Reason

trait DatabaseSynchronizationInformation {
  def shouldCreateDatabase: Boolean
  def databaseName: Option[String]
  def ddlCommands: Seq[SQLCommand]
  def addDDLCommand(commands: SQLCommand): Unit
  def clearDDLCommands(): Unit
  def deparameterizedQueries: Seq[String]
  def reason: Reason
}

object DatabaseSynchronizationInformation {

  /**
    * Reason for synchronizing the database. The reason can be one of the predefined values. Realize that when another
    * reason then the predefined ones is important, a different value should be used.
    */
  case class Reason private[DatabaseSynchronizationInformation] (value: Int)
  /**
   * The codes are not consecutive, since 2 and 4 are unused. The private constructor means new
   * reasons can only be defined in this object.
   */
  val NoReason                         = Reason(0)
  val DomainModelUpdate                = Reason(1)
  val MigrationUpdate                  = Reason(3)
  val DatabaseCopy                     = Reason(5)
  val DatabaseStructureCopyFromSource  = Reason(6)

}
