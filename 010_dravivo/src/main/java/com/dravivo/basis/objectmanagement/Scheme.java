/*
 * Holds the data model as lookup tables: entities by name and by numeric entity id, associations,
 * enumerations, inheritance name lists and one object per name. The constructor keeps the given
 * maps as they are, merges primary and secondary associations into one list and indexes only the
 * primary ones by name. The id index starts empty and is filled only by registerEntityIdentifiers,
 * so getMetaObject(Short) finds nothing before that call.
 */
package com.dravivo.basis.objectmanagement;

import com.google.common.collect.Maps;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaAssociation;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import scala.collection.Map;

public class Scheme {

	/**
	 * This is a Scala map, unlike the java.util maps below.
	 */
	private final Map<String, IMetaEnumeration> enumerationsByName;
	private final java.util.Map<String, MetaObject> metaObjectsByName;
	private final List<MetaAssociation> associations;
	private final java.util.Map<String, MetaAssociation> associationsMap;
	private final java.util.Map<String, List<String>> superNames;
	private final java.util.Map<String, List<String>> subNames;
	private final java.util.Map<String, DravivoObject> dravivoObjectsByName;
	
	private final java.util.Map<Short, MetaObject> metaObjectsByEntityId = Maps.newHashMap();

	public Scheme(Map<String, IMetaEnumeration> enumerationsByName, java.util.Map<String, MetaObject> metaObjectsByName,
			List<MetaAssociation> primaryAssociations, List<MetaAssociation> secondaryAssociations,
			java.util.Map<String, List<String>> superNames, java.util.Map<String, List<String>> subNames, java.util.Map<String, DravivoObject> dravivoObjectsByName) {
		this.enumerationsByName = enumerationsByName;
		this.metaObjectsByName = metaObjectsByName;
		// The combined list keeps primary associations before secondary ones.
		this.associations = new ArrayList<MetaAssociation>(primaryAssociations.size() + secondaryAssociations.size());
		this.associations.addAll(primaryAssociations);
		this.associations.addAll(secondaryAssociations);
		this.associationsMap = new HashMap<String, MetaAssociation>();
		// Secondary associations are not indexed, so getMetaAssociation returns null for their
		// names.
		for (MetaAssociation assoc : primaryAssociations) {
			associationsMap.put(assoc.getName(), assoc);
		}
		this.superNames = superNames;
		this.subNames = subNames;
		this.dravivoObjectsByName = dravivoObjectsByName;
	}

	public void registerEntityIdentifiers(java.util.Map<UUID, Short> entityIds) {
		for (MetaObject metaObject: metaObjectsByName.values()) {
			// An entity whose storage GUID is missing from entityIds gets a null id and is stored
			// under the null key, where each later such entity replaces the earlier one.
			metaObject.setId(entityIds.get(metaObject.getModelEntity().getDataStorageGuid()));
			metaObjectsByEntityId.put(metaObject.getId(), metaObject);
		}
	}

	public boolean isSubClassOf(String superclass, String className) {
		if (superclass == null) {
			throw new IllegalArgumentException("Superclass should not be null");
		}
		if (className == null) {
			throw new IllegalArgumentException(("Class to check whether it is a subclass of '"
					+ superclass + "' should not be null"));
		}
		// A class counts as a subclass of itself.
		if (className.equals(superclass)) {
			return true;
		}
		// A class with no superNames entry is treated as having no superclasses and yields false.
		List<String> superList = superNames.get(className);
		if (superList != null) {
			return superList.contains(superclass);
		}
		else {
			return false;
		}
	}


	public MetaObject getMetaObject(String name) {
		return metaObjectsByName.get(name);
	}

	public MetaObject getMetaObject(Short type) {
		return metaObjectsByEntityId.get(type);
	}

	public MetaAssociation getMetaAssociation(String name) {
		return associationsMap.get(name);
	}

	/**
	 * Returns null for a name with no entry.
	 */
	public List<String> getSubNames(String name) {
		return subNames.get(name);
	}

	public List<String> getSuperNames(String name) {
		return superNames.get(name);
	}

	Map<String, IMetaEnumeration> getEnumerationsByName() {
		return enumerationsByName;
	}

	/**
	 * The unmodifiable views still reflect later changes to the underlying maps and list.
	 */
	public Collection<MetaObject> getMetaobjects() {
		return Collections.unmodifiableCollection(metaObjectsByName.values());
	}

	public List<MetaAssociation> getAssociations() {
		return Collections.unmodifiableList(associations);
	}

	public java.util.Map<String, DravivoObject> getDravivoObjectsByName() { return Collections.unmodifiableMap(dravivoObjectsByName); }
}
