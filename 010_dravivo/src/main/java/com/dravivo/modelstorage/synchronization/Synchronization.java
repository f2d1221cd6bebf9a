/*
 * Aligns system objects in the database with the loaded project model at startup, in a fixed
 * order: languages, user roles, demo users and time zones. Afterwards, every non-anonymous user
 * without a time zone gets the default time zone. Each step runs its own queries and commits in
 * one system context. A failure in the demo-user step is only logged. Failures in the other steps
 * end the run.
 */
package com.dravivo.modelstorage.synchronization;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.core.CoreException;
import com.dravivo.core.internal.ICore;
import com.dravivo.logging.ILogNode;
import com.dravivo.model.security.ModelUserRole;
import com.dravivo.model.settings.ModelLanguage;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scala.collection.immutable.List;
import scala.jdk.javaapi.CollectionConverters;

/**
 * The synchronization class is responsible for synchronizing the ProjectStore with
 * the database. It does so by changing the database objects to sync the model data. 
 */
public class Synchronization {

	/**
	 * Integer division turns a nanoTime difference into whole milliseconds, e.g. 2,500,000 ns
	 * becomes 2 ms.
	 */
	private static final int NANO_TO_MILLI_RATIO = 1000000;

	private final ILogNode logger;

	private final ICore core;
	private final LocalComponent component;
	
	private final ProjectModelStore projectStore;

	/**
	 * The store, core and logger all come from the component, so the object can only sync against
	 * that component's model.
	 */
	public Synchronization(LocalComponent component) {
		this.component = component;
		this.projectStore = component.projectStore();
		this.core = component.core();
		this.logger = core.getLogger("ModelStore");
	}

	public void synchronizeObjectInstances() throws Exception {
		IContext context = component.createSystemContext();
		long start = System.nanoTime();
		logger.debug("Start synchronizing object instances...");

		synchronizeLanguages(context);

		synchronizeUserRoles(context);

		// The demo users from the model security settings are handed over as an immutable Scala
		// list.
		List demoUsers = CollectionConverters.asScala(projectStore.getSecurity().getDemoUsers()).toList();

		// Only the demo-user step is wrapped, so its errors are logged and the time zone steps
		// still run.
		try {
			DemoUserSynchronization demoUserSynchronization = new DemoUserSynchronization(
					component.configuration().isInDevelopment(),
					projectStore.getSecurity().enableDemoUsers(),
					component);

			demoUserSynchronization.synchronize(demoUsers);
		} catch (Exception e) {
			logger.warn("Failed to synchronize demo users", e);
		}

		// Time zones are synchronized before the user pass below, which assigns the default time
		// zone.
		TimeZoneSynchronization timeZoneSynchronization = new TimeZoneSynchronization(this.core);
		timeZoneSynchronization.synchronizeTimeZones(context);

		synchronizeUsersWithoutTimeZones(context);

		long end = (System.nanoTime() - start) / NANO_TO_MILLI_RATIO;
		logger.debug("Synchronizing object instances done. (" + end + "ms)");
	}

	/**
	 * If no default time zone object is found, users stay unchanged. Otherwise every matched user
	 * is linked to it and all of them are committed together without events.
	 */
	private void synchronizeUsersWithoutTimeZones(IContext context) throws CoreException {
		IDravivoObject defaultTimeZoneObject = TimeZoneUtil.getDefaultTimeZoneObject(context, component);
		if (defaultTimeZoneObject == null) {
			return;
		}

		java.util.List<IDravivoObject> usersWithoutTimeZone = core.retrieveXPathQuery(context, "//System.User[not(System.User_TimeZone/System.TimeZone)][IsAnonymous='false']");
		for (IDravivoObject user : usersWithoutTimeZone) {
			user.setValue(context, "System.User_TimeZone", defaultTimeZoneObject.getId());
		}

		core.commitWithoutEvents(context, usersWithoutTimeZone);
	}

	/**
	 * Compares database languages with model languages by Code. For example, database {en_US,
	 * de_DE} and model {en_US, nl_NL} delete de_DE and create nl_NL. Languages that exist on both
	 * sides keep their stored description.
	 */
	private void synchronizeLanguages(IContext context) throws CoreException {
		logger.debug("\tSynchronizing languages...");
		long synchronizeLanguageStart = System.nanoTime();

		java.util.List<IDravivoObject> systemLanguages = core.retrieveXPathQuery(context, "//System.Language");
		// A copy, because matched codes are removed from it; what remains afterwards is the set of
		// languages to create.
		Map<String, ModelLanguage> projectStoreLanguages = new HashMap<>(projectStore.getLanguages());

		java.util.List<IDravivoObject> removedSystemLanguages = Lists.newArrayList();
		java.util.List<IDravivoObject> newSystemLanguages = Lists.newArrayList();

		for (IDravivoObject systemLanguage : systemLanguages) {
			String code = (String) systemLanguage.getValue(context, "Code");
			if (!projectStoreLanguages.containsKey(code)) {
				removedSystemLanguages.add(systemLanguage);
			} else {
				projectStoreLanguages.remove(code);
			}
		}

		core.delete(context, removedSystemLanguages);

		for (Map.Entry<String, ModelLanguage> entry : projectStoreLanguages.entrySet()) {
			String code = entry.getKey();
			ModelLanguage languageInfo = entry.getValue();

			IDravivoObject newSystemLanguage = core.instantiate(context, "System.Language");
			newSystemLanguage.setValue(context, "Code", code);
			newSystemLanguage.setValue(context, "Description", languageInfo.getDescription());
			newSystemLanguages.add(newSystemLanguage);
		}

		core.commit(context, newSystemLanguages);

		long end = (System.nanoTime() - synchronizeLanguageStart) / NANO_TO_MILLI_RATIO;
		logger.debug("Synchronized languages: " + end + "ms");
	}

	// Sync userroles between database and projectstore
	private void synchronizeUserRoles(IContext context) throws CoreException {
		// Name duplicates are removed first, then roles are renamed by GUID, missing ones created,
		// descriptions updated, stale ones deleted, grantable roles linked, and everything
		// committed in one call. A database role without a name aborts the run with an exception.
		logger.debug("\tSynchronizing user roles...");
		long synchronizeUserRolesStart = System.nanoTime();

		java.util.List<IDravivoObject> userRoles = core.retrieveXPathQuery(context, "//System.UserRole");

		Map<String, IDravivoObject> userRolesDatabase = new HashMap<>();
		for (IDravivoObject userRole : userRoles) {
			String userRoleName = (String) userRole.getValue(context, "Name");
			if (userRoleName == null) {
				throw new DravivoRuntimeException("User role name should not be null");
			}

			// The first role returned for a name is kept; later ones with the same name are
			// deleted.
			if (!userRolesDatabase.containsKey(userRoleName)) {
				userRolesDatabase.put(userRoleName, userRole);
			} else {
				core.delete(context, userRole);
			}
		}
		// delete duplicates
		long end1 = (System.nanoTime() - synchronizeUserRolesStart) / NANO_TO_MILLI_RATIO;
		logger.debug("\t- remove duplicate userRoles: " + end1 + "ms");

		// renaming of userroles happens with help of the ModelGUID
		long startRenaming = System.nanoTime();
		// Renaming must happen before the missing roles are computed. A role renamed in the model,
		// e.g. "Admin" to "Administrator" with the same GUID, is then matched under its new name
		// instead of being created again.
		renameUserRoles(context, userRolesDatabase);
		long end2 = (System.nanoTime() - startRenaming) / NANO_TO_MILLI_RATIO;
		logger.debug("\t- rename userRoles: " + end2 + "ms");

		long startCreateNew = System.nanoTime();
		Set<String> rolesToBeCreated = new HashSet<>();
		for (String role : projectStore.getUserRoles().keySet()) {
			if (!userRolesDatabase.containsKey(role)) {
				rolesToBeCreated.add(role);
			}
		}

		// The returned map also collects the kept database roles below. It is then used both to
		// resolve grantable roles and as the commit list.
		Map<String, IDravivoObject> userRolesJustCreated = createUserRoles(context, rolesToBeCreated);

		long end3 = (System.nanoTime() - startCreateNew) / NANO_TO_MILLI_RATIO;
		logger.debug("\t- create new userRoles: " + end3 + "ms");

		long startGrantablesSet = System.nanoTime();

		// Finally, update the database userroles based on the fetched projectstore
		// userroles
		// by updating either description and/or grantable roles
		for (Map.Entry<String, IDravivoObject> dbUserRole : userRolesDatabase.entrySet()) {
			String userRoleName = dbUserRole.getKey();
			if (projectStore.getUserRoles().containsKey(userRoleName)) {
				ModelUserRole projectStoreModelUserRole = projectStore.getUserRoles().get(userRoleName);

				IDravivoObject dbUserRoleObject = dbUserRole.getValue();
				dbUserRoleObject.setValue(context, "Description", projectStoreModelUserRole.getDescription());
				// Only roles still in the model are added, so deleted roles can neither be granted
				// nor committed.
				userRolesJustCreated.put(userRoleName, dbUserRoleObject);
			} else {
				// this db userrole does not exist anymore in the projectstore so remove it
				core.delete(context, userRolesDatabase.get(userRoleName));
			}
		}

		setGrantableRoles(context, userRolesJustCreated);

		long end4 = (System.nanoTime() - startGrantablesSet) / NANO_TO_MILLI_RATIO;
		logger.debug("\t- set grantable roles: " + end4 + "ms");

		long startCommit = System.nanoTime();
		// A single commit covers the new, renamed and updated roles.
		java.util.List<IDravivoObject> userRolesToBeCommitted = Lists.newArrayList(userRolesJustCreated.values());
		core.commit(context, userRolesToBeCommitted);

		long end5 = (System.nanoTime() - startCommit) / NANO_TO_MILLI_RATIO;
		logger.debug("\t- commit synchronized userRoles: " + end5 + "ms");
	}

	/**
	 * Model roles are keyed by the string form of their GUID, which is compared with each database
	 * role's ModelGUID value.
	 */
	private void renameUserRoles(IContext context, Map<String, IDravivoObject> userRoles) {
		Map<String, ModelUserRole> projectStoreModelRoles = Maps.newHashMap();
		for (ModelUserRole modelUserRole : projectStore.getUserRoles().values()) {
			projectStoreModelRoles.put(modelUserRole.getGuid().toString(), modelUserRole);
		}

		// With no database roles there is nothing to rename.
		if (userRoles.size() > 0)
			renameUserRolesWithGuids(context, userRoles, projectStoreModelRoles);
	}

	/**
	 * Private helper method to perform user role renaming, given a Map that maps names
	 * to userroles that exist in the database and a Map that maps
	 * guids to userroles that exist in the projectstore
	 */
	private void renameUserRolesWithGuids(IContext context, Map<String, IDravivoObject> databaseUserRoles, Map<String, ModelUserRole> projectStoreUserRoles) {

		// The loop iterates over a copy of the values, because renaming removes and re-adds map
		// entries under the new name.
		for (IDravivoObject dbUserRole : Lists.newArrayList(databaseUserRoles.values())) {
			String userRoleGuid = (String) dbUserRole.getValue(context, "ModelGUID");
			ModelUserRole userRolePStore = projectStoreUserRoles.get(userRoleGuid);
			if (userRolePStore != null) {
				String userRoleName = (String) dbUserRole.getValue(context, "Name");
				if (!userRolePStore.getName().equals(userRoleName)) {
					dbUserRole.setValue(context, "Name", userRolePStore.getName());

					// remove old entry from userrolesDatabase Map to have correct key
					databaseUserRoles.remove(userRoleName);
					// add new entry in map so that key always has the correct name
					databaseUserRoles.put(userRolePStore.getName(), dbUserRole);
				}
			}
		}
	}

	/**
	 * Each new role copies its GUID, name and description from the model. The roles are only
	 * instantiated here; they are committed later in synchronizeUserRoles.
	 */
	private Map<String, IDravivoObject> createUserRoles(IContext context, Set<String> toBeCreatedUserRoles) {
		Map<String, IDravivoObject> createdUserRoles = new HashMap<>();
		for (String toBeCreatedUserRole : toBeCreatedUserRoles) {
			ModelUserRole userRole = projectStore.getUserRoles().get(toBeCreatedUserRole);
			IDravivoObject userRoleObject = core.instantiate(context, "System.UserRole");

			userRoleObject.setValue(context, "ModelGUID", userRole.getGuid().toString());
			userRoleObject.setValue(context, "Name", userRole.getName());
			userRoleObject.setValue(context, "Description", userRole.getDescription());

			createdUserRoles.put(userRole.getName(), userRoleObject);
		}
		return createdUserRoles;
	}

	/**
	 * For every model role, the whole grantable list is replaced with the IDs of the manageable
	 * roles found in the map. Names that cannot be found are logged and left out.
	 */
	private void setGrantableRoles(IContext context, Map<String, IDravivoObject> userRolesDatabase) {
		IDravivoObject grantableUserRole;

		for (ModelUserRole modelUserRole : projectStore.getUserRoles().values()) {
			java.util.List<Object> grantableRoles = new ArrayList<>();
			// get user role to which you will add the grantable roles
			IDravivoObject userRole = userRolesDatabase.get(modelUserRole.getName());

			for (String grantableRole : modelUserRole.getManageableRoles()) {
				grantableUserRole = userRolesDatabase.get(grantableRole);
				if (grantableUserRole != null){
					grantableRoles.add(grantableUserRole.getId());
				} else
					logger.warn("Grantable role '" + grantableRole + "' does not exist");
			}
			userRole.setValue(context, "System.grantableRoles", grantableRoles);
		}
	}

	/**
	 * Requires exactly one role with that name. Zero or several matches throw an exception.
	 */
	public IDravivoObject getUserRole(IContext context, String userRoleName) {
		java.util.List<IDravivoObject> userRole = core.createXPathQuery("//System.UserRole[Name=$userRole]").setVariable("userRole", userRoleName).execute(context);
		if (userRole.size() != 1) {
			throw new DravivoRuntimeException("Userrole " + userRoleName + " not found");
		}
		return (userRole.get(0));
	}

}
