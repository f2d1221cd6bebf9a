package com.dravivo.basis.impl;

import com.dravivo.m2ee.api.AdminException;
import com.dravivo.model.projects.ModelProject;
import com.dravivo.model.security.ModelProjectSecurity;
import com.dravivo.model.security.ModelSecurityLevel;
import com.dravivo.model.settings.ModelProjectSettings;
import com.dravivo.modelstorage.ModelClassRegistry;
import com.dravivo.modelstorage.ProjectModelStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Internal implementation of initializing the {@link ProjectModelStore}. This class
 * is initialized by OSGi and is made available as a service. Users of the service implementing this interface
 * can load the project model store using the {@link #load(ProjectModelStore, ModelClassRegistry, String)}.
 */
public interface ProjectModelStoreLoader
{
	/**
	 * Loads the project model store from the file specified in the {@link com.dravivo.basis.conf.Configuration}.
	 * The method will use the ClassRegistry passed in to instantiate the entities.
	 * @param runtimeVersion
	 */
	void load(ProjectModelStore projectModelStore, ModelClassRegistry classRegistry, String runtimeVersion) throws AdminException;

	/**
	 * Builds the security and hashing settings from the model that are pushed into the
	 * configuration after the model is read. The project must contain both a security document and
	 * a settings document.
	 */
	default Map<String, Object> getConfigurationParams(ModelProject modelProject) {
		Map<String, Object> configurationParams = new HashMap<>();
		ModelProjectSecurity security = (ModelProjectSecurity) modelProject.getDocument(ModelProjectSecurity.class);
		configurationParams.put("AdminUserName", security.getAdminUserName());
		// At the CHECKNOTHING level the guest role falls back to the admin role, so anonymous
		// users get full rights.
		configurationParams.put(
				"GuestUserRoleName",
				security.getSecurityLevel() == ModelSecurityLevel.CHECKNOTHING
						? security.getAdminUserRoleName()
						: security.getGuestUserRoleName());
		configurationParams.put("AdminUserRoleName", security.getAdminUserRoleName());
		// Guest login is forced on at CHECKNOTHING regardless of the guest access setting in the
		// model.
		configurationParams.put(
				"EnableGuestLogin",
				security.getSecurityLevel() == ModelSecurityLevel.CHECKNOTHING || security.getEnableGuestAccess());

		String algorithm = ((ModelProjectSettings) modelProject.getDocument(ModelProjectSettings.class))
				.getModelSettings().getRuntimeHashAlgorithm();
		configurationParams.put("HashAlgorithm", algorithm);
		return configurationParams;
	}

}
