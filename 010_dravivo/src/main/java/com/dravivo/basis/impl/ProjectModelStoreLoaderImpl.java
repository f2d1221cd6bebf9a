/*
 * Builds the project model store at startup from the model file and checks that it fits the
 * runtime environment. load first requires a base path and a runtime path. It then reads the model
 * and hands it to the store, and copies security and hash settings from the model back into the
 * Configuration. Outside development it also enforces the strictest security level and requires
 * every constant to be configured. Configuration and the logger arrive through OSGi references and
 * must be set before load is called.
 */
package com.dravivo.basis.impl;

import com.dravivo.basis.conf.Configuration;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.model.projects.ModelProject;
import com.dravivo.model.security.ModelSecurityLevel;
import com.dravivo.modelstorage.ModelClassRegistry;
import com.dravivo.modelstorage.ModelLoader;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.modelstorage.ProjectModelStoreImpl;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component
public class ProjectModelStoreLoaderImpl implements ProjectModelStoreLoader
{
	/**
	 * Shared with the two private helpers; they both read from it and write model-derived values
	 * back into it.
	 */
	private Configuration configuration;
	private ILogNode logger;

	@Reference
	public void setConfiguration(Configuration configuration)
	{
		this.configuration = configuration;
	}

	@Reference
	public void setLogManager(ILogManager logManager)
	{
		// All messages from this class go to the "Core" log node.
		this.logger = logManager.getLogNode("Core");
	}
	
	@Override
	public void load(ProjectModelStore projectModelStore, ModelClassRegistry modelClassRegistry, String runtimeVersion) throws AdminException
	{
		// The numbers 8, 9, 11 and 4 passed to AdminException are distinct codes for each failure.
		File basePath = this.configuration.getBasePath();
		if (basePath == null)
		{
			throw new AdminException("Cannot initialize, BasePath (project directory) has no value yet", 8);
		}
		 
		if (this.configuration.getRuntimePath() == null)
		{
			throw new AdminException("Cannot initialize, RuntimePath has no value yet", 9);
		}

		// This is read before the model is applied to the configuration, so the production checks
		// below use the value from before the update.
		boolean inDevelopment = this.configuration.isInDevelopment();
		// The cast needs the concrete store. It sits outside the try in initializeModelStore, so a
		// store of another type fails with a ClassCastException rather than an AdminException.
		initializeModelStore((ProjectModelStoreImpl) projectModelStore, basePath, modelClassRegistry, runtimeVersion);
		// checkConfig runs only after the model's parameters have been merged into the
		// configuration.
		this.configuration.checkConfig();

		if (!inDevelopment)
		{
			// Only CHECKEVERYTHING passes here. CHECKNOTHING, which getConfigurationParams treats
			// as enabling guest login, is rejected outside development.
			if (projectModelStore.getSecurity().getSecurityLevel() != ModelSecurityLevel.CHECKEVERYTHING)
			{
				throw new AdminException("Security level should be set to CHECKEVERYTHING in order to run in acceptance or production environment", 11);
			}
			checkMicroflowConstants(projectModelStore);
		}
	}
	
	private void initializeModelStore(ProjectModelStoreImpl projectModelStore, File projectPath, ModelClassRegistry classRegistry, String runtimeVersion) throws AdminException
	{
		this.logger.debug("Reading model file...");
		try
		{
			ModelProject modelProject = this.readModel(classRegistry, this.getModelerFileLocation(projectPath), runtimeVersion);
	        projectModelStore.init(modelProject);
	        this.configuration.updateConfiguration(getConfigurationParams(projectModelStore.getProject()), false);
		}
		catch (Exception e)
		{
			// Every failure is rewrapped here, including the AdminException from
			// getModelerFileLocation and any runtime exception from readModel, so callers see this
			// message with the original as the cause.
			throw new AdminException("An error occurred while reading the Application Model", e);
		}
	}
	
    private String getModelerFileLocation(File projectPath) throws AdminException
    {
	    try
	    {
	    	// When no modeler file is configured, the default is written into the configuration
	    	// first. With a project path of /app, that default is /app/model/model.mdp.
	    	if (configuration.getModelerFile() == null) {
	    		Map<String, Object> configs = new HashMap<>();
	    		configs.put("ModelerFile", new File(projectPath, "model/model.mdp"));
	    		configuration.updateConfiguration(configs, false);
	    	}
	    	// getCanonicalPath can throw IOException; that and any other failure become the
	    	// AdminException below.
	    	return configuration.getModelerFile().getCanonicalPath();
	    }
	    catch(Exception e)
	    {
	        throw new AdminException("Error locating modeler .mdp file", e);
	    }
    }
   
	private ModelProject readModel(ModelClassRegistry classRegistry, String filename, String runtimeVersion)
	{
		ModelLoader loader=new ModelLoader(classRegistry);
		ModelProject modelProject= (ModelProject) loader.loadModel(this.logger,filename).get();

		// A version mismatch is only logged as critical and loading continues. A null model
		// version would throw a NullPointerException here, which initializeModelStore wraps.
		if (!modelProject.getRuntimeVersion().equals(runtimeVersion))
		{
			String errorMessage = "The model was created with version '"
					+ modelProject.getRuntimeVersion()
					+ "' and this does not match the version of this runtime ("
					+ runtimeVersion + "). This can lead to unpredictable "
					+ "results. Use runtime version '" + modelProject.getRuntimeVersion() + "'"
					+ " to run this model.";
			this.logger.critical(errorMessage);
		}
		return modelProject;
	}

	private void checkMicroflowConstants(ProjectModelStore projectModelStore) throws AdminException
	{
		List<String> missingDefinitions = new ArrayList<String>();
		// The double cast through Set<?> turns the key set into strings without a compile-time
		// check.
		for (String constantKey : (Set<String>) (Set<?>) projectModelStore.getComponentStore().getConstantKeys()) 
		{
			if (!this.configuration.hasMicroflowConstantConfig(constantKey)) 
			{
				missingDefinitions.add(constantKey);
			}
		}
		// For example, if keys A and B lack config, the message is "Could not find microflow
		// constant definition for [A, B]." with code 4 and feedback {"constants":["A","B"]}.
		if (missingDefinitions.size() > 0) 
		{
			StringBuilder errorMessage = new StringBuilder("Could not find microflow constant definition for [");
			errorMessage.append(StringUtils.join(missingDefinitions, ", "));
			errorMessage.append("].");
			JSONObject feedback = new JSONObject();
			try 
			{
				feedback.put("constants", new JSONArray(missingDefinitions));
				throw new AdminException(errorMessage.toString(), 4, feedback);
			} 
			catch (JSONException e) 
			{
				// If building the feedback fails, the message is extended and thrown with neither
				// a code nor feedback.
				errorMessage.append(" Also, the Feedback JSONObject could not be created: ");
				errorMessage.append(e.getMessage());
				throw new AdminException(errorMessage.toString());
			}
		}
	}

}
