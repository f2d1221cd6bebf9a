/*
 * Wraps a language object, reading its code and right-to-left flag once, eagerly, at construction.
 */
package com.dravivo.basis.session

import com.dravivo.basis.component.LocalComponent
import com.dravivo.systemwideinterfaces.core.{ILanguage, IDravivoObject}

class Language(component: LocalComponent, override val getDravivoObject: IDravivoObject) extends ILanguage {
  override val getCode: String = getDravivoObject.getValue[String](component.createSystemContext(), "Code")

  /**
   * Depends on getCode, so it must stay declared after it.
   */
  override val isRightToLeft: Boolean =
    component.projectStore.getLanguages.get(getCode).isRightToLeft
}
