/*
 * Chooses the language of a context. The session, its user and the user's language may each be
 * null, and any null falls back to the language whose code is the project settings' default
 * language code. It is an OSGi component that is given the Languages and ProjectModelStore
 * services and registers as UserManager.
 */
package com.dravivo.basis.systemmodule

import com.dravivo.basis.session.Languages
import com.dravivo.modelstorage.ProjectModelStore
import com.dravivo.systemwideinterfaces.core.{IContext, ILanguage}
import org.osgi.service.component.annotations.{Activate, Component, Reference}

/**
 * The language of a context: its user's language, else the project's default language.
 */
@Component(service = Array(classOf[UserManager]))
class UserManagerImpl @Activate() (@Reference languages: Languages, @Reference projectStore: ProjectModelStore) extends UserManager {

  override def getLanguage(context: IContext): ILanguage =
    Option(context.getSession).flatMap(session => Option(session.getUser(context))).flatMap(user => Option(user.getLanguage))
      .getOrElse(languages.getLanguage(projectStore.getProjectSettings().languageSettings.defaultLanguageCode))
}
