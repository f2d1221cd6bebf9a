/*
 * An object member holding a java.lang.Integer, adding no methods.
 */
package com.dravivo.core.objectmanagement.member

import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember

trait DravivoInteger extends IDravivoObjectMember[java.lang.Integer]
