/*
 * Defines the context the runtime works with by extending IContext with setters for the current
 * identifier, the context objects and the runtime request and response, plus push and pop of core
 * actions. It also gives access to the request state, the runtime state and auto-commit
 * administration. Only importState has a body, and it hands its lists straight to the request
 * state.
 */
package com.dravivo.basis.action

import java.util

import com.dravivo.basis.state.{RequestState, RuntimeState}
import com.dravivo.basis.session.Session
import com.dravivo.basis.action.user.commithandling.AutoCommitAdministration
import com.dravivo.m2ee.api.{IMxRuntimeRequest, IMxRuntimeResponse}
import com.dravivo.systemwideinterfaces.core.{IContext, ICoreAction, IDravivoIdentifier, IDravivoObject}

trait Context extends IContext {

  def setCurrentIdentifier(currentIdentifier: IDravivoIdentifier): Unit

  def setContextObjects(contextObjects: util.List[IDravivoIdentifier]): Unit

  def pushOnStack(action: ICoreAction[_]): Unit

  def popFromStack(): Unit

  def internalState(): RequestState // TODO rename to requestState

  def runtimeState(): RuntimeState

  def autoCommitAdministration(): AutoCommitAdministration

  def createAsyncActionClone(): Context

  def importState(
      objects: List[IDravivoObject],
      commits: List[Long] = Nil,
      rollbacks: List[Long] = Nil,
      deletes: List[Long] = Nil,
      creates: List[Long] = Nil): Unit= {
    // Passing only objects leaves all four id lists as Nil, so the request state gets the objects
    // with no commit, rollback, delete or create ids.
    internalState().importState(objects, commits, rollbacks, deletes, creates)
  }

  //-----------------------------------------------------------------------------------------------------------
  // Overridden method from IContext. This is to make sure whereever we do context().getSession() we always get a Dravivo session

  override def getSession(): Session

  /**
   * Narrowing the return type to Context lets callers use the members above on a sudo clone
   * without a cast.
   */
  override def createSudoClone(): Context

  def setRuntimeRequest(request: IMxRuntimeRequest): Unit

  def setRuntimeResponse(response: IMxRuntimeResponse): Unit
}
