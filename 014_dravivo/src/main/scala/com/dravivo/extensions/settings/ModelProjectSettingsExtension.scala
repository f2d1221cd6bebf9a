/*
 * Picks typed settings out of the settingsParts the implementer supplies, taking the first part of
 * each wanted class.
 */
package com.dravivo.extensions.settings

import com.dravivo.model.settings.{ModelLanguageSettings, ModelProjectSettingsPart, ModelRuntimeSettings}

/** The settings parts of the project settings by kind. */
trait ModelProjectSettingsExtension {
  def settingsParts: IndexedSeq[ModelProjectSettingsPart]

  /**
   * Throws NoSuchElementException when no part matches; if two parts match, the first one in the
   * sequence wins.
   */
  def languageSettings: ModelLanguageSettings = settingsParts.collectFirst { case s: ModelLanguageSettings => s }.get
  def modelSettings(): ModelRuntimeSettings = settingsParts.collectFirst { case s: ModelRuntimeSettings => s }.get
  def getModelSettings: ModelRuntimeSettings = modelSettings()
}
