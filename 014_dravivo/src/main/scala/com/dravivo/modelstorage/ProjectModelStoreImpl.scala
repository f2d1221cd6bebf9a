/*
 * Holds project-level model data taken from one ModelProject and answers ProjectModelStore queries
 * from fields that init fills in. init must run before any getter, because until then every field
 * except the component delegate is null. Languages are indexed by code, and system texts are
 * mapped from key to text id, each into a fresh HashMap. The component store is a delegate created
 * at construction, so a reference handed out early follows whatever ComponentModelStoreImpl init
 * later builds from the project.
 */
package com.dravivo.modelstorage

import java.util

import com.dravivo.model.constants.ModelConstant
import com.dravivo.model.domainmodels.{ModelAssociation, ModelEntity, ModelEventHandler}
import com.dravivo.model.enumerations.ModelEnumeration
import com.dravivo.model.images.ModelImage
import com.dravivo.model.javaactions.ModelJavaAction
import com.dravivo.model.microflows.ModelServerSideMicroflow
import com.dravivo.model.projects.{ModelModule, ModelProject}
import com.dravivo.model.queues.ModelQueue
import com.dravivo.model.regularexpressions.ModelRegularExpression
import com.dravivo.model.scheduledevents.ModelScheduledEvent
import com.dravivo.model.security.{ModelProjectSecurity, ModelUserRole}
import com.dravivo.model.settings.{ModelLanguage, ModelProjectSettings}
import com.dravivo.model.texts.{ModelSystemText, ModelSystemTextCollection}
import org.osgi.service.component.annotations.Component

@Component
class ProjectModelStoreImpl extends ProjectModelStore {
  private var project: ModelProject = _
  private var projectSettings: ModelProjectSettings = _
  private var projectSecurity: ModelProjectSecurity = _
  private var systemTextKeyMapping: util.Map[String, String] = _
  private var languages: util.Map[String, ModelLanguage] = _
  private var _userRoles: Map[String, ModelUserRole] = _
  /**
   * Created once and never replaced; init only changes what the delegate forwards to.
   */
  private val componentStore: ProjectModelStoreImpl.ComponentModelStoreDelegate = new ProjectModelStoreImpl.ComponentModelStoreDelegate

  /**
   * Settings and security must be read first, because languages and user roles are derived from
   * them. Calling init again assigns new language and system-text maps instead of clearing the old
   * ones, so maps returned earlier keep the old contents.
   */
  def init(modelProject: ModelProject): Unit = {
    this.project = modelProject
    this.projectSettings = project.document[ModelProjectSettings]
    this.projectSecurity = project.document[ModelProjectSecurity]
    this.componentStore.init(ComponentModelStoreImpl.apply(project))
    this.languages = new util.HashMap[String, ModelLanguage]
    // Keyed by language code. If two languages share a code, the later one in the settings list
    // wins, because put overwrites.
    this.projectSettings.languageSettings.languages.foreach((language: ModelLanguage) => this.languages.put(language.code, language))
    this._userRoles = projectSecurity.userRolesByName
    this.systemTextKeyMapping = new util.HashMap[String, String]
    this.project.document[ModelSystemTextCollection].systemTexts.foreach { systemText: ModelSystemText =>
      // Stores each system text key against its text's id rendered with String.valueOf. For a
      // duplicate key, the last text in the collection wins.
      this.systemTextKeyMapping.put(systemText.key, String.valueOf(systemText.text.id))
    }
  }

  /**
   * DATE, DATETIME and TIME return the language's own pattern and ignore customPattern; only
   * CUSTOM returns customPattern unchanged. For example, a language code with TIME yields that
   * language's customTimeFormat.
   */
  override def getCustomDateFormatPattern(languageCode: String, format: MxDateFormat, customPattern: String): String = {
    // An unknown language code gives null here. That throws a NullPointerException for the three
    // language-based formats, but not for CUSTOM.
    val language: ModelLanguage = this.languages.get(languageCode)
    format match {
      case MxDateFormat.DATE => language.customDateFormat
      case MxDateFormat.DATETIME => language.customDateTimeFormat
      case MxDateFormat.TIME => language.customTimeFormat
      case MxDateFormat.CUSTOM => customPattern
      // Reached for any other MxDateFormat value; the message embeds the format's string form.
      case _ => throw new RuntimeException("Unknown date format '%s'".format(format))
    }
  }

  override def userRoles: Map[String, ModelUserRole] = this._userRoles

  /**
   * Read from the settings on each call rather than cached by init.
   */
  override def defaultLanguage: String = projectSettings.languageSettings.defaultLanguageCode

  override def getProject: ModelProject = this.project

  override def getProjectSettings: ModelProjectSettings = this.projectSettings

  override def getSecurity: ModelProjectSecurity = this.projectSecurity

  override def getLanguages: util.Map[String, ModelLanguage] = this.languages

  override def getComponentStore: ComponentModelStore = this.componentStore

  override def getSystemTextKeyMapping: util.Map[String, String] = this.systemTextKeyMapping
}

object ProjectModelStoreImpl {
  /**
   * Forwards every ComponentModelStore member to impl. Before init sets impl, each call fails on
   * the null reference.
   */
  private class ComponentModelStoreDelegate extends ComponentModelStore {
    private var impl: ComponentModelStore = _

    def init(impl: ComponentModelStore): Unit = {
      this.impl = impl
    }

    override def settings: ModelProjectSettings = impl.settings

    override def modules: Seq[ModelModule] = impl.modules

    override def entities: Map[String, ModelEntity] = impl.entities

    override def associations: Map[String, ModelAssociation] = impl.associations

    override def javaActions: Map[String, ModelJavaAction] = impl.javaActions

    override def actionListeners: Seq[ModelEventHandler] = impl.actionListeners

    override def microflows: Map[String, ModelServerSideMicroflow] = impl.microflows

    override def queues: Map[String, ModelQueue] = impl.queues

    override def scheduledEvents: Map[String, ModelScheduledEvent] = impl.scheduledEvents

    override def enumerations: Map[String, ModelEnumeration] = impl.enumerations

    override def images: Map[String, ModelImage] = impl.images

    override def regexes: Map[String, ModelRegularExpression] = impl.regexes

    override def constant(key: String): ModelConstant = impl.constant(key)

    override def constantKeys: Set[String] = impl.constantKeys
  }

}
