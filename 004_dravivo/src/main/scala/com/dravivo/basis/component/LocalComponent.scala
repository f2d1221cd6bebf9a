/*
 * Declares the services a component exposes, from runtime and configuration through session,
 * action, model-store and storage managers, plus a factory for system contexts. It only declares
 * abstract members, so an implementing class must supply each one.
 */
package com.dravivo.basis.component

import com.dravivo.basis.action.CustomActionFactory
import com.dravivo.basis.actionmanagement.{ActionManager, IActionRegistry}
import com.dravivo.basis.conf.{Configuration, MxRuntimeConfiguration}
import com.dravivo.basis.connectionbus.ConnectionBus
import com.dravivo.basis.objectmanagement.SchemeManager
import com.dravivo.basis.session.{Languages, SessionManager}
import com.dravivo.basis.systemmodule.UserManager
import com.dravivo.basis.util.license.LicenseUtil
import com.dravivo.core.actionmanagement.ListenersRegistry
import com.dravivo.filedocumentprocessor.FileDocumentProcessor
import com.dravivo.modelstorage.{ComponentModelStore, ProjectModelStore}
import com.dravivo.modelstorage.i18n.I18NProcessor
import com.dravivo.modules.debugger.Debugger
import com.dravivo.modules.microflowengine.MicroflowEngineModule
import com.dravivo.modules.queue.TaskQueueManager
import com.dravivo.storage.StorageService
import com.dravivo.systemwideinterfaces.core.IContext

trait LocalComponent {

  def runtime: MxRuntime
  def configuration(): Configuration
  def actionRegistry: IActionRegistry
  /**
   * InternalCore is the type that DomainModelCore, ExecutionCore and FileDocumentCore require,
   * through their self-types, of whatever mixes them in.
   */
  def core(): InternalCore
  def licenseUtil: LicenseUtil

  def customActionFactory: CustomActionFactory

  def sessionManager(): SessionManager

  def schemeManager(): SchemeManager

  def microflowEngine(): MicroflowEngineModule

  def debugger: Debugger

  def i18nModule: I18NProcessor

  def actionManager(): ActionManager

  def listenersRegistry: ListenersRegistry

  def connectionBus(): ConnectionBus

  def store: ComponentModelStore

  def projectStore(): ProjectModelStore

  def fileDocumentProcessor: FileDocumentProcessor

  def storageService: StorageService

  def runtimeConfiguration: MxRuntimeConfiguration

  def userManager(): UserManager

  def languages(): Languages

  def queueManager: TaskQueueManager

  /**
    * Creates system context.
    * @return - new system context
    */
  def createSystemContext() : IContext
}
