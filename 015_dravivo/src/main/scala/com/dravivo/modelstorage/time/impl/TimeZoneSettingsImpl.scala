/*
 * Supplies the model's default time zone object by looking up the project settings' time zone code
 * once and caching the result in this component instance.
 */
package com.dravivo.modelstorage.time.impl

import com.dravivo.core.internal.ICore
import com.dravivo.modelstorage.ProjectModelStore
import com.dravivo.modelstorage.time.TimeZoneSettings
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import com.dravivo.util.timezone.TimeZoneUtil
import javax.annotation.Nullable
import org.osgi.service.component.annotations.{Activate, Component, Reference}

@Component(
  service = Array(classOf[TimeZoneSettings])
)
class TimeZoneSettingsImpl @Activate()(@Reference projectModelStore: ProjectModelStore) extends TimeZoneSettings {

  /**
   * Stays null until a lookup finds an object, so a code with no match is looked up again on every
   * call.
   */
  @Nullable
  private[this] var defaultTimeZoneObject: IDravivoObject = _

  @Nullable
  override def getDefaultTimeZoneObject(context: IContext, core: ICore): IDravivoObject = {
    getTimeZoneObjectOrComputeIfAbsent(context, core)
  }

  override def findDefaultTimeZoneObject(context: IContext, core: ICore): Option[IDravivoObject] = {
    Option(getDefaultTimeZoneObject(context, core))
  }

  @Nullable
  private def getTimeZoneObjectOrComputeIfAbsent(context: IContext, core: ICore): IDravivoObject = this.synchronized {
    if (defaultTimeZoneObject == null) {
      val modelDefaultTimeZoneCode: String = projectModelStore.getProjectSettings.modelSettings.defaultTimeZoneCode
      defaultTimeZoneObject = TimeZoneUtil.findTimeZoneObject(context, core, modelDefaultTimeZoneCode).orNull
    }

    defaultTimeZoneObject
  }
}
