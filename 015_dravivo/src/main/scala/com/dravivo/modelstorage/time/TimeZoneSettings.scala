package com.dravivo.modelstorage.time

import com.dravivo.core.internal.ICore
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import javax.annotation.Nullable

trait TimeZoneSettings {
  /**
    * Get the default time zone as set in the model.
    */
  @Nullable
  def getDefaultTimeZoneObject(context: IContext, core: ICore): IDravivoObject

  /**
   * Option form of getDefaultTimeZoneObject: None wherever that method would return null.
   */
  def findDefaultTimeZoneObject(context: IContext, core: ICore): Option[IDravivoObject]
}
