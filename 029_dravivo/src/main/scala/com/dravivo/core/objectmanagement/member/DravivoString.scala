/*
 * An object member holding a String, adding no methods.
 */
package com.dravivo.core.objectmanagement.member

import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember

trait DravivoString extends IDravivoObjectMember[String]
