/*
 * An object member with a java.lang.Boolean value and no further methods.
 */
package com.dravivo.core.objectmanagement.member

import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember

trait DravivoBoolean extends IDravivoObjectMember[java.lang.Boolean]
