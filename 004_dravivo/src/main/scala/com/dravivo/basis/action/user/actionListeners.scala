/*
 * These listeners decide, through check, whether a user action of their class concerns them.
 * Listeners bound to an entity call component.core.isSubClassOf with their own entity name first
 * and the action's second. The commit variant matches when any of the commit's entity names passes
 * that test. The user-level listeners accept every non-null action of their type. The
 * data-validation listener accepts every action.
 */
package com.dravivo.basis.action.user

import com.dravivo.basis.component.LocalComponent
import com.dravivo.systemwideinterfaces.core.UserActionListener

class CreateActionListener(component: LocalComponent, val entityName: String)
  extends UserActionListener[CreateAction](classOf[CreateAction]) {
  // A null name is rejected when the listener is built, not on the first check.
  require(entityName != null, "Entity name should not be null")

  override def check(action: CreateAction): Boolean = {
    // A null action throws IllegalArgumentException through require instead of returning false.
    require(action != null, "Action should not be null")
    component.core.isSubClassOf(entityName, action.entityName)
  }
}

class EventCommitListener(component: LocalComponent, val entityName: String)
  extends UserActionListener[CommitAction](classOf[CommitAction]) {
  require(entityName != null, "Entity name should not be null")

  override def check(action: CommitAction): Boolean = {
    require(action != null, "Action should not be null")
    // A commit with an empty entityNames list never matches.
    action.entityNames.exists(component.core.isSubClassOf(entityName, _))
  }
}

/**
 * Accepts every commit action; only a null action fails, through require.
 */
class UserCommitListener
  extends UserActionListener[CommitAction](classOf[CommitAction]) {

  override def check(action: CommitAction): Boolean = {
    require(action != null, "Action should not be null")
    true
  }
}

class UserCreateListener
  extends UserActionListener[CreateAction](classOf[CreateAction]) {

  override def check(action: CreateAction): Boolean = {
    require(action != null, "Action should not be null")
    true
  }
}

class UserChangeListener
  extends UserActionListener[ChangeAction](classOf[ChangeAction]) {

  override def check(action: ChangeAction): Boolean = {
    require(action != null, "Action should not be null")
    true
  }
}

class UserDeleteListener
  extends UserActionListener[DeleteAction](classOf[DeleteAction]) {

  override def check(action: DeleteAction): Boolean = {
    require(action != null, "Action should not be null")
    true
  }
}

class DataValidationCommitListener
  extends UserActionListener[CommitAction](classOf[CommitAction]) {

  override def check(action: CommitAction): Boolean = {
    // Unlike the other listeners, this one has no null check, so even a null action returns true.
    true
  }
}

class DeleteActionListener(component: LocalComponent, val entityName: String)
  extends UserActionListener[DeleteAction](classOf[DeleteAction]) {
  require(entityName != null, "Entity name should not be null")

  override def check(action: DeleteAction): Boolean = {
    require(action != null, "Action should not be null")
    component.core.isSubClassOf(entityName, action.entityName)
  }
}

class RollbackActionListener(component: LocalComponent, val entityName: String)
  extends UserActionListener[RollbackAction](classOf[RollbackAction]) {
  require(entityName != null, "Entity name should not be null")

  /**
   * Uses the same test as the create and delete listeners, applied to the rollback's entity name.
   */
  override def check(action: RollbackAction): Boolean = {
    require(action != null, "Action should not be null")
    component.core.isSubClassOf(entityName, action.entityName)
  }
}
