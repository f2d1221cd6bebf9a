package com.dravivo.basis.objectmanagement.member

import com.dravivo.basis.component.InternalCore
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier}

import scala.jdk.CollectionConverters._

class LegacyAccessibilityCheckerImpl(core: InternalCore) extends AccessibilityChecker {

  // Accessible only when every requested id can be retrieved in this context
  override def isAccessible(ids: Set[IDravivoIdentifier], assumeAccessForNonExistingObjects: Boolean)(implicit context: IContext) =
    // The Set keeps ids distinct, so sizes match only when each id yields one result; empty input
    // passes.
    core.retrieveIdList(context, ids.toList.asJava).size == ids.size
}
