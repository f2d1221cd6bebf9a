/*
 * Brings the runtime's system objects in line with the project model store. Time zones, languages,
 * user roles and demo users are synchronized in that order under one system context, and then
 * users without a time zone are given the default one. Languages and user roles are reconciled the
 * same way: existing objects are queried and compared with the store's maps, extras are deleted,
 * missing ones are instantiated, and the result is committed. User roles are first matched by name
 * and re-keyed by their stored model GUID, and only then are they created, updated or deleted and
 * linked through grantable roles. A failure in demo user synchronization is only logged; every
 * other failure propagates to the caller.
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
import com.dravivo.modelstorage.time.TimeZoneSettings;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scala.collection.immutable.List;
import scala.jdk.javaapi.CollectionConverters;

public class Synchronization {

	/**
	 * Turns System.nanoTime differences into milliseconds for the debug timing lines by integer
	 * division; e.g. 2,700,000 ns / 1,000,000 = 2 ms, and the fraction is dropped.
	 */
	private static final int NANO_TO_MILLI_RATIO = 1000000;
	
	private final LocalComponent component;
	private final ProjectModelStore projectStore;
	private final ILogNode logger;
	private final TimeZoneSettings timeZoneSettings;
	private final ICore core;
	
	/**
	 * The core, project store and logger are taken from the component once here, so the component
	 * must already supply them when this object is built.
	 */
	public Synchronization(LocalComponent component, TimeZoneSettings timeZoneSettings) {
		this.component = component;
		this.core = component.core();
		this.projectStore = component.projectStore();
		this.timeZoneSettings = timeZoneSettings;
		this.logger = this.core.getLogger("ModelStore");
	}
	

	public void synchronizeObjectInstances() throws Exception {
		IContext systemContext = this.component.createSystemContext();
		
		long start =  System.nanoTime();
		
		logger.debug("Start synchronizing object instances...");

		
		// Time zones are synchronized before the final step, which reads the default time zone
		// object through the settings.
		TimeZoneSynchronization$.MODULE$.synchronizeTimeZones(core, systemContext);
		synchronizeLanguages(systemContext);
		synchronizeUserRoles(systemContext);
		List demoUsers = projectStore.getSecurity().demoUsers().toList();
		// An exception from demo user synchronization is logged as a warning and swallowed, so the
		// users-without-time-zone step still runs afterwards.
		try {
			new DemoUserSynchronization(this.component.configuration().isInDevelopment(), projectStore.getSecurity().enableDemoUsers(), this.component, timeZoneSettings).synchronize(demoUsers);
		} catch(Exception e) {
			logger.warn("Failed to synchronize demo users", e);
		}
		
		synchronizeUsersWithoutTimeZones(systemContext);
		
		logger.debug("Synchronizing object instances done. (" + ((System.nanoTime()-start)/1000000) + "ms)");
	}

	/**
	 * Does nothing when no default time zone object is found. Otherwise the XPath selects users
	 * that have no linked time zone and are not anonymous, points each one at the default's id,
	 * and commits them all in one call without firing events.
	 */
	private void synchronizeUsersWithoutTimeZones(IContext systemContext) throws CoreException {
		
		IDravivoObject defaultTimeZoneObject = timeZoneSettings.getDefaultTimeZoneObject(systemContext, this.core);
		if (defaultTimeZoneObject != null) {
			
			String xpath = "//System.User[not(System.User_TimeZone/System.TimeZone)][IsAnonymous='false']";
			java.util.List<IDravivoObject> users = this.core.createXPathQuery(xpath).execute(systemContext);

			// set default time zone for all users who do not have a timezone yet
			for (IDravivoObject user : users) {
				user.setValue(systemContext, "System.User_TimeZone", defaultTimeZoneObject.getId());
			}
			this.core.commitWithoutEvents(systemContext, users);
		}
	}
	


	/**
	 * Reconciles System.Language objects with the store's languages, keyed by code. The store map
	 * is copied so that removing matched codes leaves only the codes to create. For example, with
	 * store {en, nl} and database {en, de}, de is deleted, en is dropped from the copy, and nl is
	 * instantiated with its description and committed. Languages that already exist are not
	 * updated.
	 */
	private void synchronizeLanguages(IContext systemContext) throws CoreException {
		logger.debug("\tSynchronizing languages...");
		long start = System.nanoTime();
		
		java.util.List<IDravivoObject> existingLanguages = this.core.createXPathQuery("//System.Language").execute(systemContext);
		Map<String, ModelLanguage> languagesToAdd = new HashMap<String, ModelLanguage>(projectStore.getLanguages());
		java.util.List<IDravivoObject> languagesToDelete = Lists.newArrayList();
		java.util.List<IDravivoObject> languagesToCommit = Lists.newArrayList(); 
		
		for (IDravivoObject language : existingLanguages) {
			String code = (String) language.getValue(systemContext, "Code");
			if (!languagesToAdd.containsKey(code)) {
				languagesToDelete.add(language);
			} else {
				languagesToAdd.remove(code);
			}
		}
		
		// Deletion runs before the missing languages are instantiated and committed.
		this.core.delete(systemContext, languagesToDelete);
		
		for (Map.Entry<String, ModelLanguage> entry : languagesToAdd.entrySet()) {
			String code = entry.getKey();
			ModelLanguage language = entry.getValue();
			IDravivoObject newLanguage = this.core.instantiate(systemContext, "System.Language");
			newLanguage.setValue(systemContext, "Code", code);
			newLanguage.setValue(systemContext, "Description", language.description());
			languagesToCommit.add(newLanguage);
		}
		
		this.core.commit(systemContext, languagesToCommit);
		
		logger.debug("Synchronized languages: " + (System.nanoTime()-start)/NANO_TO_MILLI_RATIO + "ms");
	}
	
	/**
	 * Reconciles System.UserRole objects with the store's user roles in separately timed phases.
	 * These phases collapse duplicates by name, apply renames by GUID, create the missing roles,
	 * update descriptions or delete obsolete roles, set grantable roles, and finally commit
	 * everything held in the commit map in one call.
	 */
	private void synchronizeUserRoles(IContext systemContext) throws CoreException {
		logger.debug("\tSynchronizing user roles...");
		long start = System.nanoTime();
		
		java.util.List<IDravivoObject> existingUserRoles = this.core.createXPathQuery("//System.UserRole").execute(systemContext);
		Map<String, IDravivoObject> userrolesByName = new HashMap<>();
		
		for(IDravivoObject userRoleObject : existingUserRoles) {
			String userRoleName = (String) userRoleObject.getValue(systemContext, "Name");
			
			// Every existing role must have a name; a null name aborts the whole synchronization
			// with a runtime exception.
			if (userRoleName == null) {
				throw new DravivoRuntimeException("User role name should not be null");
			}
			
			// The first role seen with a given name is kept, and any later one with the same name
			// is deleted at once, so which duplicate survives depends on the order of the query
			// results.
			if(!userrolesByName.containsKey(userRoleName))
				userrolesByName.put(userRoleName, userRoleObject);
			else 			
				// When more than one userrole with the same name exists, remove the duplicates
				this.core.delete(systemContext, userRoleObject);
		}
		logger.debug("\t- remove duplicate userRoles: " + (System.nanoTime()-start)/NANO_TO_MILLI_RATIO + "ms");

		
		start = System.nanoTime();
		// Renaming has to come before the create and delete phases. A role renamed in the model
		// keeps its database object under the new key, so it is neither recreated as new nor
		// deleted as obsolete.
		renameUserRoles(systemContext, userrolesByName);
		logger.debug("\t- rename userRoles: " + (System.nanoTime()-start)/NANO_TO_MILLI_RATIO + "ms");

		// New userroles should be created
		start = System.nanoTime();
		// Find the userroles to create
		Set<String> userRolesToCreate = new HashSet<>();
		// A model name with no existing role under that key, whether original or re-keyed, is one
		// to create.
		for(String name : projectStore.getUserRoles().keySet()) {
			if (!userrolesByName.containsKey(name)) {
				userRolesToCreate.add(name);
			}
		}
			
		// instantiate new user roles; the existing userroles are added to this collection below
		Map<String, IDravivoObject> userrolesToCommit = createUserRoles(systemContext, userRolesToCreate);
		logger.debug("\t- create new userRoles: " + (System.nanoTime()-start)/NANO_TO_MILLI_RATIO + "ms");
		
		start = System.nanoTime();
		// Delete userroles which are no longer in the model, update the existing userroles with the descriptions
		for (Map.Entry<String, IDravivoObject> entry: userrolesByName.entrySet()) {
			String userRoleName = entry.getKey();
			
			// Check if the userrole still exists in the model store
			if (projectStore.getUserRoles().containsKey(userRoleName)) {
				ModelUserRole modelUserRole = projectStore.getUserRoles().get(userRoleName);
				IDravivoObject existingUserRole = entry.getValue();
				existingUserRole.setValue(systemContext, "Description", modelUserRole.description());
				userrolesToCommit.put(userRoleName, existingUserRole);
			} else {
				// the userrole should not exists anymore. 
				this.core.delete(systemContext, userrolesByName.get(userRoleName));
			}
		}
			
		// Add the grantable roles and commit
		setGrantableRoles(systemContext, userrolesToCommit);
		logger.debug("\t- set grantable roles: " + (System.nanoTime()-start)/NANO_TO_MILLI_RATIO + "ms");			
		
		start = System.nanoTime();
		// The commit map holds both the newly instantiated roles and the updated existing roles,
		// keyed by name, so each one is committed once.
		java.util.List<IDravivoObject> itemsToCommit = Lists.newArrayList(userrolesToCommit.values());
		this.core.commit(systemContext, itemsToCommit);
		logger.debug("\t- commit synchronized userRoles: " + (System.nanoTime()-start)/NANO_TO_MILLI_RATIO + "ms");
	}

	
	/**
	 * Indexes the model roles by their GUID string so that database roles, which hold it in
	 * ModelGUID, can be matched even after their name changed. This is skipped when the database
	 * has no roles.
	 */
	private void renameUserRoles(IContext systemContext, Map<String, IDravivoObject> userrolesByName) {
		// Check if any userroles are renamed. We can do that by comparing the GUID
		Map<String, ModelUserRole> userRolesByGuid = Maps.newHashMap();
		for(ModelUserRole userRole : projectStore.getUserRoles().values()) { 			
			userRolesByGuid.put(userRole.guid().toString(), userRole);
		}

		if(userrolesByName.size() > 0) {			
			renameUserRolesWithGuids(systemContext, userrolesByName, userRolesByGuid);
		}
	}


	private void renameUserRolesWithGuids(IContext systemContext, Map<String, IDravivoObject> userrolesByName,
			Map<String, ModelUserRole> userRolesByGuid) {
		// Iterates over a copy of the values because the loop removes and puts entries in
		// userrolesByName. For example, a database role named 'Admin' whose GUID belongs to model
		// role 'Administrator' gets its Name set to 'Administrator' and moves from key 'Admin' to
		// key 'Administrator'. Roles whose GUID is absent from the model are left as they are.
		for (IDravivoObject userRole : Lists.newArrayList(userrolesByName.values())) {
			String guid = (String) userRole.getValue(systemContext, "ModelGUID");
			ModelUserRole newUserRole = userRolesByGuid.get(guid);
			if (newUserRole != null) {
				String existingName = (String) userRole.getValue(systemContext, "Name");
				if (!newUserRole.name().equals(existingName)) {
					userRole.setValue(systemContext, "Name", newUserRole.name());
					userrolesByName.remove(existingName);
					userrolesByName.put(newUserRole.name(), userRole);
				}	
			}
		}
	}
	
	/**
	 * Instantiates one uncommitted System.UserRole per name, copying GUID, name and description
	 * from the model. Every name must be a key of the store's role map. The roles are returned
	 * keyed by model name so the caller can add the existing roles and commit them together.
	 */
	private Map<String, IDravivoObject> createUserRoles(IContext systemContext, Set<String> newUserRoles) {
		Map<String, IDravivoObject> userRolesToCommit = new HashMap<>();
		for (String name : newUserRoles) {
			ModelUserRole modelUserRole = projectStore.getUserRoles().get(name);
			IDravivoObject newUserRole = this.core.instantiate(systemContext, "System.UserRole");
			newUserRole.setValue(systemContext, "ModelGUID", modelUserRole.guid().toString());
			newUserRole.setValue(systemContext, "Name", modelUserRole.name());
			newUserRole.setValue(systemContext, "Description", modelUserRole.description());
			
			userRolesToCommit.put(modelUserRole.name(),newUserRole);
		}
		
		return userRolesToCommit;
	}
	
	/**
	 * For each model role, resolves its manageable role names to ids among the roles about to be
	 * committed and stores that list in System.grantableRoles, replacing the previous list. A name
	 * missing from the commit map is skipped with a warning; e.g. manageable ['User', 'Ghost']
	 * with only User present gives one id.
	 */
	private void setGrantableRoles(IContext systemContext, Map<String, IDravivoObject> userRolesToCommit) {
		for(ModelUserRole modelUserRole : projectStore.getUserRoles().values())
		{
			java.util.List<IDravivoIdentifier> grantableRoleIds = new ArrayList<IDravivoIdentifier>();
			
			IDravivoObject rootRole = userRolesToCommit.get(modelUserRole.name());
			java.util.List<String> manageableRoles = CollectionConverters.asJava(modelUserRole.manageableRoles());
			for (String grantableRoleName : manageableRoles) {
				IDravivoObject grantableRole = userRolesToCommit.get(grantableRoleName);
				if (grantableRole != null)
					grantableRoleIds.add(grantableRole.getId());
				else
					logger.warn("Grantable role '" + grantableRoleName + "' does not exist");
			}
			
			rootRole.setValue(systemContext, "System.grantableRoles", grantableRoleIds);
		}
	}
	
	/**
	 * Looks up a role by exact name through a bound XPath variable. Zero matches and more than one
	 * match both throw, so a returned value is always the single match.
	 */
	public IDravivoObject getUserRole(IContext context, String userRoleName) {
		String query = "//System.UserRole[Name=$userRole]";
		java.util.List<IDravivoObject> userRoleList = this.core.createXPathQuery(query).setVariable("userRole", userRoleName).execute(context);
		if(userRoleList.size() != 1) {
			throw new DravivoRuntimeException("Userrole " + userRoleName + " not found");
		}
		
		return userRoleList.get(0);
	}
}
