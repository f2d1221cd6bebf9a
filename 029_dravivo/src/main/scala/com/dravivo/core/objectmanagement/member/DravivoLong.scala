/*
 * An object member holding a java.lang.Long, adding no methods.
 */
package com.dravivo.core.objectmanagement.member

import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember

trait DravivoLong extends IDravivoObjectMember[java.lang.Long]
