/*
 * Creates a new privileged system session for a component on each call.
 */
package com.dravivo.basis.session

import com.dravivo.basis.component.LocalComponent

object SessionFactory {
  def createSystemSession(component: LocalComponent): SystemSession = new SystemSession(component)
}
