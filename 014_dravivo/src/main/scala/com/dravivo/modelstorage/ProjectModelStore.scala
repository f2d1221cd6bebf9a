/*
 * Read-only view over one loaded project. It exposes the project's settings, security, languages,
 * user roles, system text keys and component store, and resolves date format patterns per
 * language.
 */
package com.dravivo.modelstorage

import com.dravivo.model.projects.ModelProject
import com.dravivo.model.security.{ModelProjectSecurity, ModelUserRole}
import com.dravivo.model.settings.{ModelLanguage, ModelProjectSettings}

import java.util

import scala.jdk.CollectionConverters._

trait ProjectModelStore {
  def getCustomDateFormatPattern(languageCode: String,
                                 format: MxDateFormat,
                                 customPattern: String): String

  def userRoles: Map[String, ModelUserRole]
  /**
   * Java-facing form of userRoles, converted with asJava so Java callers get a util.Map view of
   * the same Scala map.
   */
  def getUserRoles: util.Map[String, ModelUserRole] = userRoles.asJava
  def getProject(): ModelProject
  def getProjectSettings(): ModelProjectSettings
  def getSecurity(): ModelProjectSecurity
  def getLanguages: util.Map[String, ModelLanguage]
  def defaultLanguage: String

  def getComponentStore(): ComponentModelStore

  def getSystemTextKeyMapping: util.Map[String, String]
}
