package com.dravivo.webui

import java.math.RoundingMode

import com.dravivo.basis.action.Context

object WebUIUtil {
  /** The project's decimal rounding mode, from the model settings of the context's component. */
  def getRoundingMode(context: Context): RoundingMode =
    context.getSession.getComponent.projectStore.getProjectSettings.modelSettings().decimalRoundingMode()
}
