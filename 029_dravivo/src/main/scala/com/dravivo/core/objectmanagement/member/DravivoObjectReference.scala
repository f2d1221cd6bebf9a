/*
 * A member holding one IDravivoIdentifier, plus a referenceType string.
 */
package com.dravivo.core.objectmanagement.member

import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember

trait DravivoObjectReference extends IDravivoObjectMember[IDravivoIdentifier] { def referenceType: String }
