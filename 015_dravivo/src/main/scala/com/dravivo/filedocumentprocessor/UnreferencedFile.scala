package com.dravivo.filedocumentprocessor

import java.util.UUID

import scala.util.Try

import com.dravivo.basis.conf.PerformDeleteFromStorage
import com.dravivo.core.internal.ICore
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import com.dravivo.util.ContextUtil.RichContext

object UnreferencedFile {

  /**
   * The name is the value stored in the State attribute.
   */
  sealed abstract class State(val name: String) {
    override def toString: String = name
  }

  object State {

    case object New extends State("New")

    case object Obsolete extends State("Obsolete")

    case object Deleted extends State("Deleted")
  }

  /**
   * New files are recorded only when temporary files are deleted; Obsolete and Deleted files only
   * when all files are deleted.
   */
  private def unreferencedFileRequired(state: State, performDeleteFromStorage: PerformDeleteFromStorage): Boolean = {
    state match {
      case State.New if performDeleteFromStorage.deleteTemporaryFiles => true
      case State.Obsolete | State.Deleted if performDeleteFromStorage.deleteAllFiles => true
      case _ => false
    }
  }

  /** Creates an `UnreferencedFile` based on the file key and state specified.
    * The unreferenced file is only created if required based on the storage configuration in `PerformDeleteFromStorage`.
    *
    * @param fileKey            The file key.
    * @param state              The state of the file.
    * @param xasInstanceId      The XAS instance, stored in `System.UnreferencedFile_XASInstance`; set for files in the state "New".
    * @param transactionId      The transaction id; set for files in the state "New".
    * @param separateTransaction Indicates if the unreferenced file should be created in a separate transaction.
    */
  case class Builder(
    fileKey: String,
    state: Option[State] = None,
    xasInstanceId: Option[IDravivoIdentifier] = None,
    transactionId: Option[UUID] = None,
    separateTransaction: Boolean = false) {

    /** Returns a new builder that creates the unreferenced file in a separate transaction. */
    def inSeparateTransaction: Builder = copy(separateTransaction = true)

    /** Returns a new builder with the state set to "New". */
    def withStateNew(xasInstanceId: IDravivoIdentifier, transactionId: UUID): Builder =
      copy(
        state = Some(State.New),
        xasInstanceId = Some(xasInstanceId),
        transactionId = Some(transactionId)
      )

    /** Returns a new builder with the state set to "Deleted". */
    def withStateDeleted: Builder =
      // Only the state changes here, so an instance and transaction id set earlier by withStateNew
      // are kept and written too.
      copy(state = Some(State.Deleted))

    /** Returns a new builder with the state set to "Obsolete". */
    def withStateObsolete: Builder =
      copy(state = Some(State.Obsolete))

    /** Builds an `UnreferencedFile` using the current state of this builder, if required. If an `UnreferencedFile` is not required due to the storage configuration, then `None` is returned.
      * @param core Dravivo core.
      * @param performDeleteFromStorage The storage configuration.
      * @param contextFactory A `IContext` factory; a call-by-name `IContext` instantiation.
      */
    def build(
      core: ICore,
      performDeleteFromStorage: PerformDeleteFromStorage,
      contextFactory: => IContext): Option[IDravivoObject] =
      // The state is checked before the configuration, so a builder with no state throws
      // IllegalStateException here even when no file would be created.
      Option.when(unreferencedFileRequired(getState, performDeleteFromStorage)) {
        if (separateTransaction) {
          // The factory is evaluated once, so the transaction and the created object share one
          // context. Passing the factory itself would build a second context outside the
          // transaction.
          val context = contextFactory
          context.withTransaction(Try(createUnreferencedFile(core, context))).get // the Try is unwrapped after `withTransaction` returns
        } else {
          createUnreferencedFile(core, contextFactory)
        }
      }

    /* Returns state of the builder (if it is defined), or else throws an exception. */
    private def getState: State = state.getOrElse(throw new IllegalStateException("state not specified"))

    /* Returns a new `UnreferencedFile` with the builder properties. */
    private def createUnreferencedFile(core: ICore, contextFactory: => IContext): IDravivoObject = {
      // The by-name factory is bound once so that every setValue and the commit use the same
      // context, not a fresh one per reference.
      val context = contextFactory
      val unreferencedFile = core.instantiate(context, "System.UnreferencedFile")
      unreferencedFile.setValue(context, "FileKey", fileKey)
      unreferencedFile.setValue(context, "State", getState.name)
      xasInstanceId.foreach(xasInstanceId => unreferencedFile.setValue(context, "System.UnreferencedFile_XASInstance", xasInstanceId))
      transactionId.map(_.toString).foreach(transactionId => unreferencedFile.setValue(context, "TransactionId", transactionId))
      core.commit(context, unreferencedFile)
    }
  }
}
