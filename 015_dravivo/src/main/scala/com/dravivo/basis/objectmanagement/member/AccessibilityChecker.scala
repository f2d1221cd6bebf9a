package com.dravivo.basis.objectmanagement.member

import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier}

/**
 * The answer covers the whole set: a single ID that fails the check makes the result false for
 * every ID in it.
 */
trait AccessibilityChecker {
  /**
    * Verifies whether a set of IDs refers to a set of objects that are accessible for the current role. A set of IDs is
    * also considered accessible if one or more IDs refer to non existing objects and assumeAccessForNonExistingObjects
    * is set.
    * This method is functional, but has side-effects: access via non simple access rules will cause
    * the objects to be retrieved from the database and thus cause them to be cached in the context as side-effect.
    * @param ids the set of IDs to check
    * @param assumeAccessForNonExistingObjects whether IDs of objects that don't exist are considered accessible
    * @param context the context for which to verify access
    * @return whether access to the objects involved is allowed or not
    */
  def isAccessible(ids: Set[IDravivoIdentifier],
                   assumeAccessForNonExistingObjects: Boolean)
                  (implicit context: IContext): Boolean
}
