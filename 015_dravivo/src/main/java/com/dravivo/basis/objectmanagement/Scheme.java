/*
 * Holds the type model's lookups: meta objects by name and, once registered, by numeric entity id.
 * It also holds associations as a combined list and a name map, enumerations, and the super- and
 * subtype name lists that answer inheritance checks. Maps passed to the constructor are kept as
 * given. Only the meta object and association collections are returned as read-only views.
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

  private final Map<String, IMetaEnumeration> enumerationsByName;
  private final java.util.Map<String, MetaObject> metaObjectsByName;
  private final List<MetaAssociation> associations;
  /**
   * Filled from first-class associations only, so getMetaAssociation returns null for a
   * second-class association even though getAssociations lists it.
   */
  private final java.util.Map<String, MetaAssociation> associationsMap;
  private final java.util.Map<String, List<String>> superNames;
  private final java.util.Map<String, List<String>> subNames;

  /**
   * Empty until registerEntityIdentifiers runs, so getMetaObject(Short) finds nothing before that.
   */
  private final java.util.Map<Short, MetaObject> metaObjectsByEntityId = Maps.newHashMap();

  public Scheme(Map<String, IMetaEnumeration> enumerationsByName,
      java.util.Map<String, MetaObject> metaObjectsByName,
      List<MetaAssociation> firstClassAssociations,
      List<MetaAssociation> secondClassAssociations,
      java.util.Map<String, List<String>> superNames,
      java.util.Map<String, List<String>> subNames) {
    this.enumerationsByName = enumerationsByName;
    this.metaObjectsByName = metaObjectsByName;
    // First-class associations come before second-class ones in the combined list.
    this.associations = new ArrayList<>(firstClassAssociations.size() + secondClassAssociations.size());
    this.associations.addAll(firstClassAssociations);
    this.associations.addAll(secondClassAssociations);
    this.associationsMap = new HashMap<>();
    for (MetaAssociation association : firstClassAssociations) {
      associationsMap.put(association.getName(), association);
    }
    this.superNames = superNames;
    this.subNames = subNames;
  }

  /**
   * Gives each meta object the id mapped from its entity's data storage GUID and indexes it by
   * that id; a later call overwrites entries with the same id.
   */
  public void registerEntityIdentifiers(java.util.Map<UUID, Short> entityIdentifiers) {
    for (MetaObject mo : metaObjectsByName.values()) {
      mo.setId(entityIdentifiers.get(mo.getModelEntity().dataStorageGuid()));
      metaObjectsByEntityId.put(mo.getId(),mo);
    }
  }

  public boolean isSubClassOf(String superObject, String subObject) {
    if (superObject == null) {
      throw new IllegalArgumentException("Superclass should not be null");
    }
    if (subObject == null) {
      throw new IllegalArgumentException("Class to check whether it is a subclass of '" + superObject + "' should not be null");
    }
    // A type counts as a subclass of itself.
    if (subObject.equals(superObject)) {
      return true;
    }

    // Only the sub type's own super name list is consulted, e.g. isSubClassOf("A", "B") is true
    // when the list for B contains A; an unknown sub type gives false.
    List<String> supers = superNames.get(subObject);
    if(supers != null) {
      return supers.contains(superObject);
    }
    return false;
  }

  public MetaObject getMetaObject(String name) {
    return metaObjectsByName.get(name);
  }


  public MetaObject getMetaObject(Short id) {
    return metaObjectsByEntityId.get(id);
  }

  public MetaAssociation getMetaAssociation(String associationName) {
    return associationsMap.get(associationName);
  }

  /**
   * Returns null for names without an entry, whereas isSubClassOf treats such names as false.
   */
  public List<String> getSubNames(String name) {
    return subNames.get(name);
  }

  public List<String> getSuperNames(String name) { return superNames.get(name); }

  Map<String, IMetaEnumeration> getEnumerationsByName() {
    return enumerationsByName;
  }

  public Collection<MetaObject> getMetaobjects() {
    return Collections.unmodifiableCollection(metaObjectsByName.values());
  }

  public List<MetaAssociation> getAssociations() {
    return Collections.unmodifiableList(associations);
  }

}
