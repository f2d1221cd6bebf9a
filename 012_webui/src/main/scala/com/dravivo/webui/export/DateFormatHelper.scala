/*
 * Maps each model date format onto the storage format of the same name; a value outside these four
 * cases throws a MatchError.
 */
package com.dravivo.webui.export

import com.dravivo.modelstorage.MxDateFormat
import com.dravivo.webui.model.forms.ModelDateFormat

object DateFormatHelper {
  def toMxDateFormat(format: ModelDateFormat): MxDateFormat = format match {
    case ModelDateFormat.DATE => MxDateFormat.DATE
    case ModelDateFormat.TIME => MxDateFormat.TIME
    case ModelDateFormat.DATETIME => MxDateFormat.DATETIME
    case ModelDateFormat.CUSTOM => MxDateFormat.CUSTOM
  }
}
