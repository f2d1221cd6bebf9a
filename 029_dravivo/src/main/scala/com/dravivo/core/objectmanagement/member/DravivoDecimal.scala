/*
 * An object member holding a java.math.BigDecimal, adding no methods.
 */
package com.dravivo.core.objectmanagement.member

import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember

trait DravivoDecimal extends IDravivoObjectMember[java.math.BigDecimal]
