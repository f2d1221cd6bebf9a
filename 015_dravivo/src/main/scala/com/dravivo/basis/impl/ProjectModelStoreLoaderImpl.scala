/*
 * Loads the application model at startup as an OSGi component. load checks the configuration and
 * registers it, requires base and runtime paths, then reads the model file, initialises the store
 * and feeds parameters derived from the model back into the configuration. Outside development
 * mode it also requires full security checking and a configured value for every microflow
 * constant, failing startup with an InfoAdminException otherwise.
 */
package com.dravivo.basis.impl

import com.dravivo.m2ee.api.{AdminException, AdminHandlerErrorCode, InfoAdminException}
import com.dravivo.model.projects.ModelProject
import com.dravivo.model.security.ModelSecurityLevel
import com.dravivo.modelstorage.{ModelClassRegistry, ModelLoader, ProjectModelStore, ProjectModelStoreImpl}
import com.dravivo.basis.conf.Configuration
import com.dravivo.configuration.ConfigurationRegistry
import com.dravivo.logging.{ILogManager, ILogNode}
import org.json.{JSONArray, JSONException, JSONObject}
import org.osgi.service.component.annotations.{Activate, Component, Reference}

import java.io.File
import java.util.HashMap
import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal

@Component
class ProjectModelStoreLoaderImpl @Activate() (
  @Reference configurationRegistry: ConfigurationRegistry,
  @Reference configuration: Configuration,
  @Reference logManager: ILogManager)
    extends ProjectModelStoreLoader {

  private val logger: ILogNode = logManager.getLogNode("Core");

  override def load(projectModelStore: ProjectModelStore, modelClassRegistry: ModelClassRegistry, runtimeVersion: String): Unit = {
    configuration.checkConfig
    configurationRegistry.handleInitConfig(configuration.getBasePath(), logManager.getLogNode("Configuration"))

    val basePath = configuration.getBasePath()
    if (basePath == null) {
      throw new InfoAdminException(AdminHandlerErrorCode.Start.MissingBasePath)
    }

    if (configuration.getRuntimePath == null) {
      throw new InfoAdminException(AdminHandlerErrorCode.Start.MissingRuntimePath)

    }

    // The cast requires the store passed in to be a ProjectModelStoreImpl; any other
    // implementation fails with ClassCastException.
    initializeModelStore(projectModelStore.asInstanceOf[ProjectModelStoreImpl], basePath, modelClassRegistry, runtimeVersion)

    // These checks come after initialisation because both read the store that was just filled.
    if (!configuration.isInDevelopment) {
      if (projectModelStore.getSecurity().securityLevel != ModelSecurityLevel.CHECKEVERYTHING) {
        throw new InfoAdminException(AdminHandlerErrorCode.Start.SecurityDisabled)
      }

      checkMicroflowConstants(projectModelStore)
    }

  }

  private def initializeModelStore(
    projectModelStore: ProjectModelStoreImpl,
    basePath: File,
    modelClassRegistry: ModelClassRegistry,
    runtimeVersion: String
  ): Unit = {
    logger.debug("Reading model file...")
    try {
      val project = readModel(modelClassRegistry, getModelerFileLocation(basePath), runtimeVersion);
      projectModelStore
        .init(project
      )
      // Runs after init so that getProject returns the model just read, letting its security and
      // hash settings reach the configuration.
      configuration.updateConfiguration(getConfigurationParams(projectModelStore.getProject()), false)
    } catch {
      // Any non-fatal failure here, including the AdminException from locating the file, is
      // rewrapped under one message.
      case NonFatal(e) => throw new AdminException("An error occurred while reading the Application Model", e)
    }

  }

  private def getModelerFileLocation(basePath: File): String =
    try {
      // Without a configured ModelerFile, it defaults to model/model.mdp under the base path (base
      // /app gives /app/model/model.mdp) and is stored back before being read.
      if (configuration.getModelerFile == null) {
        val config: HashMap[String, AnyRef] = new HashMap()
        config.put("ModelerFile", new File(basePath, "model/model.mdp"))
        configuration.updateConfiguration(config, false)
      }
      configuration.getModelerFile.getCanonicalPath

    } catch {
      case NonFatal(e) => throw new AdminException("Error locating modeler .mdp file", e)
    }

  private def readModel(modelClassRegistry: ModelClassRegistry, modelFilePath: String, runtimeVersion: String): ModelProject = {
    val project =
      // .get throws when loadModel yields no value, and initializeModelStore then rewraps that
      // failure.
      createModelLoader(modelClassRegistry).loadModel(logger, modelFilePath).get;

    // A version mismatch is only logged; loading continues with the model as read.
    if (project.runtimeVersion != runtimeVersion) {
      logger.critical(
        "The model was created with version '" +
          project.runtimeVersion + "' and this does not match the version of this runtime (" +
          runtimeVersion + "). This can lead to unpredictable results. Use runtime version '" +
          project.runtimeVersion + "' to run this model."
      );
    }
    project
  }

  private def checkMicroflowConstants(projectModelStore: ProjectModelStore): Unit = {

    val missingConstants = projectModelStore
      .getComponentStore()
      .constantKeys
      .filterNot(x => configuration.hasMicroflowConstantConfig(x))

    if (!missingConstants.isEmpty) {
      // The throw sits inside the try, so only a JSONException from building the feedback is
      // caught. For missing constants A and B, the InfoAdminException carries
      // {"constants":["A","B"]}.
      try {
        val feedback = new JSONObject()
        feedback.put("constants", new JSONArray(missingConstants.asJava))

        throw new InfoAdminException(AdminHandlerErrorCode.Start.MissingMicroflowConstant, feedback)
      } catch {
        case e: JSONException => {
          val error = missingConstants.mkString("Could not find microflow constant definition for [", ", ", "].")
          throw new AdminException(error + " Also, the Feedback JSONObject could not be created: " + e.getMessage())
        }
      }
    }
  }

  /**
   * Protected so that a subclass can supply another ModelLoader for the registry.
   */
  protected def createModelLoader(modelClassRegistry: ModelClassRegistry): ModelLoader = {
    new ModelLoader(modelClassRegistry)
  }

}
