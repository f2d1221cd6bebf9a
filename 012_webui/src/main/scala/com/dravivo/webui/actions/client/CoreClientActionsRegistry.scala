/*
 * Maps client action names to their handlers for one WebUI instance, so a request can find the
 * code that serves it by name. The registry first builds a fixed table of core actions, most of
 * them RegularClientAction wrappers around handlers that get core, the scheme manager or the
 * configuration. It then adds the two client-log actions, but only when the first native
 * navigation profile has logging enabled. Everything is built once in the constructor, so changes
 * to navigation made later are not picked up, and get is only a read of the finished map.
 */
package com.dravivo.webui.actions.client

import com.dravivo.basis.component.{InternalCore, LocalComponent}
import com.dravivo.basis.objectmanagement.SchemeManager
import com.dravivo.webui.actions.client.ClientActionNames._
import com.dravivo.webui.actions.client.ota.GetOTAInfoAction
import com.dravivo.webui.internal.{NavigationProfiles, WebUI}
import com.dravivo.webui.actions.client.{offline => OfflineActions}
import spray.json.JsObject

class CoreClientActionsRegistry(webUI: WebUI) {

  private val component: LocalComponent         = webUI.getRuntime.getMainComponent
  private val core: InternalCore                = component.core
  private val schemeManager: SchemeManager      = component.schemeManager

  /**
   * A single runner is created per registry and passed only to the PollBackgroundJob handler, so
   * every poll that goes through this registry reaches the same runner instance.
   */
  private val storedAsyncActionRunner = new StoredAsyncActionRunner(webUI)

  /**
   * Entries are either ClientAction2 instances used as they are or handlers wrapped in
   * RegularClientAction through the imported Helpers adapters. Synchronize is the only entry that
   * sets skipAutoCommitCheckOnTransactionEnd, and KeepAlive always returns an empty JSON object.
   */
  private val coreClientActionMap: Map[String, ClientAction2] = {
    import RegularClientAction.Helpers._
    Map(
      Commit -> RegularClientAction(webUI, usesState(webUI, liftEither(RegularClientActions.commit(core, webUI.getConfiguration, _, _)))),
      Delete -> RegularClientAction(webUI, usesState(webUI, emptyResult(RegularClientActions.delete(core, _, _)))),
      ExecuteMicroflow -> RegularClientAction(webUI, new ExecuteMicroflowAction(webUI, core)),
      GetSessionData -> new GetSessionDataAction(webUI),
      Info -> new OfflineActions.InfoAction(webUI),
      Instantiate -> RegularClientAction(webUI, usesState(webUI, alwaysSuccess(RegularClientActions.instantiate(core, _, _)))),
      KeepAlive -> RegularClientAction(webUI, alwaysSuccess((_, _) => JsObject.empty)),
      Login -> new LoginAction(webUI),
      Logout -> new LogoutAction(webUI),
      PollBackgroundJob -> RegularClientAction(webUI, RegularClientActions.pollBackgroundJob(storedAsyncActionRunner, _, _)),
      RetrieveByIds -> RegularClientAction(webUI, usesState(webUI, alwaysSuccess(RegularClientActions.retrieveByIds(webUI, core, _, _)))),
      Retrieve -> RegularClientAction(webUI, usesState(webUI, liftEither(new RetrieveAction(webUI, core, schemeManager)))),
      RetrieveByPath -> RegularClientAction(webUI, usesState(webUI, alwaysSuccess(RegularClientActions.retrieveByPath(webUI, core, _, _)))),
      RetrieveByXPath -> RegularClientAction(webUI, usesState(webUI, liftEither(new RetrieveByXPathAction(webUI, core)))),
      Rollback -> RegularClientAction(webUI, usesState(webUI, emptyResult(RegularClientActions.rollback(core, _, _)))),
      SynchronizeObjects -> new OfflineActions.SynchronizeObjectsAction(webUI),
      CreateGuids -> new OfflineActions.CreateGuidsAction(webUI),
      Synchronize -> RegularClientAction(webUI, alwaysSuccess(new OfflineActions.SynchronizeAction(webUI)), skipAutoCommitCheckOnTransactionEnd = true),
      Validate -> RegularClientAction(webUI, usesState(webUI, liftEither(RegularClientActions.validate(_, _)))),
      GetOTAInfo -> new GetOTAInfoAction(webUI),
      RuntimeOperation -> RegularClientAction(webUI, liftEither(
        new RuntimeOperationAction(
          webUI,
          core,
          schemeManager,
          new MicroflowRuntimeOperationExecutor(webUI, core),
          new CommitExecutor(webUI, core)
        )
      ))
    )
  }

  /**
   * On a duplicate key, the right-hand map wins in ++. The logging names are not in the core
   * table, so this only adds them.
   */
  private val clientActionMap: Map[String, ClientAction2] = coreClientActionMap ++ getOptionalLoggingAction

  /**
   * An unknown name gives None. So do the two logging names when logging is off.
   */
  def get(name: String): Option[ClientAction2] = {
    clientActionMap.get(name)
  }

  private def getOptionalLoggingAction: Map[String, ClientAction2] = {
    import scala.jdk.CollectionConverters._

    // Only the first native profile is checked. With no native profiles, headOption is None and
    // the match below adds nothing.
    val nativeNavigationProfile = NavigationProfiles.navigationDocumentToExtended(webUI.getNavigation).getNativeProfiles.asScala.headOption

    nativeNavigationProfile match {
      case Some(nativeProfile) if nativeProfile.loggingEnabled =>
        Map(
          LogBatchedClientLogs -> new LogClientLogsAction(webUI),
          GetClientLogLevels -> new OfflineActions.GetClientLogLevelsAction(webUI)
        )
      case _ =>
        Map.empty
    }
  }
}
