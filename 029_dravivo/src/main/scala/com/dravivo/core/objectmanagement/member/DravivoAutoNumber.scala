/*
 * An object member whose value is a java.lang.Long; it adds no methods.
 */
package com.dravivo.core.objectmanagement.member

import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember

trait DravivoAutoNumber extends IDravivoObjectMember[java.lang.Long]
