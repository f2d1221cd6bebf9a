/*
 * Builds a new object of one entity type without committing it. The constructor looks up the
 * entity's metadata once. executeAction then gets an identifier, asks the scheme manager for an
 * instance and fills in auto numbers, tokens, time zone and system attributes. It passes the
 * object to the context's internal state through store and records it as the event object. A
 * security failure while creating the instance is logged and rethrown as a translated
 * UserException.
 */
package com.dravivo.basis.action.user

import java.util.Date

import com.dravivo.basis.action.Context
import com.dravivo.basis.component.LocalComponent
import com.dravivo.basis.objectmanagement.{DravivoIdentifier, SchemeManager}
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaObject
import com.dravivo.core.objectmanagement.SecurityRuntimeException
import com.dravivo.modelstorage.time.TimeZoneSettings
import com.dravivo.systemwideinterfaces.core.UserException.ExceptionCategory
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, _}
import org.json.JSONObject
import com.dravivo.util.I18NUtil

import scala.jdk.CollectionConverters._

/**
  * Creates a new DravivoObject with the applied entity type.
  * <p/>
  * Should not commit!
  */
class CreateAction(creatingContext: Context, val entityName: String, schemeManager: SchemeManager, timeZoneSettings: TimeZoneSettings) extends UserAction[IDravivoObject](creatingContext) {
  val component: LocalComponent = creatingContext.getSession.getComponent
  /**
   * The require runs before the lookup, so a null name fails with its own message instead of
   * reaching getMetaObject.
   */
  private val entity: MetaObject = {
    require(entityName != null, "Entity name should not be null")
    schemeManager.getMetaObject(entityName)
  }
  // An entity name the scheme manager does not know yields null here and stops construction.
  require(entity != null, "Entity should not be null")
  setMetaInfo(new JSONObject().put("type", "CreateAction").put("entityName", entityName))

  def executeAction(): IDravivoObject = {
    val mxObject = createInstance(newIdentifier())
    schemeManager.setAutoNumbersTokensAndTimeZone(mxObject, getContext, component, timeZoneSettings)
    val session = getContext.getSession
    // System sessions don't record a user as owner/changer
    val userId = Option(session).filterNot(_.isSystemSession).flatMap(_ => Option(session.getUserId))
    // When userId is None, orNull passes null, so system sessions and sessions without a user id
    // set no user.
    mxObject.setSystemAttributesForNewInstance(userId.orNull)

    // Changed-by and changed-date are written through a sudo clone, not the caller's context.
    val sudoContext = getContext.createSudoClone()
    userId.filter(_ => mxObject.hasChangedByAttribute).foreach(mxObject.setChangedBy(sudoContext, _))
    if (mxObject.hasChangedDateAttribute) mxObject.setChangedDate(sudoContext, new Date())
    // Storing comes only after every attribute is set; store and newIdentifier are protected so
    // subclasses can replace them.
    store(mxObject)
    setEventObjects(List[IDravivoObject](mxObject).asJava)
    mxObject
  }

  protected def newIdentifier(): IDravivoIdentifier = new DravivoIdentifier(component.connectionBus.newIdentifier(entity.getId), entity)

  protected def store(mxObject: IDravivoObject): Unit = getContext.internalState.onCreate(mxObject)

  private def createInstance(id: IDravivoIdentifier) = try schemeManager.getInstance(getContext, entityName, id)
  catch {
    case sre: SecurityRuntimeException =>
      val userName = getContext.getSession.getUserName
      // System session names are logged bare; other names get a "user " prefix.
      val userInfo: String = if (getContext.getSession.isSystemSession) userName
      else "user " + userName
      val message: String = "Creating object of type %s by %s failed for security reasons: %s".format(entityName, userInfo, sre.getMessage)
      component.core.getLogger("Core").warn(message)
      // The raw security message goes only to the log; the thrown exception carries just the
      // translated text with the entity name.
      throw new UserException(ExceptionCategory.Security, I18NUtil.translateMessage(component.i18nModule, context, "dravivo.platform.creating_object_failed_because_of_security", entityName))
  }

  override def equals(other: Any): Boolean = {
    other match {
      // The match depends on argument order: that's entity name goes first and this one's second.
      case that: CreateAction => (that canEqual this) &&
        component.core.isSubClassOf(that.entityName, this.entityName)
      case _ => false
    }
  }

  def canEqual(other: Any): Boolean = other.isInstanceOf[CreateAction]

  override def hashCode(): Int = {
    // Derived from entityName alone.
    41 * (41 + entityName.hashCode)
  }
}
